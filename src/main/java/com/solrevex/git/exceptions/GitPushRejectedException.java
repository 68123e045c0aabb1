package com.solrevex.git.exceptions;

/**
 * Thrown when the remote rejects a push.
 */
public class GitPushRejectedException extends GitException {

	/**
	 * Constructs a {@link GitPushRejectedException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitPushRejectedException(final String message) {
		super(message);
	}

}
