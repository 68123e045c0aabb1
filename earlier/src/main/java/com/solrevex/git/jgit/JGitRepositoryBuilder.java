package com.solrevex.git.jgit;

import com.solrevex.git.GitRemoteRepository;
import com.solrevex.git.GitRepository;
import com.solrevex.git.builder.CloneRepositoryBuilder;
import com.solrevex.git.builder.OpenRepositoryBuilder;
import com.solrevex.git.builder.RemoteRepositoryBuilder;
import com.solrevex.git.exceptions.DirectoryNotEmptyException;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;
import com.solrevex.git.exceptions.NotADirectoryException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Builder class that creates GIT repository facades of various types.
 *
 */
class JGitRepositoryBuilder implements OpenRepositoryBuilder, CloneRepositoryBuilder, RemoteRepositoryBuilder {

	static {
		// Runs once per class load, before any builder method, so every repository opened or
		// cloned here uses these installations.
		RestrictiveSystemReader.install();
		// needs to be done exactly once
		DelegatingLfsFactory.register();
	}

	private static final String DEFAULT_INITIAL_COMMIT_MSG = "-";
	private static final String BRANCH_DEFAULT_MASTER = "master";
	private static final String DEFAULT_NAME = "Repository User";
	private static final String DEFAULT_EMAIL = "noreply@company.example";

	private static final String RMS_GIT_URL_PART = "/git/";
	private static final String RMS_LFS_URL_PART = "/lfs/";


	/**
	 * Overwritten by lightInto, into and now, so any earlier setLightCheckout call does not
	 * survive them.
	 */
	private boolean lightCheckout;

	// To clone a remote repo
	private String remoteUrl;
	private Path location;
	private String branch;
	private boolean createBranchRemoteIfNotYetExists;
	private String name;
	private String email;
	private TimeZone timeZone;
	private String initialCommitMessage;
	private JGitCredentials credentials;
	private Supplier<String> jwtToken;
	private Path sslKeyPath;
	private boolean useLFS;

	private String lfsUrl;


	@Override
	public JGitRepositoryBuilder withCredentials(String username, char[] password) {
		this.credentials = new JGitCredentials(username, password);
		return this;
	}

	@Override
	public JGitRepositoryBuilder withJwtToken(Supplier<String> tokenSupplier) {
		this.jwtToken = tokenSupplier;
		return this;
	}

	public JGitRepositoryBuilder setRemoteURL(String url) {
		this.remoteUrl = url;
		return this;
	}

	public JGitRepositoryBuilder setDirectory(Path location) {
		this.location = location;
		return this;
	}

	@Override
	public JGitRepositoryBuilder setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public JGitRepositoryBuilder setEmail(String emailAddress) {
		this.email = emailAddress;
		return this;
	}

	@Override
	public CloneRepositoryBuilder setBranch(String branch) {
		this.branch = branch;
		return this;
	}

	@Override
	public CloneRepositoryBuilder createBranchOnRemoteIfNotYetExists(boolean create) {
		this.createBranchRemoteIfNotYetExists = create;
		return this;
	}

	@Override
	public CloneRepositoryBuilder setInitialCommitMessage(String initialCommitMessage) {
		this.initialCommitMessage = initialCommitMessage;
		return this;
	}

	@Override
	public JGitRepositoryBuilder setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
		return this;
	}

	@Override
	public JGitRepositoryBuilder useLFS(boolean useLFS) {
		this.useLFS = useLFS;
		return this;
	}

	@Override
	public CloneRepositoryBuilder setLfsUrl(String url) {
		// Setting an LFS URL also turns LFS on.
		this.lfsUrl= url;
		return useLFS(true);
	}

	@Override
	public JGitRepositoryBuilder withSSHKey(Path keyLocation, char[] passphrase) {
		this.sslKeyPath = keyLocation;
		return this;
	}


	@Override
	public GitRemoteRepository readRemoteInformation() {
		throw new UnsupportedOperationException("Not yet implemented");
	}


	@Override
	public GitRepository lightInto(Path workTree) throws GitException {
		// Mutates this builder's directory and mode. cloneRepo additionally writes the defaulted
		// branch and verified location back into the fields.
		setDirectory(workTree);
		setLightCheckout(true);
		return authenticate(new LightJGitRepository(cloneRepo(), createLocalGitUser()));
	}


	@Override
	public GitRepository into(Path workTree) throws GitException {
		setDirectory(workTree);
		setLightCheckout(false);
		return authenticate(new RegularJGitRepository(cloneRepo(), createLocalGitUser()));
	}

	@Override
	public GitRepository now() throws IOException, GitRepositoryNotFoundException {
		GitRepository jGitRepository;
		if (location == null) {
			throw new GitRepositoryNotFoundException("No location defined");
		}
		try {
			Git git = Git.open(location.toFile(), RestrictiveFS.DETECTED);

			// Light mode and LFS use are read back from the repository config, then written again
			// by configure.
			setLightCheckout(LFSTools.isLightRepository(git.getRepository()));
			useLFS(LFSTools.isLfsEnabled(git.getRepository()));
			configure(git);
			if (lightCheckout) {
				jGitRepository = new LightJGitRepository(git, createLocalGitUser());
			} else {
				jGitRepository = new RegularJGitRepository(git, createLocalGitUser());
			}
			return authenticate(jGitRepository);
		} catch (RepositoryNotFoundException e) {
			throw new GitRepositoryNotFoundException(e);
		}
	}

	/**
	 * Creates a {@link PersonIdent} for the initial commit. Returns {@code null}, if name, e-mail, and timezone are all unset.
	 *
	 * @return the ident, or {@code null} for default initial committer details.
	 */
	private PersonIdent createInitialCommitIdent() {
		// Any one of the three being set is enough; missing parts fall back to defaults and UTC. A
		// null ident leaves JGit to use its own committer details.
		if (name == null && email == null && timeZone == null) {
			return null;
		}
		return new PersonIdent(Objects.toString(name, DEFAULT_NAME),
				Objects.toString(email, DEFAULT_EMAIL),
				new Date(),
				timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone);
	}

	/**
	 * Creates a {@link LocalGitUser} for the non-initial commits. Returns {@code null}, if name, e-mail, and timezone are all unset.
	 *
	 * @return the local user, or {@code null} for default git user details.
	 */
	private LocalGitUser createLocalGitUser() {
		if (name == null && email == null && timeZone == null) {
			return null;
		}
		return new LocalGitUser(Objects.toString(name, DEFAULT_NAME),
				Objects.toString(email, DEFAULT_EMAIL),
				timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone);
	}

	CloneRepositoryBuilder setLightCheckout(boolean lightCheckout) {
		this.lightCheckout = lightCheckout;
		return this;
	}

	private Git cloneRepo() throws GitException {
		// Defaults to "master" and stores it back, because the lambda and later steps read the
		// field.
		branch = Objects.toString(branch, BRANCH_DEFAULT_MASTER);
		location = verifyCloneLocation(location);

		Git git = null;
		try {
			// The clone skips checkout so that configure can write the LFS settings before the
			// explicit checkout below.
			git = Git.cloneRepository().setFs(RestrictiveFS.DETECTED).setURI(remoteUrl).setDirectory(location.toFile())
					.setNoCheckout(true).setCredentialsProvider(GitTools.getCredentialsProvider(credentials))
					// for HTTP
					.setTransportConfigCallback(GitTools.getTransportConfigCallback(jwtToken))
					.call();
			// configure the git repository correctly (e.g. LFS settings):
			configure(git);

			// Check if the given branch is on remote
			boolean branchDoesNotExistRemote = createBranchRemoteIfNotYetExists &&
					git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().stream()
							.noneMatch(ref -> branch.equals(GitTools.cleanRemoteTrackingBranch(ref.getName())));

			// If the given branch is not on remote and the repo is configured to create a remote branch if it does not exist:
			// Create an initial commit and push it to a new remote branch
			if (branchDoesNotExistRemote) {
				// Reached only when creation is requested and no remote tracking ref ends in this
				// branch name. setNoVerify skips commit hooks, and setSign(false) ignores any
				// signing configuration.
				CommitCommand commit = git.commit();
				commit.setMessage(Objects.toString(initialCommitMessage, DEFAULT_INITIAL_COMMIT_MSG))
						.setSign(false).setNoVerify(true);
				PersonIdent initialCommitIdent = createInitialCommitIdent();
				commit.setCommitter(initialCommitIdent).setAuthor(initialCommitIdent);
				commit.call();
				// if we create e.g. "master", git already knows the branch
				if (!BRANCH_DEFAULT_MASTER.equalsIgnoreCase(branch)){
					git.branchCreate().setName(branch).call();
				}

				PushCommand pushCommand = git.push().setRefSpecs(new RefSpec(branch));
				pushCommand.setCredentialsProvider(GitTools.getCredentialsProvider(credentials));
				pushCommand.setTransportConfigCallback(GitTools.getTransportConfigCallback(jwtToken));
				pushCommand.call();
				// Force is required because the branch already exists locally. It is reset onto
				// the just-pushed tracking ref with its upstream set.
				git.branchCreate().setName(branch).setStartPoint(GitTools.normalizeRemoteTrackingBranch(branch)).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM).setForce(true).call();
			}

			CheckoutCommand checkoutCommand = git.checkout().setName(branch).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM)
					.setStartPoint(GitTools.normalizeRemoteTrackingBranch(branch));
			// A just-pushed branch already exists locally and is only switched to. Otherwise it is
			// created from origin's tracking ref, which fails if the remote lacks the branch.
			if (!branchDoesNotExistRemote) {
				checkoutCommand.setCreateBranch(true);
			}
			checkoutCommand.call();

			return git;
		} catch (GitAPIException gitAPIException) {
			// Closes the partly cloned repository before the converted exception propagates. A
			// null git is allowed; try-with-resources then skips close.
			try (Git toClose = git) {
				throw GitTools.convertException(gitAPIException);
			}
		} catch (JGitInternalException e) {
			try (Git toClose = git) {
				throw GitTools.convertException(e);
			}
		}
	}

	private static Path verifyCloneLocation(Path folder) throws NotADirectoryException, DirectoryNotEmptyException {
		if (folder == null) {
			throw new NotADirectoryException("Directory cannot be null");
		}
		// A missing folder is accepted; the clone creates it empty.
		if (!Files.exists(folder)) {
			// Folder has to be created, thus can only be empty
			return folder;
		}
		// A regular file throws NotDirectoryException, which is mapped below. Any other read error
		// lets the folder be used anyway.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			if (stream.iterator().hasNext()) {
				throw new DirectoryNotEmptyException("Checkout directory is not empty.");
			}

		} catch (NotDirectoryException e) {
			throw new NotADirectoryException(e);
		} catch (IOException e) {
			// other IO problems are ignored, the folder is used anyway
		}

		return folder;
	}

	private Git configure(Git git) {
		// mark the git config with information on, how this repository is supposed to be handled
		StoredConfig config = git.getRepository().getConfig();
		// These calls change only the in-memory config; this method never calls save.
		config.setBoolean("filter", "lfs", "useJGitBuiltin", true);
		config.setBoolean("filter", "lfs", "isLightRepository", lightCheckout);
		config.setBoolean("filter", "lfs", "required", useLFS);
		config.setBoolean("filter", "lfs", "useLFS", useLFS);
		// Without LFS, no LFS URL is set and no authentication is registered.
		if (!useLFS) {
			return git;
		}
		// use a custom LFS URL if present, otherwise derive one from the Git endpoint, if possible
		if (lfsUrl != null) {
			config.setString("lfs", null, "url", lfsUrl);
		} else if (remoteUrl != null && remoteUrl.contains(RMS_GIT_URL_PART)) {
			// replace the last git URL part with the LFS URL part
			int index = remoteUrl.lastIndexOf(RMS_GIT_URL_PART);
			lfsUrl = remoteUrl.substring(0, index) + RMS_LFS_URL_PART + remoteUrl.substring(index + RMS_GIT_URL_PART.length());

			config.setString("lfs", null, "url", lfsUrl);
		}
		// register the jwt supplier for the repo files endpoint
		HttpTransportAuth.INSTANCE.registerAuth(git.getRepository().getConfig().getString("lfs", null, "url"), jwtToken);

		return git;
	}

	private GitRepository authenticate(GitRepository repository) {
		if (credentials != null) {
			repository.setCredentials(credentials);
		}
		if (jwtToken != null) {
			repository.setJwtToken(jwtToken);
		}
		return repository;
	}

}
