package com.solrevex.git.exceptions;

/**
 * Thrown when no git repository is found at the given location.
 */
public class GitRepositoryNotFoundException extends GitException {

	/**
	 * Constructs a {@link GitRepositoryNotFoundException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitRepositoryNotFoundException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitRepositoryNotFoundException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitRepositoryNotFoundException(final Throwable cause) {
		super(cause);
	}

}
