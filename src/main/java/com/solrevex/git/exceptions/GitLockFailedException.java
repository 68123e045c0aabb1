package com.solrevex.git.exceptions;

/**
 * Thrown when a lock of the repository cannot be taken.
 */
public class GitLockFailedException extends GitException {

	/**
	 * Constructs a {@link GitLockFailedException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitLockFailedException(final Throwable cause) {
		super(cause);
	}

}
