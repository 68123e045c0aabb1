package com.solrevex.git.jgit;

import com.solrevex.git.exceptions.GitAbortedByHookException;
import com.solrevex.git.exceptions.GitCheckoutConflictException;
import com.solrevex.git.exceptions.GitConcurrentRefUpdateException;
import com.solrevex.git.exceptions.GitDetachedException;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;
import com.solrevex.git.exceptions.GitLockFailedException;
import com.solrevex.git.exceptions.GitNoHeadException;
import com.solrevex.git.exceptions.GitNoMessageException;
import com.solrevex.git.exceptions.GitRefAlreadyExistsException;
import com.solrevex.git.exceptions.GitRefNotFoundException;
import com.solrevex.git.exceptions.GitTransportException;
import com.solrevex.git.exceptions.GitUnmergedPathsException;
import com.solrevex.git.exceptions.GitWrongRepositoryStateException;
import com.solrevex.git.exceptions.InvalidRemoteUrlException;

import java.io.IOException;
import java.util.function.Supplier;

import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.AbortedByHookException;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.DetachedHeadException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRefNameException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.errors.LockFailedException;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.URIish;

/**
 * Combines several commonly used constants and converters
 */
enum GitTools {
	/**
	 * An enum with no constants cannot be instantiated, so it serves as a static holder.
	 */
	;

	/**
	 * Prefix for local branches in full refs
	 */
	protected static final String LOCAL_BRANCH_PREFIX = "refs/heads/";

	/**
	 * Prefix for remote tracking branches in full refs
	 */
	protected static final String TRACKING_BRANCH_PREFIX = "refs/remotes/origin/";

	/**
	 * Prefix for tags in full refs
	 */
	protected static final String REMOTE_TAG_PREFIX = "refs/tags/";

	/**
	 * Suffix to ensure a ref name points to a valid tree available in the local file system
	 */
	protected static final String ENSURE_TREE_SUFFIX = "^{tree}";

	/**
	 * Removes the prefix from the branch name
	 *
	 * @param branch
	 * 		the full branch name
	 * @return {@link #LOCAL_BRANCH_PREFIX} removed
	 */
	public static String cleanLocalBranchName(final String branch) {
		// "refs/heads/main" becomes "main", while "main" and null are returned unchanged.
		return removePrefix(branch, LOCAL_BRANCH_PREFIX);
	}

	/**
	 * Removes prefixes "refs/remotes/" and "origin/" from potential remote tracking branches.
	 *
	 * @param branch
	 * 		potential remote tracking branch
	 * @return branch without prefixes
	 */
	public static String cleanRemoteTrackingBranch(final String branch) {
		if (branch != null && branch.startsWith("refs/remotes/")) {
			// Any remote name is stripped, not only origin. "refs/remotes/".length() is 13, so
			// "refs/remotes/origin/main" finds its slash at 19 and becomes "main". For
			// "refs/remotes/origin", indexOf returns -1 and substring(0) returns the input
			// unchanged.
			return branch.substring(branch.indexOf('/', "refs/remotes/".length()) + 1);
		} else {
			return branch;
		}
	}

	/**
	 * Removes the prefix from the tag name
	 *
	 * @param tag
	 * 		the full tag ref name
	 * @return {@link #REMOTE_TAG_PREFIX} removed
	 */
	public static String cleanTagName(final String tag) {
		return removePrefix(tag, REMOTE_TAG_PREFIX);
	}

	/**
	 * Adds {@link #LOCAL_BRANCH_PREFIX} to the branch name
	 *
	 * @param branch
	 * 		the branch name
	 * @return {@link #LOCAL_BRANCH_PREFIX} added
	 */
	public static String normalizeLocalBranchName(final String branch) {
		return addPrefix(branch, LOCAL_BRANCH_PREFIX);
	}

	/**
	 * Adds {@link #TRACKING_BRANCH_PREFIX} to the tracking branch name
	 *
	 * @param branch
	 * 		the branch name
	 * @return {@link #TRACKING_BRANCH_PREFIX} added
	 */
	public static String normalizeRemoteTrackingBranch(final String branch) {
		// Any ref already under refs/remotes/ is kept as is, so "refs/remotes/upstream/x" is not
		// rewritten to origin.
		if (branch != null && branch.startsWith("refs/remotes/")) {
			return branch;
		}
		return addPrefix(branch, TRACKING_BRANCH_PREFIX);
	}

	/**
	 * Adds {@link #LOCAL_BRANCH_PREFIX} to the remote branch name
	 *
	 * @param branch
	 * 		the branch name
	 * @return {@link #LOCAL_BRANCH_PREFIX} added
	 */
	public static String normalizeRemoteBranch(final String branch) {
		// A branch on the remote lives under refs/heads/ there, so this uses the local branch
		// prefix.
		return addPrefix(branch, LOCAL_BRANCH_PREFIX);
	}

	/**
	 * Adds {@link #REMOTE_TAG_PREFIX} to the tag name
	 *
	 * @param tag
	 * 		the tag name
	 * @return {@link #REMOTE_TAG_PREFIX} added
	 */
	public static String normalizeRemoteTag(final String tag) {
		return addPrefix(tag, REMOTE_TAG_PREFIX);
	}

	/**
	 * Converts occurring exceptions during a git operation.
	 *
	 * @param e
	 * 		the exception to convert
	 * @return the converted exception
	 */
	public static GitException convertException(final GitAPIException e) {
		// The first matching branch wins. Any other GitAPIException becomes a plain GitException
		// with e as its cause.
		if (e instanceof CheckoutConflictException) {
			return new GitCheckoutConflictException(e);
		} else if (e instanceof TransportException) {
			return new GitTransportException(e);
		} else if (e instanceof InvalidRemoteException) {
			return new InvalidRemoteUrlException(e);
		} else if (e instanceof RefNotFoundException || e instanceof InvalidRefNameException) {
			return new GitRefNotFoundException(e);
		} else if (e instanceof DetachedHeadException) {
			return new GitDetachedException(e);
		} else if (e instanceof NoHeadException) {
			return new GitNoHeadException(e);
		} else if (e instanceof AbortedByHookException) {
			return new GitAbortedByHookException(e);
		} else if (e instanceof ConcurrentRefUpdateException) {
			return new GitConcurrentRefUpdateException(e);
		} else if (e instanceof NoMessageException) {
			return new GitNoMessageException(e);
		} else if (e instanceof WrongRepositoryStateException) {
			return new GitWrongRepositoryStateException(e);
		} else if (e instanceof UnmergedPathsException) {
			return new GitUnmergedPathsException(e);
		} else if (e instanceof RefAlreadyExistsException) {
			return new GitRefAlreadyExistsException(e);
		} else {
			return new GitException(e);
		}
	}

	/**
	 * Converts occurring exceptions during a git operation.
	 *
	 * @param e
	 * 		the exception to convert
	 * @return the converted exception
	 */
	public static GitException convertException(final JGitInternalException e) {
		// Only the direct cause is inspected. LockFailedException and the low-level checkout conflict
		// are themselves IOExceptions, so they must be tested before the IOException branch or they
		// would be reported as GitIOException.
		if (e.getCause() instanceof LockFailedException) {
			return new GitLockFailedException(e);
		} else if (e.getCause() instanceof org.eclipse.jgit.errors.CheckoutConflictException) {
			return new GitCheckoutConflictException(e);
		} else if (e.getCause() instanceof IOException) {
			return new GitIOException(e);
		} else {
			return new GitException(e);
		}
	}

	/**
	 * Should replace all needed but missing credentials
	 */
	private static final CredentialsProvider CREDENTIALS_PROVIDER = new CredentialsProvider() {

		// This provider never asks for interaction.
		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public boolean supports(CredentialItem... credentialItems) {
			return true;
		}

		@Override
		public boolean get(URIish uri, CredentialItem... credentialItems) throws UnsupportedCredentialItem {
			// Every request is reported as handled without setting any item, so JGit never prompts
			// and this provider supplies no username or password.
			return true;
		}
	};

	/**
	 * Returns the default {@link CredentialsProvider}
	 */
	static CredentialsProvider getDefaultCredentialsProvider() {
		return CREDENTIALS_PROVIDER;
	}

	/**
	 * A null supplier, or a non-HTTP transport, leaves the transport untouched.
	 */
	static TransportConfigCallback getTransportConfigCallback(Supplier<String> jwtToken) {
		return transport -> {
			if (jwtToken != null && transport instanceof TransportHttp) {
				TransportHttp httpTransport = (TransportHttp) transport;
				@SuppressWarnings("UnstableApiUsage") final SupplierMap<String, String> map = new SupplierMap<>();
				// The supplier itself is stored under "Authorization", not a token string. No
				// scheme prefix is added here, so the supplier must provide the full header value.
				map.put("Authorization", jwtToken);
				httpTransport.setAdditionalHeaders(map);
			}
		};
	}

	/**
	 * Adds a prefix to a value.
	 *
	 * @param value
	 * 		to add the prefix to
	 * @param prefix
	 * 		to be prepended
	 * @return the value with prefix added
	 */
	private static String addPrefix(final String value, final String prefix) {
		if (value == null) {
			return null;
		}
		if (!value.startsWith(prefix)) {
			// This collapses double slashes anywhere in the result. "refs/heads/" plus "/main"
			// gives "refs/heads//main", which becomes "refs/heads/main", and "a//b" inside the
			// value becomes "a/b". A single pass turns "///" into "//".
			return (prefix + value).replace("//", "/");
		}
		return value;
	}

	/**
	 * Removes a prefix from a value.
	 *
	 * @param value
	 * 		to remove the prefix from
	 * @param prefix
	 * 		to be removed
	 * @return the value with prefix removed
	 */
	private static String removePrefix(final String value, final String prefix) {
		// This is null-safe for both arguments. A value without the prefix is returned unchanged.
		if (value != null && prefix != null && value.startsWith(prefix)) {
			return value.substring(prefix.length());
		}
		return value;
	}
}
