package com.solrevex.git;

/**
 * The kinds of change a {@link FileRevision} can have.
 */
public enum FileChange {

	/**
	 * the file has been added
	 */
	ADD,
	/**
	 * the file has been deleted
	 */
	DELETE,
	/**
	 * the file has been renamed
	 */
	RENAME,
	/**
	 * the file has been copied
	 */
	COPY,
	/**
	 * the file has been modified
	 */
	MODIFY
}
