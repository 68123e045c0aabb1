package com.solrevex.git.jgit;

import com.solrevex.git.GitChangeType;
import com.solrevex.git.GitDiffEntry;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Bridge over JGit {@link DiffEntry}. Does path instance conversions as well as
 * {@link GitChangeType} conversion from JGit's {@link DiffEntry.ChangeType}.
 * 
 */
class JGitDiffEntry implements GitDiffEntry {

	/**
	 * Immutable snapshot of a JGit diff entry, taken when it is constructed.
	 */
	private final Path oldPath;
	private final Path newPath;
	private final GitChangeType changeType;

	/**
	 * Creates a bridge over the JGit {@link DiffEntry}. Does path instance conversions as well as
	 * {@link GitChangeType} conversion from JGit's {@link DiffEntry.ChangeType}
	 * 
	 * @param entry
	 *            entry to store
	 */
	JGitDiffEntry(DiffEntry entry) {
		// JGit fills the absent side of an added or deleted file with "/dev/null", and that value
		// is kept here as a Path.
		oldPath = Paths.get(entry.getOldPath());
		newPath = Paths.get(entry.getNewPath());

		switch (entry.getChangeType()) {
			case ADD:
				changeType = GitChangeType.ADD;
				break;
			case COPY:
				changeType = GitChangeType.COPY;
				break;
			case DELETE:
				changeType = GitChangeType.DELETE;
				break;
			case MODIFY:
				changeType = GitChangeType.MODIFY;
				break;
			case RENAME:
				changeType = GitChangeType.RENAME;
				break;
			// Any JGit change type beyond these five becomes UNKNOWN instead of failing.
			default:
				changeType = GitChangeType.UNKNOWN;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Path getOldPath() {
		return oldPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Path getNewPath() {
		return newPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GitChangeType getChangeType() {
		return changeType;
	}

}
