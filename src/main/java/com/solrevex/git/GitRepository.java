package com.solrevex.git;

import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Provides access to a git repository
 */
public interface GitRepository extends GitBareRepository {

	/**
	 * Gets the folder of the repository.
	 *
	 * @return the folder
	 */
	Path getPath();

	/**
	 * Gets the handle to the file at the given path, which is a relative path to the repository.
	 * <p>
	 * Note: No actual file is created yet via this method. This just creates a file handle.
	 * </p>
	 *
	 * @param path
	 * 		the path to the file, which is a relative path to the repository
	 * @return the file handle
	 * @throws GitException
	 * 		if the file cannot be determined
	 */
	Path getFile(Path path) throws GitException;

	/**
	 * Gets the size of the file at the given path, which is a relative path to the repository.
	 * <p>
	 * If the path is a lfs link, the size of the linked file in the lfs will be returned.
	 * </p>
	 *
	 * @param path
	 * 		the path to the file, which is a relative path to the repository
	 * @return the size in bytes
	 * @throws GitException
	 * 		if the file cannot be determined
	 * @throws IOException
	 * 		if the file cannot be accessed
	 */
	long getFileSize(Path path) throws IOException, GitException;

	/**
	 * Opens the file at the given path if it's available in the local file system
	 *
	 * @param path
	 * 		path to the file in the repository
	 * @return the file as {@link ReadableByteChannel} or {@code null} if the file cannot be found in the local file system
	 * @throws GitIOException if the file cannot be read
	 */
	default ReadableByteChannel peekAsChannel(Path path) throws GitIOException {
		// peek may return null, and the Optional turns that null into a null channel instead of
		// wrapping it. Closing the returned channel also closes the stream it wraps.
		return Optional.ofNullable(peek(path)).map(Channels::newChannel).orElse(null);
	}

	/**
	 * Opens the file at the given path if it's available in the local file system
	 *
	 * @param path
	 * 		path to the file in the repository
	 * @return the file as {@link InputStream} or {@code null} if the file cannot be found in the local file system
	 * @throws GitIOException if the file cannot be read
	 */
	InputStream peek(Path path) throws GitIOException;

	/**
	 * Removes the given files via rm. Schedules them for addition in the index.
	 * <p>Equivalent of "git rm --cached -r ..."</p>
	 *
	 * @param files
	 *            {@link Iterable} of files to remove relative to the repo
	 * @return {@code this}
	 * @throws GitException
	 *             if the file cannot be deleted
	 */
	GitRepository deleteFiles(Iterable<Path> files) throws GitException;

	/**
	 * Adds the given files via add.
	 * <p>Equivalent of "git add ..."</p>
	 *
	 * @param files
	 *            {@link Iterable} of files to add relative to the repo
	 * @return {@code this}
	 * @throws GitException
	 *             if the add operation fails
	 */
	GitRepository add(Iterable<Path> files) throws GitException;

	/**
	 * Removes the given files via rm. Schedules them for deletion in the index. A delete operation requires a file to be committed as of now, just deleting untracked files with this method will NOT work
	 * <p>Equivalent of "git rm ..."</p>
	 *
	 * @param files
	 * 		{@link Iterable} of files to remove relative to the repo
	 * @return {@code this}
	 * @throws GitException
	 * 		if the file cannot be deleted
	 */
	GitRepository remove(Iterable<Path> files) throws GitException;

	/**
	 * Removes the given files from the index by resetting them to either the last version committed before or deleting it if its newly added.
	 * <p>Equivalent of "git reset" in this situation, you can also use {@link #checkout(Iterable)}.</p>
	 *
	 * @param files
	 * 		{@link Iterable} of files to reset relative to the repo
	 * @return {@code this}
	 * @throws GitRepositoryNotFoundException
	 * 		{@link GitRepository} is not usable
	 * @throws GitException
	 * 		if the reset operation fails
	 */
	GitRepository reset(Iterable<Path> files) throws GitException;

	/**
	 * Creates a commit with a given message. Needs to stage changes for commit.
	 * <p>Equivalent of "git commit -m ..." (if auto stage is activated); requires {@link #add(Iterable)} otherwise</p>
	 *
	 * @param message
	 * 		that describes the commit
	 * @return the commit object, never null
	 * @throws GitNoMessageException
	 *             if no message is entered
	 * @throws GitException
	 *             if the commit fails
	 */
	GitCommit commit(String message) throws GitException;

	/**
	 * Fetches files from the remote {@link #branchName()} and merges the non-conflicting changes it into the current local branch.
	 * <p>See available {@link MergeStrategy}s for a list of options</p>
	 * <p>Equivalent of "git pull"</p>
	 *
	 * @return the result of the pull operation that may include conflicts
	 * @throws GitException
	 * 		if the pull into the current branch failed.
	 */
	MergeConflict pull() throws GitException;

	/**
	 * Fetches files from the remote {@link #branchName()} in the local tracking branch from origin and merges the non-conflicting changes it into the current local branch, takes a
	 *
	 * @param mergeConflict
	 * 		the info of the merge conflict, can be null for first execution
	 * @return the result of the pull operation that may include conflicts
	 * @throws GitException
	 * 		if the pull into the current branch failed.
	 * @deprecated use {@link #pull()} and {@link #mergePull(MergeConflict)} instead to handle merge behaviour.
	 */
	@Deprecated
	MergeConflict pull(final MergeConflict mergeConflict) throws GitException;

	/**
	 * Merges the previously done {@link #fetch()} in the local tracking branch from origin into the current local branch, takes a
	 *
	 * @param mergeConflict
	 * 		the info of the merge conflict, can be null for first execution
	 * @return the result of the merge, can include a conflict
	 * @throws GitException
	 * 		if the local tracking branch could not be merged into the current branch.
	 */
	MergeConflict mergePull(final MergeConflict mergeConflict) throws GitException;

	/**
	 * Push the {@link #branchName()} into the configured remote.
	 *
	 * @return {@code this}
	 * @throws GitException
	 * 		if the push failed
	 */
	GitRepository push() throws GitException;

	/**
	 * Calculates diff of current branch with the configured tracking branch
	 *
	 * @return {@link TrackingStatus}
	 * @throws GitException
	 * 		if operation fails
	 */
	TrackingStatus branchTrackingStatus() throws GitException;

	/**
	 * Cleans the working tree by removing all untracked files. Does not remove folders and files from .gitignore
	 * <p>Equivalent of "git clean -f"</p>
	 *
	 * @return {@code this}
	 * @throws GitException
	 * 		if the cleanup fails.
	 */
	GitRepository clean() throws GitException;

	/**
	 * Undoes all changes of file(s) in working tree. This does NOT remove newly created files, just reset changes of files. Path can be a path in the repository and does not need to be absolute.
	 * <p>Equivalent to "git checkout -- path"</p>
	 *
	 * @param path
	 * 		an Iterable list of paths to files or folders to undo uncommitted changes for
	 * @return {@code this}
	 * @throws GitException
	 * 		if the cleanup fails.
	 */
	GitRepository checkout(Iterable<Path> path) throws GitException;

	/**
	 * Returns a status object showing the status of the working tree, including files that are ignored by the .gitignore and information about each file like if it is untracked, modified, changed
	 * or new. This cmethod does not automatically clean untracked files, use {@link GitRepository#clean()}. However, it does add .gitignore ignored files, if the {@link #add(Iterable)} method only
	 * has a reference to a .gitignored file the a added anyway
	 *
	 * @return the {@link GitStatus} object, never {@code null}
	 * @throws GitException
	 * 		if something is wrong
	 */
	GitStatus status() throws GitException;

	/**
	 * Checks out the given branch.
	 *
	 * @param branch
	 * 		the branch to check out
	 * @return {@code this}
	 * @throws GitException
	 * 		if the checkout failed
	 */
	@Override
	GitRepository checkout(String branch) throws GitException;

	/**
	 * Tracks a file at the given path.
	 *
	 * @param path
	 * 		the file path to track
	 * @return a {@link Stream} of {@link FileRevision}s, ordered by commit time, starting from oldest revision
	 * @throws GitException
	 * 		if something is wrong
	 */
	Stream<FileRevision> followFile(Path path) throws GitException;

	/**
	 * Gets the given file from the given revision. If no revision is given uses HEAD.
	 *
	 * @param path
	 * 		the file path to retrieve
	 * @param revision
	 * 		the revision to retrieve it from
	 * @return the file retrieved from the repository, null if the file does not exist in given revision
	 * @throws GitException
	 * 		if something is wrong
	 */
	TempFile getFile(Path path, String revision) throws GitException;

	/**
	 * Reverts the project worktree and index to the given revision
	 *
	 * @param revision
	 * 		the revision to revert to
	 * @return itself
	 * @throws GitException
	 * 		if something is wrong
	 */
	GitRepository revertTo(String revision) throws GitException;

	/**
	 * Fetches new commits and checks tracking status of {@link #branchName()}.
	 *
	 * @return {@link TrackingStatus}
	 * @throws GitException
	 */
	default TrackingStatus fetchAndGetBranchTrackingStatus() throws GitException {
		// The fetch runs first so that the tracking status compares against fresh remote refs. Its
		// status message is discarded. If the fetch throws, no status is computed.
		fetch();
		return branchTrackingStatus();
	}

	/**
	 * Schedules all missing files for removal and stages all modified and untracked files for addition to the index.
	 * <p>Equivalent of "git add ."</p>
	 * <p>
	 * Return after the add.
	 * </p>
	 *
	 * @return the repo back
	 * @throws GitException
	 * 		if listing or add fails
	 */
	default GitRepository addAll() throws GitException {
		// The missing, modified and untracked lists all come from this single status snapshot.
		final GitStatus status = status();
		List<Path> toRemove = status.getMissing();
		// remove is skipped when nothing is missing, so it is never called with an empty list.
		// Removal runs before add, so if it throws, nothing is staged for addition.
		if (!toRemove.isEmpty()) {
			remove(toRemove);
		}
		// Unlike remove, add is called even when both lists are empty.
		final List<Path> modifiedAndCreated = new ArrayList<>();
		modifiedAndCreated.addAll(status.getModified());
		modifiedAndCreated.addAll(status.getUntracked());
		return add(modifiedAndCreated);
	}

	/**
	 * Resets all files from the index, but does not replace the working tree.
	 * <p>Equivalent of "git reset ."</p>
	 *
	 * @return the repo back
	 * @throws GitException
	 * 		if the reset operation fails
	 */
	default GitRepository resetAll() throws GitException {
		// Path implements Iterable<Path>, so this resolves to reset(Iterable<Path>). Iterating
		// Paths.get(".") yields the single element ".", which is the repository root.
		return reset(Paths.get("."));
	}

	/**
	 * Undoes all changes to the working tree (does NOT remove newly created files)
	 * <p>Equivalent to "git checkout -- ."</p>
	 *
	 * @return {@code this}
	 * @throws GitException
	 * 		if the cleanup fails.
	 */
	default GitRepository checkoutAll() throws GitException {
		// Path is an Iterable<Path>, so this calls checkout(Iterable<Path>), not checkout(String).
		// The only element passed is ".".
		return checkout(Paths.get("."));
	}

	/**
	 * Hard resets the index to the given revision and also puts working tree to this revision
	 *
	 * @param revision
	 * @return {@code this}
	 * @throws GitException
	 * 		if the operation execution fails
	 */
	GitRepository resetHard(final String revision) throws GitException;

	/**
	 * Undoes all changes to the working tree since the last commit and removes untracked files.
	 * <p>Equivalent of "git stash && git stash drop && git clean -f -x -d"</p>
	 *
	 * @return {@code this}
	 * @throws GitRepositoryNotFoundException
	 * 		if working tree does not exists
	 * @throws GitException
	 * 		if hard reset or cleanup operation fails
	 * @throws GitLockFailedException
	 * 		if tree locked
	 */
	default GitRepository resetHardAndClean() throws GitException {
		// resetHard receives the null revision unchanged. clean runs only on the repository that
		// resetHard returns, so a failed reset leaves untracked files in place.
		return resetHard(null).clean();
	}

	/**
	 * Gets the paths of all changed files in the given revision (only this revision).
	 *
	 * @param revision
	 * 		the revision to create the set of changed files for
	 * @return the paths of modified files
	 * @throws GitException
	 * 		if something is wrong
	 */
	default FileChanges getChangedFiles(String revision) throws GitException {
		// "^1" selects the first parent, so "abc" becomes "abc^1". For a merge commit, only the
		// first parent is compared. A null revision becomes the literal string "null^1".
		return getChangedFiles(revision + "^1", revision);
	}

	/**
	 * Gets the paths of all changed files in the given range of revision.
	 *
	 * @param oldRevision
	 * 		the revision of the project before changes
	 * @param newRevision
	 * 		the revision of the project after changes
	 * @return the paths of modified files
	 * @throws GitException
	 * 		if something is wrong
	 */
	FileChanges getChangedFiles(String oldRevision, String newRevision) throws GitException;

	/**
	 * Gets the paths of all changed files of the index. New files are treated as added.
	 *
	 * @return the paths of modified files
	 * @throws GitException
	 * 		if the operation execution fails
	 */
	FileChanges getChangedFilesForIndex() throws GitException;

}
