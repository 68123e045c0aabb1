package com.solrevex.git.exceptions;

import java.nio.file.Path;
import java.util.List;

/**
 * Thrown when paths could not be deleted.
 */
public class GitUndeletablePathsException extends GitException {

	/**
	 * Constructs a {@link GitUndeletablePathsException} naming the given paths.
	 *
	 * @param paths
	 * 		the paths concerned
	 */
	public GitUndeletablePathsException(final List<Path> paths) {
		super("Paths could not be deleted: " + paths);
	}

}
