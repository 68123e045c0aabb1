/*
 * Adapts a JGit status snapshot to the library's status view, passing the clean check through and
 * turning each reported path string into a Path.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.GitStatus;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Status;

/**
 * {@link GitStatus} over a JGit {@link Status}.
 */
class JGitStatus implements GitStatus {

	private final Status status;

	JGitStatus(Status status) {
		this.status = status;
	}

	@Override
	public boolean isClean() {
		return status.isClean();
	}

	@Override
	public boolean isIndexClean() {
		// The index counts as clean when nothing is staged as added, changed or removed; unstaged
		// edits, missing files and untracked files do not affect this answer.
		return status.getAdded().isEmpty() && status.getChanged().isEmpty() && status.getRemoved().isEmpty();
	}

	@Override
	public List<Path> getMissing() {
		return toPaths(status.getMissing());
	}

	@Override
	public List<Path> getModified() {
		return toPaths(status.getModified());
	}

	@Override
	public List<Path> getUntracked() {
		return toPaths(status.getUntracked());
	}

	private static List<Path> toPaths(Collection<String> gitPaths) {
		// Each call builds a new list, and each Path is made from the string exactly as it is
		// given.
		return gitPaths.stream().map(Paths::get).collect(Collectors.toList());
	}
}
