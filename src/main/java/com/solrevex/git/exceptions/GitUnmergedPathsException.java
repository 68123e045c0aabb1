package com.solrevex.git.exceptions;

/**
 * Thrown when the index holds unmerged paths.
 */
public class GitUnmergedPathsException extends GitException {

	/**
	 * Constructs a {@link GitUnmergedPathsException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitUnmergedPathsException(final Throwable cause) {
		super(cause);
	}

}
