package com.solrevex.git.jgit;

import com.solrevex.git.FileChange;
import com.solrevex.git.FileRevision;
import com.solrevex.git.GitCommit;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Every change to a file is favoured with this class. Has information about the files old and new names, as well as
 * information about the commit that led to the change. A file might be renamed, but not changed.
 *
 */
class JGitFileRevision implements FileRevision {
	private final GitCommit commit;
	private final Path path;
	private final FileChange change;

	/**
	 * Constructs an immutable {@link JGitFileRevision}.
	 *
	 * @param commit
	 * 		the {@link RevCommit} that contains the latest changes
	 * @param path
	 * 		the new path of the changed file
	 * @param changeType
	 * 		describes the type of change that has happened to the file
	 */
	JGitFileRevision(RevCommit commit, String path, DiffEntry.ChangeType changeType) {
		this.commit = new LazyJGitCommit(commit);
		// Paths.get throws InvalidPathException for a string that is not valid on this file
		// system, and NullPointerException for null.
		this.path = Paths.get(path);
		// Every ChangeType not listed, MODIFY included, maps to FileChange.MODIFY. A null
		// changeType throws NullPointerException from the switch.
		switch (changeType) {
			case ADD:
				this.change = FileChange.ADD;
				break;
			case DELETE:
				this.change = FileChange.DELETE;
				break;
			case RENAME:
				this.change = FileChange.RENAME;
				break;
			case COPY:
				this.change = FileChange.COPY;
				break;
			default:
				this.change = FileChange.MODIFY;
		}
	}

	/**
	 * Returns the path of the file, that was changed
	 *
	 * @return {@link Path} of the changed file
	 */
	@Override
	public Path getPath() {
		return path;
	}

	/**
	 * Gets the number and type of change that occurred to this file
	 *
	 * @return {@link FileChange}
	 */
	@Override
	public FileChange getChange() {
		return change;
	}

	/**
	 * Why does the file have a new revision? This commit is the reason.
	 *
	 * @return {@link GitCommit}
	 */
	@Override
	public GitCommit getCommit() {
		return commit;
	}
}
