package com.solrevex.git.exceptions;

/**
 * Thrown when the repository has no HEAD reference.
 */
public class GitNoHeadException extends GitException {

	/**
	 * Constructs a {@link GitNoHeadException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitNoHeadException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitNoHeadException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitNoHeadException(final Throwable cause) {
		super(cause);
	}

}
