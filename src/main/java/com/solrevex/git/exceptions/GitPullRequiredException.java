package com.solrevex.git.exceptions;

/**
 * Thrown when a push is rejected because the remote has commits that must be pulled first.
 */
public class GitPullRequiredException extends GitException {

	/**
	 * Constructs a {@link GitPullRequiredException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitPullRequiredException(final String message) {
		super(message);
	}

}
