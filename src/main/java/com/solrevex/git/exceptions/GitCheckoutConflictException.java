package com.solrevex.git.exceptions;

import java.nio.file.Path;
import java.util.List;

/**
 * Thrown when a checkout would overwrite local changes.
 */
public class GitCheckoutConflictException extends GitException {

	/**
	 * Constructs a {@link GitCheckoutConflictException} with the given {@link Throwable cause}.
	 *
	 * @param cause
	 * 		the cause of this exception
	 */
	public GitCheckoutConflictException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a {@link GitCheckoutConflictException} naming the given paths.
	 *
	 * @param paths
	 * 		the paths concerned
	 */
	public GitCheckoutConflictException(final List<Path> paths) {
		super("Checkout conflicts in: " + paths);
	}

}
