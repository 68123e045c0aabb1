package com.solrevex.git.exceptions;

/**
 * Thrown when the remote does not have the branch that the current branch tracks.
 */
public class GitRemoteBranchMissingException extends GitException {

	/**
	 * Constructs a {@link GitRemoteBranchMissingException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitRemoteBranchMissingException(final String message) {
		super(message);
	}

}
