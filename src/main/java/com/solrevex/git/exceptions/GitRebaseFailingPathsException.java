package com.solrevex.git.exceptions;

import java.nio.file.Path;
import java.util.List;

/**
 * Thrown when a rebase fails on some paths.
 */
public class GitRebaseFailingPathsException extends GitException {

	/**
	 * Constructs a {@link GitRebaseFailingPathsException} naming the given paths.
	 *
	 * @param paths
	 * 		the paths concerned
	 */
	public GitRebaseFailingPathsException(final List<Path> paths) {
		super("Rebase failed on: " + paths);
	}

}
