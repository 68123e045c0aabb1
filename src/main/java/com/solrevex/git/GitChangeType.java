package com.solrevex.git;

/**
 * The types of change a git diff entry can have.
 */
public enum GitChangeType {

	/**
	 * the path has been added
	 */
	ADD,
	/**
	 * the path has been modified
	 */
	MODIFY,
	/**
	 * the path has been deleted
	 */
	DELETE,
	/**
	 * the path has been renamed
	 */
	RENAME,
	/**
	 * the path has been copied
	 */
	COPY,
	/**
	 * The trailing comma before the semicolon is legal Java, so new constants can be appended
	 * without editing this line.
	 */
	UNKNOWN,;
}
