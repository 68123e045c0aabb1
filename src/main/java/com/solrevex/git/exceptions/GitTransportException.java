package com.solrevex.git.exceptions;

/**
 * Thrown when talking to a remote fails.
 */
public class GitTransportException extends GitException {

	/**
	 * Constructs a {@link GitTransportException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitTransportException(final Throwable cause) {
		super(cause);
	}

}
