package com.solrevex.git.jgit;

import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;

/**
 * A repository whose working tree keeps LFS pointer files; the real content is downloaded when it
 * is read.
 */
class LightJGitRepository extends AbstractJGitRepository {

	LightJGitRepository(Git git, LocalGitUser user) {
		super(git, user);
	}

	@Override
	public long getFileSize(Path path) throws IOException, GitException {
		return Files.size(smudge(getFile(path)));
	}

	@Override
	public InputStream peek(Path path) throws GitIOException {
		final Path file;
		try {
			file = smudge(getFile(path));
		} catch (IOException | GitException e) {
			throw new GitIOException(e);
		}
		return super.peek(file);
	}
}
