package com.solrevex.git;

import java.nio.file.Path;

/**
 * Represents a difference between file changes of exactly two commits.
 */
public interface GitDiffEntry {

	/**
	 * Gets the path of the object BEFORE the update. If the {@link GitChangeType} is ADD path can only be null for a copy-edit.
	 *
	 * @return the path before the update or NULL if the operation is ADD and the object came from a copy-edit.
	 */
	Path getOldPath();

	/**
	 * Gets the path of the object AFTER the update. If the {@link GitChangeType} type is DELETE path can only be null for a copy-edit.
	 *
	 * @return the path after the update or NULL if the operation is DELETE and the object came from a copy-edit.
	 */
	Path getNewPath();

	/**
	 * Gets the type of change (MODIFY, DELETE etc.) that is represented in this {@link GitDiffEntry}.
	 *
	 * @return the type of change (MODIFY, DELETE etc.). Never null.
	 */
	GitChangeType getChangeType();

}
