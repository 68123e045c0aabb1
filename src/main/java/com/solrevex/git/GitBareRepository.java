package com.solrevex.git;

import com.solrevex.git.exceptions.GitException;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Operations on a git repository that need no working tree; GitRepository extends it with
 * working-tree operations such as add, commit and reset. close() narrows AutoCloseable.close() so
 * it throws no checked exception, which lets callers use try-with-resources without handling
 * Exception. Every git failure is reported as GitException or a subclass. checkout(String) returns
 * GitBareRepository here, and GitRepository overrides it with a covariant return, so chained calls
 * keep the richer type. Revisions are passed as strings holding a commit id or branch name.
 * calculateDiffString takes the filter path before the two revisions and writes to the given
 * stream, while diff takes only the two revisions and returns entries. The log methods and the
 * tracking branch log return streams that may mix local and remote commits, so callers should not
 * assume an origin for each element.
 */
public interface GitBareRepository extends AutoCloseable {

	/**
	 * Checks out a HEAD on the given branch.
	 *
	 * @param branch
	 * 		the branch to check out
	 * @return {@code this}
	 * @throws GitException
	 * 		if the checkout failed
	 */
	GitBareRepository checkout(String branch) throws GitException;

	/**
	 * Fetches files and refs from all configured and supported (e.g., no git-lfs) remotes since last fetch
	 *
	 * @return fetch status message(s) from remote repo
	 * @throws GitException
	 * 		if operation fails
	 */
	String fetch() throws GitException;

	/**
	 * Gets the commit log of the branch the tracking status is calculated on to iterate through recent commits (to be found online, not yet saved/ at the local representation
	 *
	 * @return {@link Stream} of {@link GitCommit}s, can contain only local commits, only remote commits or both
	 * @throws GitException
	 * 		if operation fails
	 */
	Stream<GitCommit> trackingBranchLog() throws GitException;

	/**
	 * Gets the commit log of the last commit to iterate through recent commits (to be found online, not yet saved/ at the local representation
	 *
	 * @return {@link Stream} of {@link GitCommit}s, can contain only local commits, only remote commits or both
	 * @throws GitException
	 * 		if operation fails
	 */
	Stream<GitCommit> log() throws GitException;

	/**
	 * Gets the commit log of the last commit to iterate through recent commits (to be found online, not yet saved/ at the local representation
	 *
	 * @param path
	 * 		the filter path (project) the commits need to change
	 * @return {@link Stream} of {@link GitCommit}s, can contain only local commits, only remote commits or both
	 * @throws GitException
	 * 		if operation fails
	 */
	Stream<GitCommit> log(Path path) throws GitException;

	/**
	 * Outputs the diff representation of the given revisions to out and collect statistic
	 *
	 * @param out
	 * 		used to write diff output to
	 * @param oldRevision
	 * 		old revision/commit
	 * @param newRevision
	 * 		new revision/commit
	 * @param path
	 * 		for filtering the entries only certain path
	 * @throws GitException
	 * 		if operation fails
	 */
	void calculateDiffString(OutputStream out, Path path, String oldRevision, String newRevision)
			throws GitException;

	/**
	 * Gets the diff representation of the two given revisions.
	 *
	 * @param oldRevision
	 * 		old revision/commit
	 * @param newRevision
	 * 		new revision/commit
	 * @return {@link List} of {@link GitDiffEntry}s between the two given revisions. The diffs are submodule-aware and handle changes at the submodule level.
	 * @throws GitException
	 * 		if the diff fails
	 */
	List<GitDiffEntry> diff(String oldRevision, String newRevision) throws GitException;

	/**
	 * Add JWT token to request header, if available. Should always be used when talking to Artifactory Git LFS server!
	 *
	 * @param jwtToken
	 * 		supplier for a JWT token
	 */
	void setJwtToken(Supplier<String> jwtToken);

	/**
	 * Gets {@link GitContent} of folder at path.
	 *
	 * @param revision
	 * 		commit id or branch name (HEAD if none specified)
	 * @param path
	 * 		folder to list
	 * @param folder
	 * 		whether to include folders in the listing
	 * @param file
	 * 		whether to include files in the listing
	 * @param recursive
	 * 		whether to recurse through subdirectories
	 * @param size
	 * 		whether to retrieve file sizes, true will reduce performance
	 * @param lastCommit
	 * 		whether to retrieve last commits
	 * @return a list of all objects with type inside folder
	 * @throws GitException
	 * 		if unable to read the repository or the commit cannot be found or the object is not a tree
	 */
	List<GitContent> getContents(String revision, Path path, boolean folder, boolean file, boolean recursive,
								 boolean size, boolean lastCommit)
			throws GitException;

	/**
	 * Gets the name of the branch the tracking status is calculated on
	 *
	 * @return the branch, defaults to HEAD
	 * @throws GitException
	 * 		if operation fails
	 */
	String branchName() throws GitException;

	/**
	 * Gets the human-readable short-name of the given branch.
	 *
	 * @return short-name of the given branch
	 * @throws GitException
	 * 		if operation fails
	 */
	String shortBranchName() throws GitException;

	/**
	 * Gets the name of the remote tracking branch the tracking status is calculated on
	 *
	 * @return the remote branch, defaults to origin/HEAD
	 * @throws GitException
	 * 		if operation fails
	 */
	String remoteTrackingBranchName() throws GitException;

	/**
	 * Get the names of git branch references without the full prefix "refs/heads/"
	 *
	 * @return list of short branch names
	 * @throws GitException
	 * 		if operation fails
	 */
	List<String> getBranches() throws GitException;

	/**
	 * Closes the repository.
	 */
	@Override
	void close();

}
