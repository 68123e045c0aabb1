package com.solrevex.git;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A file or folder taken from a revision of a repository and held in temporary storage until it
 * is closed.
 */
public interface TempFile extends AutoCloseable {

	/**
	 * Tells whether the path existed in the revision.
	 *
	 * @return {@code true} if there is a file or folder
	 */
	boolean exists();

	/**
	 * Tells whether this is a file.
	 *
	 * @return {@code true} for a file
	 */
	boolean isFile();

	/**
	 * Tells whether this is a folder.
	 *
	 * @return {@code true} for a folder
	 */
	boolean isFolder();

	/**
	 * Gets the children of a folder by name.
	 *
	 * @return the children, empty for anything but a folder
	 */
	Map<String, TempFile> getFiles();

	/**
	 * Opens the content of a file.
	 *
	 * @return the content
	 * @throws IOException
	 * 		if this is no file or its content cannot be read
	 */
	InputStream openInputStream() throws IOException;

	/**
	 * Releases the temporary storage, of the children too.
	 */
	@Override
	void close();
}
