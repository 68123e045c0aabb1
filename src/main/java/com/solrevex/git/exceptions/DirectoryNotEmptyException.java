package com.solrevex.git.exceptions;

/**
 * Thrown when a repository is to be cloned into a directory that is not empty.
 */
public class DirectoryNotEmptyException extends GitException {

	/**
	 * Constructs a {@link DirectoryNotEmptyException} with the given message.
	 *
	 * @param message
	 * 		the message
	 */
	public DirectoryNotEmptyException(final String message) {
		super(message);
	}

}
