package com.solrevex.git.exceptions;

/**
 * Thrown when a ref was changed by someone else during the operation.
 */
public class GitConcurrentRefUpdateException extends GitException {

	/**
	 * Constructs a {@link GitConcurrentRefUpdateException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitConcurrentRefUpdateException(final Throwable cause) {
		super(cause);
	}

}
