package com.solrevex.git.exceptions;

/**
 * Thrown when the repository is not on a branch that the operation needs.
 */
public class GitDetachedException extends GitException {

	/**
	 * Constructs a {@link GitDetachedException}.
	 */
	public GitDetachedException() {
		super();
	}

	/**
	 * Constructs a {@link GitDetachedException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitDetachedException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitDetachedException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitDetachedException(final Throwable cause) {
		super(cause);
	}

}
