package com.solrevex.git.jgit;

import com.solrevex.git.GitCommit;
import com.solrevex.git.GitUser;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * An encapsulation of a git commit in JGit.
 *
 */
class JGitCommit implements GitCommit {
	private final String commitHash;
	private final GitUser author;
	private final GitUser committer;
	private final String message;

	/**
	 * Constructs a {@link JGitCommit} from a {@link RevCommit}.
	 *
	 * @param commit
	 * 		the JGit {@link RevCommit} that this commit wraps
	 */
	JGitCommit(RevCommit commit) {
		// All values are read once here, and the getters only return these fields.
		this.message = commit.getFullMessage();
		this.commitHash = commit.getName();
		// set the author of this commit
		PersonIdent authorIdent = commit.getAuthorIdent();
		// A missing ident leaves the field null instead of failing, which is why getAuthor and
		// getCommitter may return null.
		this.author = authorIdent != null ? new JGitUser(authorIdent) : null;
		PersonIdent committerIdent = commit.getCommitterIdent();
		this.committer = committerIdent != null ? new JGitUser(committerIdent) : null;
	}


	/**
	 * The message that was added when committing
	 *
	 * @return {@link String}
	 */
	@Override
	public String getCommitMessage() {
		return message;
	}

	/**
	 * The hash that identifies this commit and references files in git
	 *
	 * @return {@link String}
	 */
	@Override
	public String getCommitHash() {
		return commitHash;
	}

	/**
	 * Identifies the author of the commit. Can be {@code null}.
	 *
	 * @return {@link GitUser}
	 */
	@Override
	public GitUser getAuthor() {
		return author;
	}

	/**
	 * Identifies the creator of the commit. Can be the same as the {@link #getAuthor()} .
	 *
	 * @return {@link GitUser}
	 */
	@Override
	public GitUser getCommitter() {
		return committer;
	}


}
