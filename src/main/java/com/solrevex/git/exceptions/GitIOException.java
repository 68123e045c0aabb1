package com.solrevex.git.exceptions;

/**
 * Thrown when reading or writing files or repository data fails.
 */
public class GitIOException extends GitException {

	/**
	 * Constructs a {@link GitIOException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitIOException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a {@link GitIOException} with the given message and {@link Throwable cause}.
	 *
	 * @param message
	 * 		the message
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitIOException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
