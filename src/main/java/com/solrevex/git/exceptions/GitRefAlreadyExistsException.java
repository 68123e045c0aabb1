package com.solrevex.git.exceptions;

/**
 * Thrown when a ref already exists on the remote (e.g. when trying to create it).
 */
public class GitRefAlreadyExistsException extends GitException {

	/**
	 * Constructs a {@link GitRefAlreadyExistsException}.
	 */
	public GitRefAlreadyExistsException() {
		// Each constructor delegates to the matching GitException constructor, so the instance is
		// logged at FINE on creation.
		super();
	}

	/**
	 * Constructs a {@link GitRefAlreadyExistsException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitRefAlreadyExistsException(final Throwable cause) {
		// GitTools.convertException uses this constructor to wrap JGit's
		// RefAlreadyExistsException.
		super(cause);
	}

	/**
	 * Constructs a {@link GitRefAlreadyExistsException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public GitRefAlreadyExistsException(final String message) {
		super(message);
	}

	/**
	 * Constructs a {@link GitRefAlreadyExistsException} with the given message and {@link Throwable cause}.
	 *
	 * @param message
	 * 		the message
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitRefAlreadyExistsException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
