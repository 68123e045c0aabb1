package com.solrevex.git.exceptions;

/**
 * Thrown when a ref or revision cannot be resolved.
 */
public class GitRefNotFoundException extends GitException {

	/**
	 * Constructs a {@link GitRefNotFoundException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitRefNotFoundException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitRefNotFoundException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitRefNotFoundException(final Throwable cause) {
		super(cause);
	}

}
