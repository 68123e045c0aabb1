package com.solrevex.git.exceptions;

/**
 * Thrown when a repository is to be cloned into a path that is not a directory.
 */
public class NotADirectoryException extends GitException {

	/**
	 * Constructs a {@link NotADirectoryException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public NotADirectoryException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link NotADirectoryException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public NotADirectoryException(final Throwable cause) {
		super(cause);
	}

}
