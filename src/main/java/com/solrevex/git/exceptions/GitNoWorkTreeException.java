package com.solrevex.git.exceptions;

/**
 * Thrown when the operation needs a working tree and the repository has none.
 */
public class GitNoWorkTreeException extends GitException {

	/**
	 * Constructs a {@link GitNoWorkTreeException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitNoWorkTreeException(final Throwable cause) {
		super(cause);
	}

}
