package com.solrevex.git.exceptions;

/**
 * Thrown when a hook aborted a git operation.
 */
public class GitAbortedByHookException extends GitException {

	/**
	 * Constructs a {@link GitAbortedByHookException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitAbortedByHookException(final Throwable cause) {
		super(cause);
	}

}
