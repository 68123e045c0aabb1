/*
 * Represents a folder taken from a revision as a sorted map of named children, which may be files
 * or further folders; closing the folder closes every child, and nested folders close their own
 * children in turn.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.TempFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A folder of {@link TempFile}s taken from a revision.
 */
class TempFolder implements TempFile {

	/**
	 * A TreeMap keeps the children sorted by name, and adding a name again replaces the earlier
	 * entry.
	 */
	private final Map<String, TempFile> files = new TreeMap<>();

	void addFile(String name, TempFile file) {
		files.put(name, file);
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	@Override
	public Map<String, TempFile> getFiles() {
		// The view is read-only, but children added later through addFile still show in it.
		return Collections.unmodifiableMap(files);
	}

	@Override
	public InputStream openInputStream() throws IOException {
		throw new IOException("A folder has no content to read.");
	}

	@Override
	public void close() {
		files.values().forEach(TempFile::close);
	}
}
