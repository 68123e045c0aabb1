package com.solrevex.git;

/**
 * There are exactly two node kinds, matching git tree and blob objects.
 */
public enum GitContentType {

	/**
	 * {@link GitContent} is a folder, aka {@link org.eclipse.jgit.lib.Constants#OBJ_TREE}
	 */
	FOLDER,
	/**
	 * {@link GitContent} is a file, aka {@link org.eclipse.jgit.lib.Constants#OBJ_BLOB}
	 */
	FILE;

}
