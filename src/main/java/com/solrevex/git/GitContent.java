package com.solrevex.git;

/**
 * Represents the contents of a git repository store object in a tree format.
 */
public interface GitContent {

	/**
	 * Gets the name of the content without the prefix of the path.
	 *
	 * @return the name of the content
	 */
	String getName();

	/**
	 * Gets the parent directory of the node.
	 *
	 * @return the parent path
	 */
	String getParent();

	/**
	 * Gets the fully specified path of the content inside the repository.
	 *
	 * @return the fully specified path of the content inside the repository
	 */
	String getPath();

	/**
	 * Gets the size of the content if requested. Null if not.
	 *
	 * @return the size of the content if requested. Null if not.
	 */
	Long getSize();

	/**
	 * Gets the type of the content.
	 *
	 * @return the type of the content
	 */
	GitContentType getType();

	/**
	 * Gets the commit object for this content node.
	 *
	 * @return the commit object for this content node. Null if not requested.
	 */
	GitCommit getCommit();

}
