package com.solrevex.git.exceptions;

/**
 * Thrown when the remote URL is not valid.
 */
public class InvalidRemoteUrlException extends GitException {

	/**
	 * Constructs a {@link InvalidRemoteUrlException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public InvalidRemoteUrlException(final Throwable cause) {
		super(cause);
	}

}
