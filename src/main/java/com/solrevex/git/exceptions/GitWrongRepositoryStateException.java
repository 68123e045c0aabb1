package com.solrevex.git.exceptions;

/**
 * Thrown when the repository is not in a state that allows the operation.
 */
public class GitWrongRepositoryStateException extends GitException {

	/**
	 * Constructs a {@link GitWrongRepositoryStateException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitWrongRepositoryStateException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitWrongRepositoryStateException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitWrongRepositoryStateException(final Throwable cause) {
		super(cause);
	}

}
