package com.solrevex.git;

/**
 * A commit of a git repository.
 */
public interface GitCommit {

	/**
	 * Gets the full message of the commit.
	 *
	 * @return the commit message
	 */
	String getCommitMessage();

	/**
	 * Gets the hash that identifies the commit.
	 *
	 * @return the commit hash
	 */
	String getCommitHash();

	/**
	 * Gets the author of the commit.
	 *
	 * @return the author, can be {@code null}
	 */
	GitUser getAuthor();

	/**
	 * Gets the committer of the commit.
	 *
	 * @return the committer, can be {@code null}
	 */
	GitUser getCommitter();
}
