package com.solrevex.git;

import java.nio.file.Path;
import java.util.List;

/**
 * The status of the working tree and the index of a repository, with paths relative to the
 * repository.
 */
public interface GitStatus {

	/**
	 * Tells whether the working tree and the index have no changes and no untracked files.
	 *
	 * @return {@code true} if the repository is clean
	 */
	boolean isClean();

	/**
	 * Tells whether nothing is staged in the index.
	 *
	 * @return {@code true} if the index holds no changes to commit
	 */
	boolean isIndexClean();

	/**
	 * Gets the tracked files that are missing from the working tree.
	 *
	 * @return the paths of the missing files
	 */
	List<Path> getMissing();

	/**
	 * Gets the tracked files that are modified in the working tree and not staged.
	 *
	 * @return the paths of the modified files
	 */
	List<Path> getModified();

	/**
	 * Gets the files of the working tree that are not tracked.
	 *
	 * @return the paths of the untracked files
	 */
	List<Path> getUntracked();
}
