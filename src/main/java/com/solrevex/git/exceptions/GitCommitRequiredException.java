package com.solrevex.git.exceptions;

/**
 * Thrown when local changes must be committed or cleaned before the operation.
 */
public class GitCommitRequiredException extends GitException {

	/**
	 * Constructs a {@link GitCommitRequiredException}.
	 */
	public GitCommitRequiredException() {
		super();
	}

	/**
	 * Constructs a {@link GitCommitRequiredException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitCommitRequiredException(final String message) {
		super(message);
	}

}
