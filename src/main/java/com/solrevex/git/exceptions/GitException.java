package com.solrevex.git.exceptions;

import com.solrevex.tools.LogService;

import java.util.logging.Level;

/**
 * Represents any exception occurring during git operation.
 */
public class GitException extends Exception {

	/**
	 * Constructs a {@link GitException} without specifying a nested exception or a message
	 */
	public GitException() {
		// Every constructor logs. Subclasses pass through these constructors, so every instance is
		// logged when created, even one that is never thrown.
		log();
	}

	/**
	 * Constructs a {@link GitException} with a nested exception.
	 *
	 * @param cause
	 * 		the nested exception
	 */
	public GitException(final Throwable cause) {
		super(cause);
		log();
	}

	/**
	 * Constructs a {@link GitException} with message and without specifying a nested exception.
	 *
	 * @param message
	 * 		human-readable message
	 */
	public GitException(final String message) {
		super(message);
		log();
	}

	/**
	 * Constructs a {@link GitException} with message and a nested exception.
	 *
	 * @param message
	 * 		human-readable message
	 * @param cause
	 * 		the nested exception
	 */
	public GitException(final String message, final Throwable cause) {
		super(message, cause);
		log();
	}

	/**
	 * log() is private, so a subclass cannot override it from the constructor. It runs after
	 * super() has set the message and cause. The supplier builds its text only when FINE is
	 * enabled.
	 */
	private void log() {
		LogService.getRoot().log(Level.FINE, this, () -> "Git operation error.");
	}
}
