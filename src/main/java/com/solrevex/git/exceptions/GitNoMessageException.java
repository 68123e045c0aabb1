package com.solrevex.git.exceptions;

/**
 * Thrown when a commit is made without a message.
 */
public class GitNoMessageException extends GitException {

	/**
	 * Constructs a {@link GitNoMessageException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitNoMessageException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitNoMessageException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitNoMessageException(final Throwable cause) {
		super(cause);
	}

}
