package com.solrevex.git;

import java.nio.file.Path;

/**
 * One revision of a file: its path at that revision, the change and the commit that made it.
 */
public interface FileRevision {

	/**
	 * Gets the path of the file at this revision.
	 *
	 * @return the path, relative to the repository
	 */
	Path getPath();

	/**
	 * Gets the change that happened to the file in this revision.
	 *
	 * @return the change
	 */
	FileChange getChange();

	/**
	 * Gets the commit of this revision.
	 *
	 * @return the commit
	 */
	GitCommit getCommit();
}
