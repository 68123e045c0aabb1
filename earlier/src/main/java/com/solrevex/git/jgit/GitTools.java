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
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Helper class that allows simpler conversion between our API and JGit.
 * Some static helpers to find conventions in git references and some static circumvention of other design issues in JGit.
 */
enum GitTools {
	/**
	 * The enum has no constants and so cannot be instantiated. It serves only as a holder for
	 * static helpers.
	 */
	;

	/**
	 * Every local branch name starts with this prefix
	 */
	protected static final String LOCAL_BRANCH_PREFIX = "refs/heads/";
	/**
	 * Every tracking branch name starts with this prefix
	 */
	protected static final String TRACKING_BRANCH_PREFIX = "refs/remotes/origin/";
	/**
	 * Every remote tag name starts with this prefix. Local tags don't.
	 */
	protected static final String REMOTE_TAG_PREFIX = "refs/tags/";
	/**
	 * Append this to anything that is not a reference to a tree, as display of the tree might be wrong otherwise.
	 */
	protected static final String ENSURE_TREE_SUFFIX = "^{tree}";


	/**
	 * Removes the {@link #LOCAL_BRANCH_PREFIX} from the input String.
	 *
	 * @param branch
	 * 		the full local branch name
	 * @return only the name of the branch, see {@link GitRef#getBranch()}
	 */
	public static String cleanLocalBranchName(String branch) {
		return removePrefix(branch, LOCAL_BRANCH_PREFIX);
	}

	/**
	 * Removes the first part of the remote tracking prefix from the input string. Does nothing if the prefix is not
	 * found.
	 *
	 * @param branch
	 * 		the full remote tracking branch name
	 * @return only the suffix of the branch after the remote name
	 */
	public static String cleanRemoteTrackingBranch(String branch) {
		// Drops "refs/remotes/" and the remote name up to the next slash, e.g.
		// "refs/remotes/origin/feature/x" gives "feature/x". If no slash follows, indexOf gives -1
		// and the whole input comes back. Null and unprefixed names are returned unchanged.
		if (branch != null && branch.startsWith("refs/remotes/")) {
			return branch.substring(branch.indexOf('/', "refs/remotes/".length()) + 1);
		}
		return branch;
	}

	/**
	 * Removes the {@link #REMOTE_TAG_PREFIX} from the input String.
	 *
	 * @param tag
	 * 		the full tag name
	 * @return only the name of the tag, see {@link GitRef#getTag()}
	 */
	public static String cleanTagName(String tag) {
		return removePrefix(tag, REMOTE_TAG_PREFIX);
	}

	/**
	 * Makes sure that the parameter starts with {@link #LOCAL_BRANCH_PREFIX}.
	 *
	 * @param branch
	 * 		the branch name
	 * @return the JGit compatible local branch name
	 */
	public static String normalizeLocalBranchName(String branch) {
		return addPrefix(branch, LOCAL_BRANCH_PREFIX);
	}

	/**
	 * Makes sure that the parameter starts with {@link #TRACKING_BRANCH_PREFIX}.
	 *
	 * @param branch
	 * 		the branch name
	 * @return the JGit compatible remote tracking branch name
	 */
	public static String normalizeRemoteTrackingBranch(String branch) {
		// A name under any remote, not only origin, is kept as is, so "refs/remotes/upstream/x" is
		// not rewritten to origin.
		if (branch != null && branch.startsWith("refs/remotes/")) {
			return branch;
		}
		return addPrefix(branch, TRACKING_BRANCH_PREFIX);
	}

	/**
	 * Makes sure that the parameter starts with {@link #LOCAL_BRANCH_PREFIX}.
	 *
	 * @param branch
	 * 		the branch name
	 * @return the JGit compatible remote branch name
	 */
	public static String normalizeRemoteBranch(String branch) {
		// Uses the local prefix on purpose, because on the remote side the branch lives under
		// refs/heads/.
		return addPrefix(branch, LOCAL_BRANCH_PREFIX);
	}

	/**
	 * Makes sure that the parameter starts with {@link #REMOTE_TAG_PREFIX}.
	 *
	 * @param tag
	 * 		the tag name
	 * @return the JGit compatible remote tag name
	 */
	public static String normalizeRemoteTag(String tag) {
		return addPrefix(tag, REMOTE_TAG_PREFIX);
	}


	/**
	 * Converts a JGit {@link GitAPIException} to a {@link GitException}. Walks the list of possible
	 * {@link GitAPIException GitAPIExceptions}, finds a subclass and returns a fitting {@link GitException}.
	 *
	 * @param gitAPIException
	 * 		the {@link GitAPIException} from JGit
	 * @return the corresponding {@link GitException}
	 */
	public static GitException convertException(GitAPIException gitAPIException) {
		// The first matching instanceof wins, so a subclass must be tested before its parent. Both
		// RefNotFoundException and InvalidRefNameException map to GitRefNotFoundException, and any
		// unlisted type becomes a plain GitException.
		if (gitAPIException instanceof CheckoutConflictException) {
			return new GitCheckoutConflictException(gitAPIException);
		} else if (gitAPIException instanceof TransportException) {
			return new GitTransportException(gitAPIException);
		} else if (gitAPIException instanceof InvalidRemoteException) {
			return new InvalidRemoteUrlException(gitAPIException);
		} else if (gitAPIException instanceof RefNotFoundException || gitAPIException instanceof InvalidRefNameException) {
			return new GitRefNotFoundException(gitAPIException);
		} else if (gitAPIException instanceof DetachedHeadException) {
			return new GitDetachedException(gitAPIException);
		} else if (gitAPIException instanceof NoHeadException) {
			return new GitNoHeadException(gitAPIException);
		} else if (gitAPIException instanceof AbortedByHookException) {
			return new GitAbortedByHookException(gitAPIException);
		} else if (gitAPIException instanceof ConcurrentRefUpdateException) {
			return new GitConcurrentRefUpdateException(gitAPIException);
		} else if (gitAPIException instanceof NoMessageException) {
			return new GitNoMessageException(gitAPIException);
		} else if (gitAPIException instanceof WrongRepositoryStateException) {
			return new GitWrongRepositoryStateException(gitAPIException);
		} else if (gitAPIException instanceof UnmergedPathsException) {
			return new GitUnmergedPathsException(gitAPIException);
		} else {
			return new GitException(gitAPIException);
		}
	}


	/**
	 * Converts a JGit {@link JGitInternalException} to a {@link GitException}. Looks at the causing
	 * exception and returns a {@link GitException} that fits it.
	 *
	 * @param jGitInternalException
	 * 		the internal exception from JGit
	 * @return the corresponding {@link GitException}
	 */
	public static GitException convertException(JGitInternalException jGitInternalException) {
		// Only the direct cause is inspected, not the whole cause chain. LockFailedException and the
		// low-level checkout conflict must stay ahead of the IOException test, because in JGit they
		// are themselves IOExceptions.
		if (jGitInternalException.getCause() instanceof LockFailedException) {
			return new GitLockFailedException(jGitInternalException);
		} else if (jGitInternalException.getCause() instanceof org.eclipse.jgit.errors.CheckoutConflictException) {
			return new GitCheckoutConflictException(jGitInternalException);
		} else if (jGitInternalException.getCause() instanceof IOException) {
			return new GitIOException(jGitInternalException);
		} else {
			return new GitException(jGitInternalException);
		}
	}


	/**
	 * Adds a prefix to a string, if it is not already prefixed. If the final string does not match any reference
	 * convention problems might occur.
	 *
	 * @param string
	 * 		the string that needs a prefix
	 * @param prefix
	 * 		the prefix that should be added to the String
	 * @return the string with the prefix, never {@code null} for a {@code non-null} string parameter
	 */
	private static String addPrefix(String string, String prefix) {
		// Null in gives null out, so callers can pass optional names straight through.
		if (string == null) {
			return null;
		}
		if (!string.startsWith(prefix)) {
			// Removes a doubled slash at the joint, e.g. "refs/heads/" + "/dev" gives
			// "refs/heads/dev". The replace acts on every "//" in the result, not only at the
			// joint.
			return (prefix + string).replace("//", "/");
		}
		return string;
	}

	/**
	 * Removes the prefix from the input {@code string} if it exists.
	 *
	 * @param string
	 * 		the string that may start with the prefix
	 * @param prefix
	 * 		the prefix that should be removed from the String
	 * @return the string without the prefix, if the prefix was found. If not, the exact input
	 */
	private static String removePrefix(String string, String prefix) {
		if (string != null && prefix != null && string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}



	/**
	 * Explicit credentials take precedence. Without them, the shared non-interactive provider is
	 * used.
	 */
	static CredentialsProvider getCredentialsProvider(JGitCredentials credentials) {
		final CredentialsProvider cp;
		if (credentials != null) {
			cp = new UsernamePasswordCredentialsProvider(credentials.getUser(), credentials.getPass());
		} else {
			cp = getDefaultCredentialsProvider();
		}
		return cp;
	}

	/**
	 * Shared provider that accepts every credential item and reports success without filling any
	 * value in, so JGit never prompts for input.
	 */
	private final static CredentialsProvider CREDENTIALS_PROVIDER = new CredentialsProvider() {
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
			return true;
		}
	};
	static CredentialsProvider getDefaultCredentialsProvider() {
		return CREDENTIALS_PROVIDER;
	}

	static TransportConfigCallback getTransportConfigCallback(Supplier<String> jwtToken) {
		return transport -> {
			// A null supplier or a non-HTTP transport gets no extra header. The supplier itself is
			// put in the map, not a token value read at this point.
			if (jwtToken != null && (transport instanceof TransportHttp)) {
				TransportHttp httpTransport = (TransportHttp) transport;
				SupplierMap<String, String> map = new SupplierMap<>();
				map.put("Authorization", jwtToken);
				httpTransport.setAdditionalHeaders(map);
			}
		};
	}

}
