package com.solrevex.git.jgit;

import com.solrevex.git.FileChanges;
import com.solrevex.git.FileRevision;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitContent;
import com.solrevex.git.GitContentType;
import com.solrevex.git.GitDiffEntry;
import com.solrevex.git.GitRepository;
import com.solrevex.git.GitStatus;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;
import com.solrevex.git.TempFile;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.GitCheckoutConflictException;
import com.solrevex.git.exceptions.GitCommitRequiredException;
import com.solrevex.git.exceptions.GitDetachedException;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;
import com.solrevex.git.exceptions.GitNoHeadException;
import com.solrevex.git.exceptions.GitNoMessageException;
import com.solrevex.git.exceptions.GitNoWorkTreeException;
import com.solrevex.git.exceptions.GitPullRequiredException;
import com.solrevex.git.exceptions.GitPushRejectedException;
import com.solrevex.git.exceptions.GitRebaseFailingPathsException;
import com.solrevex.git.exceptions.GitRefNotFoundException;
import com.solrevex.git.exceptions.GitRemoteBranchMissingException;
import com.solrevex.git.exceptions.GitUndeletablePathsException;
import com.solrevex.git.exceptions.GitWrongRepositoryStateException;
import com.solrevex.tools.LogService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.RefNotAdvertisedException;
import org.eclipse.jgit.attributes.Attribute;
import org.eclipse.jgit.attributes.AttributesNode;
import org.eclipse.jgit.attributes.AttributesRule;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.CheckoutConflictException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lfs.LfsPointer;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.FollowFilter;
import org.eclipse.jgit.revwalk.RenameCallback;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.LfsFactory;
import org.eclipse.jgit.util.TemporaryBuffer;

/**
 * Represents a git repository backed by JGit.
 * <p>
 * {@link #remoteTrackingBranchName()} returns the tracking branch of the current branch's
 * {@link BranchConfig}.
 */
abstract class AbstractJGitRepository implements GitRepository, Supplier<Git> {

	/**
	 * Key of the property indicating whether a repository should be used for light operation only.
	 */
	public static final String IS_LIGHT_REPOSITORY = "isLightRepository";
	/**
	 * property to indicate whether the client can work with LFS
	 */
	public static final String USE_LFS = "useLFS";
	/**
	 * property indicating the threshold (in bytes) from which to store files in lfs
	 */
	public static final String LFS_SIZE_THRESHOLD = "sizeThreshold";

	/**
	 * default LFS size threshold in bytes
	 */
	static int defaultLfsSizeThreshold = 2048 * 1024;

	/**
	 * threshold (in bytes) from which files are stored in LFS
	 */
	private final int lfsSizeThreshold;

	/**
	 * The git-style path of the repository root. In path lists it stands for the whole repository.
	 */
	private static final String ALL_PATH = ".";
	protected final LocalGitUser user;
	protected final Git git;
	protected final Repository repo;

	/**
	 * Supplies the authorization header for fetch, push, pull and ls-remote; it stays null until
	 * setJwtToken is called.
	 */
	protected Supplier<String> authHeader;

	private final Path workTreePath;

	/**
	 * secret for releasing Conflicts
	 */
	private final Object secret = new Object();

	private SynchronizedLfsDownloader lfsDownloader = new SynchronizedLfsDownloader(this);


	/**
	 * appends an LFS-Filter for a JGit-escaped filename, used when writing to .gitattributes
	 */
	private static final UnaryOperator<String> TO_GIT_ATTRIBUTES_ENTRY = s -> s.replace(" ", "[\\s|[:blank:]]")
			+ " filter=lfs diff=lfs merge=lfs -text";

	/**
	 * whether LFS is enabled for this repository
	 */
	final boolean lfsEnabled;

	/**
	 * Creates a new GitRepository instance.
	 *
	 * @param git
	 * 		the Git object
	 * @param user
	 * 		the loggedInGitUser
	 */
	AbstractJGitRepository(final Git git, final LocalGitUser user) {
		this.git = git;
		this.user = user;
		this.repo = git.getRepository();
		if (!repo.isBare()) {
			// A bare repository has no working tree, so the git directory serves as root for all
			// path handling.
			workTreePath = repo.getWorkTree().toPath().toAbsolutePath().normalize(); // getWorkTree already is absolute
		} else {
			workTreePath = repo.getDirectory().toPath().toAbsolutePath();
		}
		// LFS state and threshold are read once here, and later config changes do not reach this
		// instance.
		this.lfsEnabled = LFSTools.isLfsEnabled(repo);
		// Reads filter.lfs.sizeThreshold, falling back to 2048 * 1024 = 2,097,152 bytes. Files
		// larger than this are tracked by LFS on add.
		this.lfsSizeThreshold = git.getRepository().getConfig().getInt("filter", "lfs", "sizeThreshold", defaultLfsSizeThreshold);
	}

	/**
	 * Returns the absolute path to the git worktree.
	 */
	@Override
	public Path getPath() {
		return workTreePath;
	}

	/**
	 * Returns the absolute {@link Path} for the given {@code path} in this repository.
	 *
	 * @param path
	 * 		the path to get
	 * @throws IllegalArgumentException
	 * 		thrown if the path does not belong to this repository
	 * @see #getPath()
	 */
	@Override
	public Path getFile(final Path path) throws GitException {
		// Paths outside the repository raise IllegalArgumentException; null gives null.
		return normalizePath(path);
	}

	@Override
	public synchronized GitRepository deleteFiles(final Iterable<Path> filePaths) throws GitException {
		// Removes the files from the index and from the working tree.
		return rm(filePaths, false);
	}

	@Override
	public long getFileSize(final Path path) throws IOException, GitException {
		return Files.size(normalizePath(path));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream peek(final Path path) throws GitIOException {
		final Path file = normalizePath(path);
		if (Files.notExists(file) || Files.isDirectory(file)) {
			return null;
		}

		try {
			return Files.newInputStream(file);
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}

	/**
	 * @param filePaths
	 * 		a path (or several) to add. If a collection is used, it should be ordered!
	 */
	@Override
	public synchronized GitRepository add(final Iterable<Path> filePaths) throws GitException {
		try {
			final AddCommand addCommand = git.add();
			final List<String> pathsToAdd = toJGitPaths(filePaths);
			pathsToAdd.forEach(addCommand::addFilepattern);
			// lfsTrack writes .gitattributes before call(), so the new rules are staged together
			// with the files they cover.
			if (lfsTrack(pathsToAdd)) {
				addCommand.addFilepattern(".gitattributes");
			}
			// JGit rejects an add without any file pattern, so empty input does nothing.
			if (!pathsToAdd.isEmpty()) {
				addCommand.call();
			}
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
		return this;
	}

	/**
	 * Let LFS track files based on git paths
	 *
	 * @param filePaths
	 * 		the ordered list of paths to add
	 * @return {@code true}, if .gitattributes file needs to be staged
	 */
	private boolean lfsTrack(final List<String> filePaths) throws GitException {
		if (!lfsEnabled) {
			return false;
		}

		try {
			Map<String, Boolean> isDirectory = new HashMap<>();

			// load and check which filePaths are large enough to be treated by lfs
			for (String pathString : filePaths) {
				Path p = getPath().resolve(pathString);
				if (Files.exists(p)) { // deleted files are ignored for this list
					// getPointer reads the whole file, so the pointer check is limited to regular
					// files under 200 bytes.
					if (Files.size(p) > lfsSizeThreshold || (Files.size(p) < 200 && !Files.isDirectory(p)
							&& getPointer(p) != null)) { // small files that already are LFS pointers
						// The directory flag is kept because attribute rules need it to match a
						// path.
						isDirectory.put(pathString, Files.isDirectory(p));
					}
				}
			}

			// never add .gitattributes to be tracked by LFS
			isDirectory.remove(".gitattributes");

			// just return if there are no paths to be added to lfs
			if (isDirectory.isEmpty()) {
				return false;
			}

			// copy paths, so that we can remove paths already tracked in the next steps
			// NOTE: we do not remove untracked rules if the element is no longer present,
			// as we cannot ensure that an entry is not accidentally deleted if a folder is renamed.
			List<String> relativePaths = new ArrayList<>(isDirectory.keySet());

			// With no .gitattributes file the rule list stays empty, and every candidate is
			// appended.
			AttributesNode attrs = new AttributesNode();
			Path gitAttributesFile = getPath().resolve(".gitattributes");
			if (Files.exists(gitAttributesFile)) {
				try (InputStream stream = Files.newInputStream(gitAttributesFile)) {
					attrs.parse(stream);
				}
			}

			if (!attrs.getRules().isEmpty()) {
				// remove paths that already match an existing rule
				for (AttributesRule rule : attrs.getRules()) {
					relativePaths
							.removeIf(relativePath -> rule.isMatch(relativePath, isDirectory.get(relativePath)));
				}

				// if no paths are left, we do not need to write into the .gitattribute file, as they are already ok
				if (relativePaths.isEmpty()) {
					return false;
				}
			}

			// update the remaining elements in .gitattribute file
			// we only append the files (as patterns) to the end, in worst case the new rule overwrites an older
			String newEntries =
					"\n" + relativePaths.stream().map(TO_GIT_ATTRIBUTES_ENTRY).collect(Collectors.joining("\n"));
			// The leading newline keeps the first new entry off an existing last line. Example:
			// "data/big file.bin" becomes "data/big[\s|[:blank:]]file.bin filter=lfs diff=lfs
			// merge=lfs -text", because a plain space would end the pattern. The file is created
			// when absent, and existing content is kept.
			Files.write(gitAttributesFile, newEntries.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return true;
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}

	/**
	 * Let LFS untrack files based on git paths. Untracking is not implemented yet, so this always
	 * returns {@code false}.
	 *
	 * @param filePaths
	 * 		the paths to untrack
	 * @return true, if the .gitattributes file was changed
	 */
	private boolean lfsUntrack(final List<String> filePaths) throws GitException {
		return false;
	}

	@Override
	public synchronized GitRepository remove(final Iterable<Path> filePaths) throws GitException {
		// Removes the files from the index only; they stay on disk.
		return rm(filePaths, true);
	}

	@Override
	public synchronized GitRepository reset(final Iterable<Path> filePaths) throws GitException {
		try {
			final ResetCommand resetCommand = git.reset();
			final List<String> pathsToUnstage = toJGitPaths(filePaths);
			if (!pathsToUnstage.contains(ALL_PATH)) { // if we reset all, don't use paths
				pathsToUnstage.forEach(resetCommand::addPath);
			}
			// A reset without paths covers the whole index, so an empty list must skip the call
			// and not reset everything.
			if (!pathsToUnstage.isEmpty()) {
				resetCommand.call();
			}
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
		return this;
	}

	/**
	 * Commit staged changes and return the resulting commit.
	 */
	@Override
	public synchronized GitCommit commit(final String commitMessage) throws GitException {
		// We have nothing to do if the index is clean.
		if (status().isIndexClean()) {
			// A clean index returns null instead of a commit, so callers must handle null.
			return null;
		}
		// A commit message that is null or only whitespace is not ok
		final String trimmedMessage = commitMessage != null ? commitMessage.trim() : null;
		// A message like "  fix  " is stored as "fix". Null or blank messages fail before anything
		// is written.
		if (commitMessage == null || trimmedMessage.isEmpty()) {
			throw new GitNoMessageException(
					"A non-empty commit message is required, received \"" + commitMessage + "\"");
		}
		try {
			// Hooks and signing are turned off, so the commit does not depend on local hook
			// scripts or keys, and an empty commit is refused.
			final CommitCommand commit = git.commit().setCommitter(getUser()).setAuthor(getUser());
			commit.setNoVerify(true);
			commit.setAllowEmpty(false);
			commit.setSign(false);
			commit.setMessage(trimmedMessage);
			return new LazyJGitCommit(commit.call());
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	@Override
	public MergeConflict pull() throws GitException {
		try {
			// Fast-forward only: when local and remote have diverged the pull fails instead of
			// merging, and the conflicts are then computed in memory below.
			final PullResult result =
					git.pull().setStrategy(StrategySimpleTrackingTwoWayInCore.TRACKING_ONLY)
							.setFastForward(MergeCommand.FastForwardMode.FF_ONLY) // merge without actual merge commit
							.setTransportConfigCallback(GitTools.getTransportConfigCallback(authHeader)).call();
			if (result.isSuccessful()) {
				return null;
			} else {
				// The returned conflict carries this instance's secret, so pull(MergeConflict) and
				// mergePull accept it later.
				final MergeConflict solution = collectMergeConflicts();
				if (solution.hasUnresolvedConflicts()) {
					LogService.getRoot().log(Level.FINER, "Unresolved merge conflicts detected, user interaction required");
					return solution;
				} else {
					// With nothing left to resolve, the pull is completed through a merge commit.
					return mergePull(solution);
				}
			}
		} catch (RefNotAdvertisedException e) {
			// The remote does not advertise the branch the current branch tracks.
			throw new GitRemoteBranchMissingException(GitTools.cleanRemoteTrackingBranch(remoteTrackingBranchName()));
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} finally {
			// Runs after every outcome, including exceptions. If it throws, its exception replaces
			// the one already propagating.
			recoverFromMergingResolvedState();
		}
	}

	/**
	 * Complete pull after merge conflicts were resolved.
	 *
	 * @param resolvedConflicts
	 * 		the conflicts which have been resolved by a user
	 */
	@Override
	public MergeConflict pull(MergeConflict resolvedConflicts) throws GitException {
		try {
			if (resolvedConflicts == null) {
				return null;
			}

			// if the secret is not valid, assume outside state and just re-pull
			if (!resolvedConflicts.verifySecret(secret)) {
				return pull();
			}

			// check if all conflicts are resolved
			if (resolvedConflicts.hasUnresolvedConflicts()) {
				return resolvedConflicts;
			}

			// recheck if the last commit is the base we operate on
			final RevCommit ours = git.log().call().iterator().next();
			if (!Objects.equals(ours.getName(), resolvedConflicts.getOurCommitId())) { // local repository has changed
				return pull(); // check for changes again
			}

			// we have a mapping from file path to precomputed result
			// let the strategy use this mapping
			Map<String, Path> pathConverter = new HashMap<>();
			// Conflicts are keyed by Path while the merge strategy asks with git-style strings, so
			// this maps each string back to its Path.
			resolvedConflicts.getConflicts().forEach(path -> pathConverter.put(toJGitPath(path), path));

			Function<String, MergeSolution> resolver = s -> resolvedConflicts.getMergeResult(pathConverter.get(s));

			final MergeStrategy strategy = new StrategySimpleTrackingTwoWayInCore(resolver,
					StrategySimpleTrackingTwoWayInCore.REBASE_STRATEGY_REMOTE_HEAD);
			// The local commits are replayed onto their commit, and the resolver supplies the
			// user's choice for each conflicting path.
			final RebaseResult result = git.rebase().setStrategy(strategy)
					.setUpstream(ObjectId.fromString(resolvedConflicts.getTheirCommitId())).call();
			final RebaseResult.Status rebaseStatus = result.getStatus();
			if (rebaseStatus.isSuccessful()) {
				try {
					checkoutKeptFiles(resolvedConflicts);
				} catch (Exception e) {
					// Writing kept files failed. A hard reset moves HEAD, index and tracked files
					// back to our commit, which drops the rebased commits.
					git.reset().setRef(resolvedConflicts.getOurCommitId()).setMode(ResetCommand.ResetType.HARD).call();
					throw new GitCheckoutConflictException(e);
				}
				return null;
			} else {
				switch (rebaseStatus) {
					// Ignore all pre-merge-conflict success status
					case OK:
					case UP_TO_DATE:
					case FAST_FORWARD:
					case STASH_APPLY_CONFLICTS:
					case NOTHING_TO_COMMIT:
						return null;
					// States that should not occur here
					case INTERACTIVE_PREPARED:
					case EDIT:
					case FAILED:
					case ABORTED:
					case STOPPED:
					case CONFLICTS:
						git.rebase().setOperation(RebaseCommand.Operation.ABORT).call(); // Try to recover pre-pull state
						Map<String, ResolveMerger.MergeFailureReason> failingPaths = result.getFailingPaths();
						// to minimize null checks
						failingPaths = failingPaths == null ? Collections.emptyMap() : failingPaths;
						// Paths that could not be deleted decide the exception before any other
						// failing paths do.
						List<Path> undeletablePaths = failingPaths.entrySet().stream()
								.filter(e -> e.getValue().equals(ResolveMerger.MergeFailureReason.COULD_NOT_DELETE))
								.map(Map.Entry::getKey).map(Paths::get).collect(Collectors.toList());
						if (!undeletablePaths.isEmpty()) {
							throw new GitUndeletablePathsException(undeletablePaths);
						} else if (!failingPaths.isEmpty()) {
							throw new GitRebaseFailingPathsException(failingPaths.keySet().stream().map(Paths::get)
									.collect(Collectors.toList()));
						} else {
							throw new GitException("Unexpected rebase status " + rebaseStatus);
						}
					case UNCOMMITTED_CHANGES:
						throw new GitCommitRequiredException("Clean or commit changes first.");
					default:
						throw new GitException("Unknown rebase status " + rebaseStatus);
				}
			}
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} finally {
			recoverFromMergingResolvedState();
		}
	}

	/**
	 * Complete pull after merge conflicts were resolved by merging the remote commit into the
	 * local branch and committing the result.
	 *
	 * @param resolvedConflicts
	 * 		the conflicts which have been resolved by a user
	 */
	@Override
	public MergeConflict mergePull(MergeConflict resolvedConflicts) throws GitException {
		try {
			if (resolvedConflicts == null) {
				return null;
			}

			// if the secret is not valid, assume outside state and just re-pull
			if (!resolvedConflicts.verifySecret(secret)) {
				return pull();
			}

			// check if all conflicts are resolved
			if (resolvedConflicts.hasUnresolvedConflicts()) {
				return resolvedConflicts;
			}

			// recheck if the last commit is the base we operate on
			final RevCommit ours = git.log().call().iterator().next();
			if (!Objects.equals(ours.getName(), resolvedConflicts.getOurCommitId())) { // local repository has changed
				return pull(); // check for changes again
			}

			Map<String, Path> pathConverter = new HashMap<>();
			resolvedConflicts.getConflicts().forEach(path -> pathConverter.put(toJGitPath(path), path));

			Function<String, MergeSolution> resolver = s -> resolvedConflicts.getMergeResult(pathConverter.get(s));

			final MergeStrategy strategy = new StrategySimpleTrackingTwoWayInCore(resolver);
			// The merge never commits by itself and never fast-forwards, so the commit below
			// always records a merge with the local user, its own message and a git-style reflog
			// entry.
			final MergeResult result = git.merge().setStrategy(strategy).setCommit(false)
					.include(ObjectId.fromString(resolvedConflicts.getTheirCommitId()))
					.setFastForward(MergeCommand.FastForwardMode.NO_FF).call();
			final MergeResult.MergeStatus status = result.getMergeStatus();
			if (!status.isSuccessful()) {
				Map<String, ResolveMerger.MergeFailureReason> failingPaths = result.getFailingPaths();
				if (failingPaths != null && !failingPaths.isEmpty()) {
					List<Path> undeletablePaths = failingPaths.entrySet().stream()
							.filter(e -> e.getValue().equals(ResolveMerger.MergeFailureReason.COULD_NOT_DELETE))
							.map(Map.Entry::getKey).map(Paths::get).collect(Collectors.toList());
					if (!undeletablePaths.isEmpty()) {
						throw new GitUndeletablePathsException(undeletablePaths);
					}
					// The other failure reasons concern local changes in the index or working
					// tree, and they are reported as needing a commit first.
					throw new GitCommitRequiredException();
				}
				List<String> conflicts = result.getCheckoutConflicts();
				if (conflicts != null && !conflicts.isEmpty()) {
					List<Path> conflictPaths = new ArrayList<>();
					for (String conflict : conflicts) {
						conflictPaths.add(Paths.get(conflict));
					}
					throw new GitCheckoutConflictException(conflictPaths);
				}
				throw new GitException("Merge failed for unknown reason");
			}
			String refLog = String.format("merge %s: Merge made by %s.", resolvedConflicts.getTheirCommitId(),
					strategy.getName());
			// Empty commits are allowed, so the merge is still recorded when the merged tree
			// equals our tree. Without a user message, the text names both commit ids.
			final CommitCommand commit = git.commit().setCommitter(getUser()).setAuthor(getUser()).setNoVerify(true)
					.setSign(false).setAllowEmpty(true).setReflogComment(refLog)
					.setMessage(Objects.toString(resolvedConflicts.getCommitMessage(),
							"Merged commit '" + resolvedConflicts.getTheirCommitId() + "' into '"
									+ resolvedConflicts.getOurCommitId() + "'"));
			commit.call();
			try {
				checkoutKeptFiles(resolvedConflicts);
			} catch (Exception e) {
				// Same rollback as in pull(MergeConflict): HEAD, index and tracked files return to
				// our commit.
				git.reset().setRef(resolvedConflicts.getOurCommitId()).setMode(ResetCommand.ResetType.HARD).call();
				throw new GitCheckoutConflictException(e);
			}
			return null;
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} finally {
			recoverFromMergingResolvedState();
		}
	}

	@Override
	public void calculateDiffString(OutputStream outputStream, Path path, String commitBefore, String commitAfter)
			throws GitException {
		try {
			prepareDiff(path, commitBefore, commitAfter).setOutputStream(outputStream).call();
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (NoWorkTreeException e) {
			throw new GitNoWorkTreeException(e);
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (InvalidObjectIdException e) {
			throw new GitRefNotFoundException(e);
		}
	}

	@Override
	public List<GitDiffEntry> diff(String commitBefore, String commitAfter) throws GitException {
		try {
			final DiffCommand diff = prepareDiff(null, commitBefore, commitAfter);
			final List<DiffEntry> diffEntries = diff.call();
			return diffEntries.stream().map(JGitDiffEntry::new).collect(Collectors.toList());
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (NoWorkTreeException e) {
			throw new GitNoWorkTreeException(e);
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (InvalidObjectIdException e) {
			throw new GitRefNotFoundException(e);
		}
	}

	/**
	 * Prepares a diff command between the trees of the two given commits.
	 *
	 * @param path
	 * 		the path to restrict the diff to, or {@code null} for the whole repository
	 * @param commitBefore
	 * 		the old commit
	 * @param commitAfter
	 * 		the new commit
	 * @return the prepared diff command
	 */
	private DiffCommand prepareDiff(Path path, String commitBefore, String commitAfter) throws GitException {
		if (commitBefore == null) {
			throw new GitRefNotFoundException("commitBefore is null.");
		}
		if (commitAfter == null) {
			throw new GitRefNotFoundException("commitAfter is null.");
		}
		try {
			// Both names are checked for resolvability first. The diff then compares their trees
			// via "^{tree}", so any commit-ish like "HEAD~1" works.
			ObjectId id = repo.resolve(commitBefore);
			if (id == null) {
				throw new InvalidObjectIdException(commitBefore);
			}
			id = repo.resolve(commitAfter);
			if (id == null) {
				throw new InvalidObjectIdException(commitAfter);
			}
			final ObjectId oldTreeId = repo.resolve(commitBefore + "^{tree}");
			final ObjectId newTreeId = repo.resolve(commitAfter + "^{tree}");
			final CanonicalTreeParser treeParserOld = new CanonicalTreeParser();
			try (ObjectReader reader = repo.newObjectReader()) {
				treeParserOld.reset(reader, oldTreeId);
			}
			final CanonicalTreeParser treeParserNew = new CanonicalTreeParser();
			try (ObjectReader reader = repo.newObjectReader()) {
				treeParserNew.reset(reader, newTreeId);
			}
			final DiffCommand diff = git.diff().setOldTree(treeParserOld).setNewTree(treeParserNew);
			// The root path "." means no filter, i.e. the whole repository.
			if (path != null) {
				final String jGitPath = toJGitPath(path);
				if (!ALL_PATH.equals(jGitPath)) {
					diff.setPathFilter(PathFilter.create(jGitPath));
				}
			}
			return diff;
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (NoWorkTreeException e) {
			throw new GitNoWorkTreeException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		} catch (InvalidObjectIdException e) {
			throw new GitRefNotFoundException(e);
		}
	}

	/**
	 * Writes the other version of each conflict that should be kept next to the conflicting path,
	 * using the name from the kept-name supplier of the merge solution.
	 *
	 * @param mergeConflict
	 * 		the merge conflicts with information about kept files
	 * @throws GitException
	 * 		if check out failed
	 */
	protected void checkoutKeptFiles(final MergeConflict mergeConflict) throws GitException {
		for (final Path currentConflict : mergeConflict.getConflicts()) {

			final MergeSolution result = mergeConflict.getMergeResult(currentConflict);
			// skip paths for which we don't keep any version anyway
			if (!result.isKeepOther()) {
				continue;
			}

			// The kept version is the side the user did not choose: their file when ours wins, our
			// file otherwise.
			final String revision = result.isUseOurs() ? mergeConflict.getTheirCommitId() : mergeConflict.getOurCommitId();

			TempFile file = getFile(currentConflict, revision);
			// A path missing from that commit has nothing to keep.
			if (!file.exists()) {
				continue;
			}

			String baseName =
					result.getKeptNameSupplier().apply(currentConflict.getFileName().toString(), "");
			Path newPath = normalizePath(currentConflict.resolveSibling(baseName));
			// Prohibit overly many conflict files
			for (int i = 1; i <= 10000 && Files.exists(newPath); newPath = normalizePath(currentConflict.resolveSibling(baseName)), i++) {
				baseName = result.getKeptNameSupplier().apply(currentConflict.getFileName().toString(), "" + i);
			}

			// traverse the conflict solution folders and write file by file
			// ordered by path, to ensure all parent folders are written before their children
			NavigableMap<Path, TempFile> queue = new TreeMap<>();
			queue.put(newPath, file);
			while (!queue.isEmpty()) {
				Map.Entry<Path, TempFile> entry = queue.pollFirstEntry();
				Path currentPath = entry.getKey();
				TempFile currentFile = entry.getValue();

				// we have a folder, so create it and enqueue all files
				if (currentFile.isFolder()) {
					currentFile.getFiles().forEach((childName, tempFile) -> queue.put(currentPath.resolve(childName),
							tempFile));
					try {
						// createDirectory and the copy below both fail on an existing target, so a
						// kept file never overwrites anything. The error stops all remaining
						// conflicts.
						Files.createDirectory(currentPath);
					} catch (IOException e) {
						throw new GitIOException("couldn't create folder " + currentConflict.toString(), e);
					}
				} else if (currentFile.isFile()) {
					try (TempFile toClose = currentFile;
						 InputStream fileContent = currentFile.openInputStream()) {
						Files.copy(fileContent, currentPath);
					} catch (IOException e) {
						throw new GitIOException("couldn't create file " + currentConflict.toString(), e);
					}
				}
			}
		}
	}

	@Override
	public GitRepository push() throws GitException {
		try {
			final String branchName = branchName();
			if (branchName == null) {
				throw new GitDetachedException("Repository is in detached state.");
			}
			// The full name, e.g. "refs/heads/main", is pushed to the same name on the remote, and
			// only the update for this ref decides the outcome.
			final PushCommand pushCommand = git.push().setRefSpecs(new RefSpec(branchName));
			pushCommand.setTransportConfigCallback(GitTools.getTransportConfigCallback(authHeader));
			final Iterable<PushResult> resultIterable = pushCommand.call();
			for (final PushResult result : resultIterable) {
				for (final RemoteRefUpdate update : result.getRemoteUpdates()) {
					if (branchName.equals(update.getSrcRef())) {
						switch (update.getStatus()) {
							// Successful status
							case UP_TO_DATE:
							case OK:
							case NON_EXISTING:
								return this;
							// Exception cases
							case REJECTED_NONFASTFORWARD:
								// The remote holds commits missing locally, so a pull is required
								// first.
								throw new GitPullRequiredException(
										Objects.toString(update.getMessage(), "Fast forward not permitted."));
							case REJECTED_NODELETE:
								throw new GitPushRejectedException(
										Objects.toString(update.getMessage(), "Ref deletion is not allowed."));
							case REJECTED_OTHER_REASON:
								throw new GitPushRejectedException(
										Objects.toString(update.getMessage(), "Push rejected."));
							case REJECTED_REMOTE_CHANGED:
								throw new GitPushRejectedException(
										Objects.toString(update.getMessage(), "Remote branch changed."));
							default: // Other values are not expected
								throw new GitPushRejectedException(
										Objects.toString(update.getMessage(), "Unexpected status " + update.getStatus().name()));
						}
					}
				}
			}
			throw new GitException("Git push did not contain the current branch."); // Should never occur
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	@Override
	public TrackingStatus branchTrackingStatus() throws GitException {
		try {
			final BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(repo, branchName());
			// No tracking status exists when the branch has no upstream configured.
			if (trackingStatus == null) {
				throw new GitDetachedException("Not on a valid branch");
			}
			return new JGitTrackingStatus(trackingStatus);
		} catch (final IOException e) {
			throw new GitRefNotFoundException(e);
		} catch (final JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	@Override
	public GitRepository clean() throws GitException {
		try {
			// Removes untracked files and untracked directories from the working tree.
			git.clean().setCleanDirectories(true).call();
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
		return this;
	}

	@Override
	public GitRepository checkout(Iterable<Path> paths) throws GitException {
		try {
			List<String> pathsToCheckout = toJGitPaths(paths);
			CheckoutCommand checkout = git.checkout();
			// A "." anywhere in the list checks out every path and ignores the others.
			if (pathsToCheckout.contains(ALL_PATH)) {
				checkout.setAllPaths(true);
			} else {
				checkout.addPaths(pathsToCheckout);
			}
			if (!pathsToCheckout.isEmpty()) {
				checkout.call();
			}
			return this;
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns {@code null} if HEAD is detached.
	 *
	 * @throws GitException
	 * 		in case the repository has no HEAD reference
	 */
	@Override
	public String branchName() throws GitException {
		try {
			String fullBranchName = repo.getFullBranch();
			if (fullBranchName == null) {
				throw new GitNoHeadException("Repository has no HEAD reference.");
			}
			// Returns the full name, e.g. "refs/heads/main". Any other HEAD target is a detached
			// HEAD and yields null.
			if (fullBranchName.startsWith("refs/heads/")) {
				return fullBranchName;
			} else { // Detached HEAD
				return null;
			}
		} catch (IOException e) {
			throw new GitRefNotFoundException(e);
		} catch (JGitInternalException e) {
			throw new GitException(e);
		}
	}

	/**
	 * cleaned branchName
	 */
	@Override
	public String shortBranchName() throws GitException {
		return GitTools.cleanLocalBranchName(branchName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String remoteTrackingBranchName() throws GitException {
		// Gives the local tracking ref, e.g. "refs/remotes/origin/main", or null when the branch
		// tracks nothing.
		return new BranchConfig(repo.getConfig(), shortBranchName()).getTrackingBranch();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String fetch() throws GitException {
		try {
			final FetchCommand fetch = git.fetch();
			fetch.setTransportConfigCallback(GitTools.getTransportConfigCallback(authHeader));
			final FetchResult result = fetch.call();
			// The merge ref is the remote-side name, e.g. "refs/heads/main", which is the form the
			// fetch result advertises.
			String remote = new BranchConfig(repo.getConfig(), shortBranchName()).getMerge();
			if (remote == null) { // the current branch does not track a remote branch
				throw new GitDetachedException("This branch does not track anything");
			}
			// Check after fetch whether the tracked remote branch was advertised
			if (result.getAdvertisedRef(remote) == null) {
				throw new GitRemoteBranchMissingException(
						GitTools.cleanRemoteTrackingBranch(remoteTrackingBranchName()));
			}
			if (result.getTrackingRefUpdates().isEmpty()) {
				LogService.getRoot().log(Level.FINER, "Git adapter fetch: No updates");
				return null;
			}
			// Only the current branch's tracking ref counts. The result is null when other refs
			// moved but this one did not, or when nothing is tracked.
			return Optional.ofNullable(remoteTrackingBranchName()).map(result::getTrackingRefUpdate)
					.map(TrackingRefUpdate::getNewObjectId).map(AnyObjectId::getName).orElse(null);
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	@Override
	public GitStatus status() throws GitException {
		try {
			return new JGitStatus(git.status().call());
		} catch (final GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (final JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	/**
	 * Returns the commit log of the repository. If specified, then the log will contain only the
	 * commits whose tree includes this file.
	 *
	 * @see #getFile(Path, String)
	 */
	@Override
	public Stream<GitCommit> log(Path path) throws GitException {
		try {
			final String jGitPath = toJGitPath(path);
			// The root path "." means no filter, i.e. the whole repository.
			Iterable<RevCommit> log = (ALL_PATH.equals(jGitPath) ? git.log() : git.log().addPath(jGitPath)).call();
			return StreamSupport.stream(log.spliterator(), false).map(LazyJGitCommit::new);
		} catch (final GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (final JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	@Override
	public Stream<GitCommit> log() throws GitException {
		try {
			Iterable<RevCommit> log = git.log().call();
			return StreamSupport.stream(log.spliterator(), false).map(LazyJGitCommit::new);
		} catch (final GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (final JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	/**
	 * Returns the commit log of the tracking branch that was not yet merged into the current HEAD
	 * branch.
	 * <p>
	 * Changes since last fetch are considered, the user should normally fetch since commits can be
	 * pushed in the meantime.
	 *
	 * @see #fetch()
	 */
	@Override
	public Stream<GitCommit> trackingBranchLog() throws GitException {
		try {
			// Lists commits reachable from the tracking ref but not from HEAD, like "git log
			// HEAD..upstream". It knows only what the last fetch brought in.
			Iterable<RevCommit> log =
					git.log().add(repo.resolve(remoteTrackingBranchName())).not(repo.resolve("HEAD")).call();
			return StreamSupport.stream(log.spliterator(), false).map(LazyJGitCommit::new);
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (IncorrectObjectTypeException | MissingObjectException | AmbiguousObjectException e) {
			throw new GitRefNotFoundException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}

	@Override
	public GitRepository checkout(final String target) throws GitException {
		try {
			git.checkout().setName(target).call();
		} catch (final GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (final JGitInternalException e) {
			throw GitTools.convertException(e);
		}
		return this;
	}

	@Override
	public Stream<FileRevision> followFile(final Path path) throws GitException {
		try {
			final String currentPath = toJGitPath(path);
			final Map<RevCommit, DiffEntry> commitToChangeType = new HashMap<>();
			final AtomicReference<DiffEntry> currentDiff = new AtomicReference<>();
			// The log command returns its RevWalk, so both filters can be set here before
			// iteration starts.
			final RevWalk revWalk = (RevWalk) git.log().call();
			FollowFilter followFilter = FollowFilter.create(currentPath, repo.getConfig().get(DiffConfig.KEY));
			followFilter.setRenameCallback(new RenameCallback() {

				@Override
				public void renamed(final DiffEntry entry) {
					currentDiff.set(entry);
				}
			});
			revWalk.setTreeFilter(followFilter);
			revWalk.setRevFilter(new RevFilter() {

				@Override
				public boolean include(final RevWalk walker, final RevCommit commit) throws IOException {
					// A pending rename is attached to the next commit this filter is asked about
					// and then cleared, so each rename lands on one commit only.
					final DiffEntry entry = currentDiff.getAndSet(null);
					if (entry != null) {
						commitToChangeType.put(commit, entry);
					}
					return RevFilter.ALL.include(walker, commit);
				}

				@Override
				public boolean requiresCommitBody() {
					return RevFilter.ALL.requiresCommitBody();
				}

				@Override
				public RevFilter clone() {
					// Returns itself rather than a copy, so the walk keeps writing into the same
					// map and reference the iterator reads from.
					return this;
				}

				@Override
				public String toString() {
					return RevFilter.ALL.toString();
				}
			});

			// The newest revision reports DELETE when the file is gone from the working tree,
			// otherwise MODIFY.
			final DiffEntry.ChangeType currentFileChange =
					Files.notExists(getFile(path)) ? DiffEntry.ChangeType.DELETE : DiffEntry.ChangeType.MODIFY;
			// Commits come newest first, so a rename found at one commit changes the path reported
			// for every older commit. Example: a.txt created in C1 and renamed to b.txt in C2
			// gives C2 with b.txt and RENAME, then C1 with a.txt and ADD.
			final Iterator<FileRevision> revisionIterator = new Iterator<FileRevision>() {

				private final Iterator<RevCommit> iterator = revWalk.iterator();
				private DiffEntry.ChangeType nextFileChange = currentFileChange;
				private String nextPath = currentPath;

				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public FileRevision next() {
					final RevCommit commit = iterator.next();
					if (commit == null) {
						throw new NoSuchElementException();
					}
					// The entry is removed once used, so the map only holds renames the stream has
					// not reached yet.
					final DiffEntry entry = commitToChangeType.remove(commit);
					nextPath = entry != null ? entry.getNewPath() : nextPath;
					nextFileChange = entry != null ? entry.getChangeType() : nextFileChange;
					// the oldest commit is the one that added the file
					nextFileChange = !hasNext() ? DiffEntry.ChangeType.ADD : nextFileChange;
					FileRevision revision = new JGitFileRevision(commit, nextPath, nextFileChange);
					// Older commits see the file under its name before the rename, and their
					// change type falls back to MODIFY unless they carry their own rename entry.
					nextPath = entry != null ? entry.getOldPath() : nextPath;
					nextFileChange = DiffEntry.ChangeType.MODIFY;
					return revision;
				}

			};
			return StreamSupport.stream(Spliterators.spliteratorUnknownSize(revisionIterator, 0), false);
		} catch (final GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (final JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	/**
	 * Get contents of file or folder in commit.
	 *
	 * @param path
	 * 		the path of the file or folder in this repository
	 * @param commit
	 * 		a hex-string uniquely identifying the git commit
	 * @return the temporary file (lazy) that can be accessed like a normal file
	 */
	@Override
	public TempFile getFile(final Path path, final String commit) throws GitException {
		final String jGitPath = toJGitPath(path);

		try (TreeWalk treeWalk = new TreeWalk(repo)) {
			final ObjectId commitId = repo.resolve(commit);
			try (RevWalk revWalk = new RevWalk(repo)) {
				treeWalk.addTree(revWalk.parseCommit(commitId).getTree());
			}

			// the structure of the traversal conserves the arbitrary number of elements in the file tree without recursive calls
			// each TempFolder is a node, each file is a leaf, hardlinks or other structures are not used.
			// currentFolder is the Folder which is walked at the moment
			// result is the folder or file that is returned
			// currentFolderStack is the stack (stored on the heap) of child TempFolders to be built
			String pathString = jGitPath;
			TempFolder currentFolder = null;
			// Stays NonExistentTempFile when the path does not occur in the commit.
			TempFile result = NonExistentTempFile.INSTANCE;
			treeWalk.setPostOrderTraversal(true);
			Deque<TempFolder> currentFolderStack = new ArrayDeque<>();
			// The repository root has the path "." and gets no filter, so every entry of the
			// commit is collected under a new root folder.
			if (ALL_PATH.equals(jGitPath)) {
				pathString = "";
				currentFolder = new TempFolder();
				result = currentFolder;
				// The root stays at the bottom of the stack, so entries after a top-level folder
				// are still added to it.
				currentFolderStack.addLast(currentFolder);
			} else {
				treeWalk.setFilter(PathFilter.create(pathString));
			}
			while (treeWalk.next()) {
				// child has been walked, so return to the parent
				if (treeWalk.isPostChildren()) {
					currentFolderStack.pollLast();
					currentFolder = currentFolderStack.peekLast();
					continue;
				}

				// Holds the full slash-separated path of the current entry; shortName is its last
				// segment, e.g. "a/b/c.txt" gives "c.txt".
				String entryPathString = Objects.toString(treeWalk.getPathString(), "");
				String shortName = entryPathString.substring(entryPathString.lastIndexOf('/') + 1);

				// have a folder that will successively be filled and be the new parent
				if (treeWalk.isSubtree()) {
					// Folders above the requested path are built too, because the path filter lets
					// its parents through. Only an exact path match becomes the result.
					TempFolder newFolder = new TempFolder();
					if (currentFolder != null) {
						currentFolder.addFile(shortName, newFolder);
					}
					// set to the folder that we want to return at the start
					if (entryPathString.equals(pathString)) {
						result = newFolder;
					}
					currentFolder = newFolder;
					currentFolderStack.addLast(currentFolder);
					treeWalk.enterSubtree();
					continue;
				}

				// now we are in a file
				final ObjectId objectId = treeWalk.getObjectId(0);

				// check whether the file is the root or a child of a folder that should be scheduled or is a parent of the file in case it is a file
				if (entryPathString.startsWith(pathString) && !ObjectId.zeroId().equals(objectId)) {
					// The blob goes through the LFS smudge filter, so a file stored in LFS yields
					// its real content and not the pointer text. The buffer may spill to a local
					// temporary file for large content.
					TemporaryBuffer buffer = new TemporaryBuffer.LocalFile(null);
					Attribute attribute = treeWalk.getAttributes().get("smudge");
					ObjectLoader rawLoader = repo.open(objectId);
					ObjectLoader lfsLoader =
							LfsFactory.getInstance().applySmudgeFilter(repo, rawLoader, attribute);
					// write the (smudged) content into the buffer
					lfsLoader.copyTo(buffer);
					TempFile file = new JGitTempFile(buffer);
					if (currentFolder != null) {
						currentFolder.addFile(shortName, file);
					}
					// set the file as result argument to be returned at the start
					if (pathString.equals(entryPathString)) {
						result = file;
					}
				}
			}
			return result;
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}

	@Override
	public GitRepository revertTo(String commitHash) throws GitException {
		// The checkout below overwrites the working tree, so the repository must be clean first.
		if (!status().isClean()) {
			throw new GitWrongRepositoryStateException("Repository not clean");
		}
		if (commitHash == null) {
			throw new GitRefNotFoundException("commitHash is null.");
		}
		try {
			ObjectId id = repo.resolve(commitHash);
			if (id == null) {
				throw new InvalidObjectIdException(commitHash);
			}
			RevCommit commit = repo.parseCommit(id);
			// Locks the index for the checkout; the finally block releases the lock even when the
			// checkout throws.
			DirCache dc = repo.lockDirCache();
			try {
				// Replaces index and working tree with the commit's tree but leaves HEAD and
				// branch refs where they are, so the reverted state shows as uncommitted changes
				// on the current commit.
				DirCacheCheckout checkout = new DirCacheCheckout(repo, dc, commit.getTree());
				if (!checkout.checkout()) {
					throw new GitUndeletablePathsException(checkout.getToBeDeleted().stream().map(Paths::get).collect(
							Collectors.toList()));
				}
			} finally {
				dc.unlock();
			}
			return this;
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (CheckoutConflictException e) {
			throw new GitCheckoutConflictException(e);
		} catch (NoWorkTreeException e) {
			throw new GitNoWorkTreeException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		} catch (InvalidObjectIdException e) {
			throw new GitRefNotFoundException(e);
		}

	}

	@Override
	public FileChanges getChangedFiles(String fromHash, String toHash) throws GitException {
		try (TreeWalk tw = new TreeWalk(repo)) {
			tw.setRecursive(true);
			ObjectId oldTreeId = repo.resolve(fromHash + "^{tree}"); // if null, an empty tree is used
			ObjectId newTreeId = repo.resolve(toHash + "^{tree}");
			// old
			if (oldTreeId != null) {
				tw.addTree(oldTreeId);
			} else {
				tw.addTree(new EmptyTreeIterator());
			}
			// new
			if (newTreeId == null) {
				throw new InvalidObjectIdException(toHash);
			} else {
				tw.addTree(newTreeId);
			}
			RenameDetector rd = new RenameDetector(repo);
			rd.addAll(DiffEntry.scan(tw));
			return new FileChangeContainer(rd.compute());
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (IncorrectObjectTypeException | InvalidObjectIdException | AmbiguousObjectException e) {
			throw new GitRefNotFoundException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}

	@Override
	public FileChanges getChangedFilesForIndex() throws GitException {
		// Compare the HEAD tree to the index
		try (TreeWalk tw = new TreeWalk(repo)) {
			// old
			ObjectId head = repo.resolve("HEAD^{tree}");
			// HEAD^{tree} does not resolve before the first commit, and this case is reported as a
			// detached state.
			if (head == null) {
				throw new GitDetachedException();
			}
			tw.setRecursive(true);
			tw.addTree(head);
			// new
			DirCacheIterator indexTree = new DirCacheIterator(repo.readDirCache());
			tw.addTree(indexTree);
			RenameDetector rd = new RenameDetector(repo);
			// A score of 100 pairs only deletions and additions with identical content. A file
			// both edited and moved shows as a delete plus an add.
			rd.setRenameScore(100);
			rd.addAll(DiffEntry.scan(tw));
			return new FileChangeContainer(rd.compute());
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (IncorrectObjectTypeException | InvalidObjectIdException | AmbiguousObjectException e) {
			throw new GitRefNotFoundException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}


	@Override
	public GitRepository resetHard(String ref) throws GitException {
		try {
			git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
			return this;
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		}
	}

	@Override
	public void close() {
		git.close();
	}

	/**
	 * allows to set a new authentication header containing a bearer token to authorize
	 */
	@Override
	public void setJwtToken(Supplier<String> authHeader) {
		this.authHeader = authHeader;

		// register the supplier
		if (lfsEnabled) {
			LfsHttpTransportAuth.getInstance().registerAuth(git.getRepository(), authHeader);
		}
	}

	@Override
	public List<GitContent> getContents(String ref, Path location, boolean folder, boolean file, boolean recursive,
										boolean size, boolean lastCommit)
			throws GitException {
		// The repository root is passed on as ".". Hidden files and folders are never listed, and
		// folder and file choose the types that are.
		return new JGitContentCollector(get()).getContents(ref, toJGitPath(location), size, recursive
				, false, false, lastCommit).stream()
				.filter(content -> content.getType() == GitContentType.FOLDER ? folder : file)
				.collect(Collectors.toList());
	}

	@Override
	public List<String> getBranches() throws GitException {
		try {
			// ALL lists local and remote-tracking branches by full name, e.g. "refs/heads/main"
			// and "refs/remotes/origin/main".
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream().map(Ref::getName)
					.collect(Collectors.toList());
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
	}

	/**
	 * Smudge a file. This command may block and costly for large files.
	 *
	 * @param file
	 * 		the file to smudge
	 * @return the file itself
	 * @throws IOException
	 * 		could not write file
	 * @throws GitException
	 * 		unknown git exception
	 */
	Path smudge(Path file) throws IOException, GitException {
		return lfsDownloader.smudgeSingleFile(file);
	}

	/**
	 * Gets the LFS pointer of a file.
	 *
	 * @param file
	 * 		the file path
	 * @return the LFS pointer. returns {@code null}, if the file is not tracked by LFS
	 * @throws IOException
	 * 		the file could not be accessed
	 */
	LfsPointer getPointer(Path file) throws IOException {
		// Reads the whole file into memory, so callers keep this to small files.
		byte[] rawFileContents = Files.readAllBytes(getPath().resolve(file));
		return LfsPointer.parseLfsPointer(new ByteArrayInputStream(rawFileContents));
	}

	/**
	 * Merges the remote head with the latest local commit in memory and collects the unmerged
	 * paths as merge conflicts.
	 */
	private MergeConflict collectMergeConflicts() throws GitException {
		try {
			final LsRemoteCommand lsRemoteCommand = git.lsRemote();
			lsRemoteCommand.setTransportConfigCallback(GitTools.getTransportConfigCallback(authHeader));
			// the remote's tip of the branch the current branch tracks
			final ObjectId newBase = lsRemoteCommand.callAsMap()
					.get(new BranchConfig(repo.getConfig(), shortBranchName()).getMerge()).getObjectId();
			// latest local commit
			final RevCommit localChanges = git.log().call().iterator().next();
			final StrategySimpleTrackingTwoWayInCore.TrackingInCoreMerger merger =
					new StrategySimpleTrackingTwoWayInCore(null,
							StrategySimpleTrackingTwoWayInCore.REBASE_STRATEGY_REMOTE_HEAD).newMerger(repo, true);
			merger.merge(newBase, localChanges);

			// Maps any path to its git-style form, e.g. an absolute path inside the repository to
			// "sub/x.txt".
			UnaryOperator<Path> normalize = p -> p != null ? Paths.get(toJGitPath(p)) : null;
			List<Path> conflicts =
					merger.getUnmergedPaths().stream().map(Paths::get).collect(Collectors.toList());
			LogService.getRoot().log(Level.FINER, () -> conflicts.size() + " merge conflicts detected");
			// The result records our and their commit ids and this instance's secret; both are
			// checked before a resolution is applied.
			return new ResolvableMergeConflict(localChanges.getName(), newBase.getName(), conflicts, secret,
					normalize);
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		} catch (IOException e) {
			throw new GitIOException(e);
		}
	}

	/**
	 * Removes files from the index and, unless {@code onlyInIndex} is set, from the working tree.
	 *
	 * @param toRemove
	 * 		the files to remove
	 * @param onlyInIndex
	 * 		{@code false} if the files should also be deleted from the working tree, {@code
	 *        true} if the removal should only be performed in the index. This corresponds to the
	 *        {@code --cached} option in git.
	 * @throws GitException
	 * 		unable to lock the index, the file has unstaged changes, the file has staged
	 * 		changes
	 */
	private GitRepository rm(Iterable<Path> toRemove, boolean onlyInIndex) throws GitException {
		try {
			RmCommand removeCommand = git.rm();
			List<String> toRemovePaths = toJGitPaths(toRemove);
			toRemovePaths.forEach(removeCommand::addFilepattern);
			// JGit rejects rm without file patterns, so empty input skips the command.
			if (!toRemovePaths.isEmpty()) {

				// add the .gitattributes file if something changed
				if (lfsUntrack(toRemovePaths)) {
					add(Paths.get(".gitattributes"));
				}

				// execute the rm command
				removeCommand.setCached(onlyInIndex).call();
			}
		} catch (GitAPIException e) {
			throw GitTools.convertException(e);
		} catch (JGitInternalException e) {
			throw GitTools.convertException(e);
		}
		return this;
	}


	/**
	 * returns the canonical iterable (empty, single, whole) for each of the parameter
	 *
	 * @param paths
	 * 		the path(s) to parse
	 * @return the canonical iterable of paths
	 */
	private Iterable<Path> makeIterable(Iterable<Path> paths) {
		// A Path is itself an Iterable<Path> over its name elements, so a single Path must be
		// wrapped. Otherwise "a/b.txt" would be handled as the two paths "a" and "b.txt". Null
		// becomes an empty list.
		if (paths == null) {
			return Collections.emptyList();
		} else if (paths instanceof Path) {
			return Collections.singletonList((Path) paths);
		} else {
			return paths;
		}
	}

	/**
	 * Returns git path of a file.
	 *
	 * @param path
	 * 		the path of the file relative to this repository.
	 * @return the relative path of the file with the '/' separator.
	 */
	private String toJGitPath(final Path path) {
		// Null passes through as null, and toJGitPaths drops null elements.
		if (path == null) {
			return null;
		}
		Path normalizedPath = normalizePath(path);
		// normalizePath already guarantees the path lies under the root, so an equal name count
		// means it is the root itself, mapped to ".". Example: root /repo and "sub/x.txt" give
		// "sub/x.txt"; on Windows backslashes become '/'.
		if (normalizedPath.getNameCount() == getPath().getNameCount()) { // the path is the repository root
			return ALL_PATH;
		}
		return getPath().relativize(normalizedPath).toString().replace(File.separatorChar, '/');
	}

	/**
	 * Resolves the path against the repository and normalizes it. For paths outside of the
	 * repository it throws an exception.
	 *
	 * @param path
	 * 		the path to a file
	 */
	private Path normalizePath(final Path path) {
		if (path == null) {
			return null;
		}
		// Relative paths resolve against the repository root and absolute ones are kept. After
		// normalizing, a path like "../x" leaves the root and is rejected.
		final Path normalizedPath = getPath().resolve(path).toAbsolutePath().normalize();
		if (!normalizedPath.startsWith(getPath())) {
			throw new IllegalArgumentException("Path does not belong to this repository.");
		}
		return normalizedPath;
	}

	/**
	 * Returns git paths of files relative to this repository.
	 *
	 * @param filePaths
	 * 		a collection of file paths relative to this repository.
	 */
	private List<String> toJGitPaths(final Iterable<Path> filePaths) {
		final List<String> jgitPaths = new ArrayList<>();
		for (final Path filePath : makeIterable(filePaths)) {
			if (filePath != null) {
				jgitPaths.add(toJGitPath(filePath));
			}
		}
		return jgitPaths;
	}

	/**
	 * @return a {@link PersonIdent} from #user
	 */
	private PersonIdent getUser() {
		// A fresh Date per call gives the commit time. Without a user the identity is null.
		return user == null ? null
				: new PersonIdent(user.getName(), user.getEmail(), new Date(), user.getTimeZone());
	}

	/**
	 * cleans the repository from "MERGING_RESOLVED" when that status occurs
	 *
	 * @throws GitException
	 * 		unable to commit resolved state
	 */
	private void recoverFromMergingResolvedState() throws GitException {
		LogService.getRoot().log(Level.FINER, "git adapter trying to recover from merging resolved state");
		final RepositoryState repositoryState = repo.getRepositoryState();
		// MERGING_RESOLVED means a merge was staged without its commit. An empty commit leaves
		// that state.
		if (RepositoryState.MERGING_RESOLVED.equals(repositoryState)) {
			try {
				final CommitCommand commit = git.commit().setCommitter(getUser()).setAuthor(getUser());
				commit.setNoVerify(true);
				commit.setAllowEmpty(true);
				commit.setSign(false);
				commit.setMessage("Empty commit to leave MERGING_RESOLVED repository state.");
				commit.call();
			} catch (GitAPIException e) {
				throw GitTools.convertException(e);
			} catch (JGitInternalException e) {
				throw GitTools.convertException(e);
			}
		}
	}

	@Override
	public Git get() {
		return git;
	}
}
