package com.solrevex.git.jgit;

import com.solrevex.git.TempFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jgit.util.TemporaryBuffer;

/**
 * A file taken from a revision, held in a {@link TemporaryBuffer} until it is closed.
 */
class JGitTempFile implements TempFile {

	private final TemporaryBuffer buffer;

	JGitTempFile(TemporaryBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isFile() {
		return true;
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
	public InputStream openInputStream() throws IOException {
		// flushes content that spilled to disk; closing again does nothing
		buffer.close();
		return buffer.openInputStream();
	}

	@Override
	public void close() {
		buffer.destroy();
	}
}
