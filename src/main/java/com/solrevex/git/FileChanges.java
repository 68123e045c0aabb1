package com.solrevex.git;

import java.nio.file.Path;
import java.util.List;

/**
 * The files changed between two states of a repository, with paths relative to the repository.
 */
public interface FileChanges {

	/**
	 * The old and the new path of a renamed or copied file.
	 */
	interface PathPair {

		/**
		 * Gets the path before the change.
		 *
		 * @return the old path
		 */
		Path getOldPath();

		/**
		 * Gets the path after the change.
		 *
		 * @return the new path
		 */
		Path getNewPath();
	}

	/**
	 * Gets the added files.
	 *
	 * @return the paths of the added files
	 */
	List<Path> getAdded();

	/**
	 * Gets the removed files.
	 *
	 * @return the paths of the removed files
	 */
	List<Path> getRemoved();

	/**
	 * Gets the modified files.
	 *
	 * @return the paths of the modified files
	 */
	List<Path> getModified();

	/**
	 * Tells whether nothing changed.
	 *
	 * @return {@code true} if there are no changes at all
	 */
	boolean isClean();

	/**
	 * Gets the renamed files.
	 *
	 * @return the old and new paths of the renamed files
	 */
	List<PathPair> getRenamed();

	/**
	 * Gets the copied files.
	 *
	 * @return the old and new paths of the copied files
	 */
	List<PathPair> getCopied();
}
