package com.solrevex.git.jgit;

import com.solrevex.git.GitCommit;
import com.solrevex.git.GitUser;

import java.util.Optional;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A simple wrapper for a {@link RevCommit} to provide a lazy instance of the corresponding commit data. At some point
 * it is necessary to call {@link RevCommit#parseCommit(org.eclipse.jgit.lib.ObjectReader)} to be able to get the
 * commit info. This method checks for an internal {@link JGitCommit} instance whether the commit was parsed or not. If
 * not, it will get parsed upon request and we no longer need the reference to the RevCommit. All later calls to this
 * instance will not cause a new parse and additionally, the {@link RevCommit} object can be garbage-collected.
 */
class LazyJGitCommit implements GitCommit {

	private RevCommit revCommit;
	private GitCommit gitCommit;

	LazyJGitCommit(RevCommit revCommit) {
		this.revCommit = revCommit;
	}

	@Override
	public String getCommitMessage() {
		return getCommit().getCommitMessage();
	}

	/**
	 * Reads the id without parsing when possible. If revCommit was dropped in the meantime, the
	 * fallback takes the hash from the parsed delegate.
	 */
	@Override
	public String getCommitHash() {
		// if the commit has been parsed, call delegate
		if (gitCommit != null) {
			return gitCommit.getCommitHash();
		}
		// this does not yet lead to a parse. good.
		return Optional.ofNullable(revCommit)
				.map(AnyObjectId::getName)
				.orElseGet(() -> getCommit().getCommitHash());
	}

	@Override
	public GitUser getAuthor() {
		return getCommit().getAuthor();
	}

	@Override
	public GitUser getCommitter() {
		return getCommit().getCommitter();
	}

	/**
	 * Caches the commit instance whenever first requested. Note that {@link RevCommit#parseCommit(ObjectReader)} ensures
	 * that the parse happens only once for each instance.
	 * After calling this method for the first time {@link #revCommit} should not be referenced any longer.
	 * @return the parse jgit commit
	 */
	private synchronized GitCommit getCommit() {
		// Synchronized so that only one JGitCommit is built per instance, however many threads ask
		// first.
		if (gitCommit == null) {
			gitCommit = new JGitCommit(revCommit);
			// Dropping the reference lets the RevCommit be garbage-collected; from here on only
			// gitCommit is used.
			revCommit = null;
		}
		return gitCommit;
	}
}
