package com.solrevex.git.jgit;

import com.solrevex.git.TempFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * The {@link TempFile} for a path that does not exist in a revision.
 */
enum NonExistentTempFile implements TempFile {
	INSTANCE;

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public Map<String, TempFile> getFiles() {
		return Collections.emptyMap();
	}

	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		throw new FileNotFoundException("The file does not exist in this revision.");
	}

	@Override
	public void close() {
		// nothing to release
	}
}
