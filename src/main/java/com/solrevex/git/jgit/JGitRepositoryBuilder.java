package com.solrevex.git.jgit;

import com.solrevex.git.GitBareRepository;
import com.solrevex.git.GitRemoteRepository;
import com.solrevex.git.GitRepository;
import com.solrevex.git.builder.CloneRepositoryBuilder;
import com.solrevex.git.builder.OpenRepositoryBuilder;
import com.solrevex.git.builder.RemoteRepositoryBuilder;
import com.solrevex.git.exceptions.DirectoryNotEmptyException;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;
import com.solrevex.git.exceptions.NotADirectoryException;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

/**
 * An implementation of {@link OpenRepositoryBuilder} and {@link CloneRepositoryBuilder} using JGit
 * under the hood
 */
class JGitRepositoryBuilder implements OpenRepositoryBuilder, CloneRepositoryBuilder,
        RemoteRepositoryBuilder {

    private static final String DEFAULT_INITIAL_COMMIT_MSG = "-";
    private static final String DEFAULT_NAME = "SolreVex";
    private static final String DEFAULT_EMAIL = "noreply@vendor.example";
    private static final String RMS_GIT_URL_PART = "/git/";
    private static final String RMS_LFS_URL_PART = "/lfs/";

    static {
        // Runs once when the class is loaded, so the reader and the LFS delegate are in place
        // before the first open or clone made through this builder.
        RestrictiveSystemReader.install();

        // register LFS as a delegate to git
        DelegatingLfsFactory.register();
    }


    /**
     * Stored as "filter.lfs.isLightRepository" by configure; now() overwrites it with the value
     * read from the opened repository.
     */
    private boolean lightCheckout;
    /**
     * Set by bareInto; into and lightInto reset it, so a reused builder clones as asked.
     */
    private boolean bare = false;


    /** the remote repository URL */
    private String remoteUrl;

    /** the directory of the repository */
    private Path location;

    /** the branch to check out */
    private String branch;

    /** create the branch if it does not exist on the remote */
    private boolean createBranchRemoteIfNotYetExists;

    /** the user name of the local user */
    private String name;

    /** the user e-mail address of the local user */
    private String email;

    /** the time zone */
    private TimeZone timeZone;

    /** the message of an initial commit, can be null if not used */
    private String initialCommitMessage;

    /**
     * A supplier rather than a value, so the token is fetched when needed. When null, no LFS auth
     * is registered and no token is set on the returned repository.
     */
    private Supplier<String> jwtToken;

    /** whether to use LFS */
    private boolean useLFS;

    /** lfs URL, might be null if default should be used */
    private String lfsUrl;

    /** Whether the repository should be cloned as shallow */
    private boolean shallow;

    /** Indicates whether garbage collection should happen in the background */
    private boolean gcAutoDetach = true;


    /**
     * Installs a transport auth mechanism that employs JWT tokens to communicate with the authenticated LFS endpoint.
     *
     * @param tokenSupplier
     * 		the supplier of the JWT token used as the bearer for the HTTP calls
     * @return this builder for chaining
     */
    @Override
    public JGitRepositoryBuilder withJwtToken(Supplier<String> tokenSupplier) {
        this.jwtToken = tokenSupplier;
        return this;
    }

    public JGitRepositoryBuilder setRemoteURL(String remoteURL) {
        this.remoteUrl = remoteURL;
        return this;
    }

    public JGitRepositoryBuilder setDirectory(Path directory) {
        this.location = directory;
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
    public CloneRepositoryBuilder setBranch(String branchName) {
        this.branch = branchName;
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
    public CloneRepositoryBuilder setLfsUrl(String lfsUrl) {
        this.lfsUrl = lfsUrl;
        // Setting a URL also switches LFS on; passing null switches it off again.
        return useLFS(lfsUrl != null);
    }

    @Override
    public CloneRepositoryBuilder setShallow(boolean shallow) {
        this.shallow = shallow;
        return this;
    }

    @Override
    public JGitRepositoryBuilder runGarbageCollectorInBackground(boolean shouldGCAutoDetach) {
        this.gcAutoDetach = shouldGCAutoDetach;
        return this;
    }

    @Override
    public GitRemoteRepository readRemoteInformation() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public GitRepository lightInto(Path workTree) throws GitException {
        // Location and the light flag must be set before cloneRepo, because both cloneRepo and
        // configure read them.
        setDirectory(workTree);
        setLightCheckout(true);
        this.bare = false;
        return authenticate(new LightJGitRepository(cloneRepo(), createLocalGitUser()));
    }

    @Override
    public GitRepository into(Path workTree) throws GitException {
        setDirectory(workTree);
        setLightCheckout(false);
        this.bare = false;
        return authenticate(new RegularJGitRepository(cloneRepo(), createLocalGitUser()));
    }

    @Override
    public GitBareRepository bareInto(Path path) throws GitException {
        setDirectory(path);
        // With bare set, cloneRepo returns right after configure and skips branch lookup and
        // checkout.
        this.bare = true;
        return authenticate(new BareJGitRepository(cloneRepo(), createLocalGitUser()));
    }

    @Override
    public GitRepository now() throws IOException, GitRepositoryNotFoundException {
        if (location == null) {
            throw new GitRepositoryNotFoundException("No location defined");
        }
        try {
            // Opened through the restrictive file system, so repository hooks and external
            // processes do not run.
            Git git = Git.open(location.toFile(), RestrictiveFS.DETECTED);
            // These flags are read back from the stored config before configure rewrites it, so a
            // reopened repository keeps the settings chosen at clone time.
            setLightCheckout(LFSTools.isLightRepository(git.getRepository()));
            useLFS(LFSTools.isLfsEnabled(git.getRepository()));
            // A stored gc.autoDetach wins; the builder's value is only the fallback when the key
            // is missing.
            runGarbageCollectorInBackground(git.getRepository().getConfig().getBoolean("gc", "autoDetach", gcAutoDetach));
            try {
                configure(git);
            } catch (IOException e) {
                // The opened repository is not handed out, so it is closed here.
                git.close();
                throw e;
            }
            GitRepository jGitRepository;
            if (lightCheckout) {
                jGitRepository = new LightJGitRepository(git, createLocalGitUser());
            } else {
                jGitRepository = new RegularJGitRepository(git, createLocalGitUser());
            }
            return authenticate(jGitRepository);
        } catch (RepositoryNotFoundException e) {
            // Only a missing repository is translated; other IOExceptions propagate unchanged.
            throw new GitRepositoryNotFoundException(e);
        }
    }


    /**
     * Creates the user identity for the initial commit
     *
     * @return a user identity for the initial commit, or {@code null} if no user data is set
     */
    private PersonIdent createInitialCommitIdent() {
        // When no user data is set, a null ident is returned and the commit command picks its own
        // default identity.
        if (name == null && email == null && timeZone == null) {
            return null;
        }
        // Setting any one field fills in the others. For example, with only an email set, the name
        // is "SolreVex" and the zone is UTC.
        return new PersonIdent(Objects.toString(name, DEFAULT_NAME), Objects.toString(email, DEFAULT_EMAIL), new Date(), timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone);
    }

    private LocalGitUser createLocalGitUser() {
        if (name == null && email == null && timeZone == null) {
            return null;
        }
        // Uses the same defaulting rule as createInitialCommitIdent, so the initial commit and
        // later commits agree.
        return new LocalGitUser(Objects.toString(name, DEFAULT_NAME), Objects.toString(email, DEFAULT_EMAIL), timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone);
    }


    CloneRepositoryBuilder setLightCheckout(boolean lightCheckout) {
        this.lightCheckout = lightCheckout;
        return this;
    }

    /**
     * Clone the repository specified in the {@link #remoteUrl} into the {@link #location}. The
     * branch specified by {@link #branch} is checked out. If the branch does not yet exist and
     * {@link #createBranchRemoteIfNotYetExists} is true, then the branch will be created at the
     * remote.
     *
     * @return the {@link Git} object for the cloned repository
     * @throws GitException
     */
    private Git cloneRepo() throws GitException {

        // Fails before any network work if the target is a file or a non-empty directory. A
        // missing directory is left for the clone to create.
        location = verifyCloneLocation(location);

        Git git = null;
        try {
            // clone the repository
            CloneCommand cloneCommand = Git.cloneRepository().setFs(RestrictiveFS.DETECTED)
                    .setURI(remoteUrl).setDirectory(location.toFile())
                    .setNoCheckout(!bare)
                    .setBare(bare)
                    .setTransportConfigCallback(GitTools.getTransportConfigCallback(jwtToken));

            if (shallow) {
                // Depth 1 fetches only the tip commit.
                cloneCommand.setDepth(1);
            }

            // Non-bare clones are made without checkout; the working tree is filled only by the
            // explicit checkout of the requested branch at the end.
            git = cloneCommand.call();
            // Configured straight after cloning, so the LFS settings and token registration exist
            // before the checkout below.
            configure(git);

            if (bare) {
                return git;
            }
            if (branch == null) {
                // The clone's HEAD is linked to the remote's HEAD branch, or to the default
                // branch when the remote is empty.
                branch = git.getRepository().getBranch();
            }

            // check if the branch exists on the remote
            boolean branchDoesNotExistOnRemote = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE)
                    .call().stream().noneMatch(ref -> branch.equals(GitTools.cleanRemoteTrackingBranch(ref.getName())));
            // Creation happens only when it was requested and no remote-tracking ref has that
            // name, so an existing remote branch is never replaced.
            boolean createBranchOnRemote =
                    createBranchRemoteIfNotYetExists && branchDoesNotExistOnRemote;
            if (createBranchOnRemote) {
                // if branch does not yet exist on remote and should be created there

                // create commit
                CommitCommand commit = git.commit();
                // If no message was set it defaults to "-". Signing and commit hooks are skipped.
                commit.setMessage(Objects.toString(initialCommitMessage, DEFAULT_INITIAL_COMMIT_MSG))
                        .setSign(false).setNoVerify(true);
                // May be null; see createInitialCommitIdent.
                PersonIdent initialCommitIdent = createInitialCommitIdent();
                commit.setCommitter(initialCommitIdent).setAuthor(initialCommitIdent);
                // The initial commit is made only when the remote has no commit yet.
                if (git.getRepository().resolve(Constants.HEAD) == null) {
                    commit.call();
                }

                // create branch locally if necessary
                if (!git.getRepository().getBranch().equalsIgnoreCase(branch)) {
                    // The branch starts at the current branch's commit: the initial commit, or
                    // the remote's HEAD commit. Only a name other than the clone's current branch
                    // (compared ignoring case) needs a local branch.
                    git.branchCreate().setName(branch).call();
                }

                // push with default config
                PushCommand pushCommand = git.push().setRefSpecs(new RefSpec(branch));
                // The push needs the same transport callback as the clone, so the token is also
                // sent here.
                pushCommand.setTransportConfigCallback(GitTools.getTransportConfigCallback(jwtToken));
                // After the push the remote-tracking ref exists, so the forced re-creation below
                // can point the local branch at it and set its upstream.
                pushCommand.call();

                // make sure the local branch is tracking the (newly created) remote branch
                git.branchCreate().setName(branch)
                        .setStartPoint(GitTools.normalizeRemoteTrackingBranch(branch))
                        .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM).setForce(true).call();
            }

            // check out requested branch and set the upstream, if it does not exist yet, create local one
            CheckoutCommand checkoutCommand = git.checkout().setName(branch)
                    .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM)
                    .setStartPoint(GitTools.normalizeRemoteTrackingBranch(branch));
            // A local branch is created by checkout from the remote-tracking branch only when the
            // clone has none yet; the remote's HEAD branch and a branch pushed above exist already.
            // HEAD is moved to it first, so the checkout fills the still empty index from the
            // branch itself and not against the tree of the remote's HEAD branch.
            String localBranch = GitTools.normalizeLocalBranchName(branch);
            if (git.getRepository().exactRef(localBranch) == null) {
                git.getRepository().updateRef(Constants.HEAD).link(localBranch);
                checkoutCommand.setCreateBranch(true);
            }
            checkoutCommand.call();


            LogService.getRoot().log(Level.FINER, () -> "Cloned git repository into " + location.toString());
            return git;

        } catch (GitAPIException e) {
            // try-with-resources closes the clone before the converted exception leaves. When the
            // clone itself failed, git is null and nothing is closed.
            try (Git jgit = git) {
                throw GitTools.convertException(e);
            }
        } catch (JGitInternalException e) {
            try (Git jgit = git) {
                throw GitTools.convertException(e);
            }
        } catch (IOException e) {
            try (Git jgit = git) {
                throw new GitIOException(e);
            }
        }
    }


    /**
     * Verifies that the target directory is not null and either does not exist or is an empty directory
     *
     * @param folder
     * 		to check
     * @return the verified directory
     * @throws NotADirectoryException
     * @throws DirectoryNotEmptyException
     */
    private static Path verifyCloneLocation(Path folder) throws NotADirectoryException, DirectoryNotEmptyException {
        // A null path is reported as "not a directory".
        if (folder == null) {
            throw new NotADirectoryException("Directory cannot be null");
        }
        if (!Files.exists(folder)) {
            return folder;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            // Any single entry, hidden ones included, counts as non-empty.
            if (stream.iterator().hasNext()) {
                throw new DirectoryNotEmptyException("Checkout directory is not empty.");
            }
        } catch (NotDirectoryException e) {
            // The path exists but is a regular file.
            throw new NotADirectoryException(e);
        } catch (IOException e) {
            // ignored
        }
        return folder;
    }

    /**
     * Configure specified repository to work as desired, e.g. with or without LFS.
     * The settings are written to the {@code .git/config} file, e.g.
     * <pre>
     * [filter "lfs"]
     *   useJGitBuiltin = true
     *   isLightRepository = true
     *   required = true
     *   useLFS = true
     * </pre>
     * @param git
     *            to be configured
     * @return the git that was configured
     * @throws IOException
     */
    private Git configure(Git git) throws IOException {
        StoredConfig config = git.getRepository().getConfig();

        String oldLFSUrl = null;
        try {
            // writes settings for LFS and light repository
            config.setBoolean("filter", "lfs", "useJGitBuiltin", true);

            // "required" and "useLFS" are always written with the same value.
            config.setBoolean("filter", "lfs", "isLightRepository", lightCheckout);
            config.setBoolean("filter", "lfs", "required", useLFS);
            config.setBoolean("filter", "lfs", "useLFS", useLFS);

            config.setBoolean("gc", null, "autoDetach", gcAutoDetach);


            // With LFS off, the URL and token steps are skipped, but the finally block still runs.
            if (!useLFS) {
                return git;
            }

            if (lfsUrl == null && remoteUrl != null && remoteUrl.contains(RMS_GIT_URL_PART)) {
                // derive the LFS URL by replacing the last git URL part with the LFS URL part
                int index = remoteUrl.lastIndexOf(RMS_GIT_URL_PART);
                lfsUrl = remoteUrl.substring(0, index) + RMS_LFS_URL_PART + remoteUrl.substring(index + RMS_GIT_URL_PART.length());
            }

            if (lfsUrl != null) {
                // remember old value for comparison
                oldLFSUrl = config.getString("lfs", null, "url");

                // set custom LFS url
                config.setString("lfs", null, "url", lfsUrl);
            }

            if (jwtToken != null) {
                LfsHttpTransportAuth.getInstance().registerAuth(git.getRepository(), jwtToken);
            }
            return git;
        } finally {
            // A clone always saves. An open saves only when lfsUrl differs from the value read, so
            // flags changed on open alone are not persisted. oldLFSUrl stays null whenever it was
            // not read, so any non-null lfsUrl then counts as changed.
            boolean isCloneOperation = remoteUrl != null;
            boolean lfsUrlChanged = !Objects.equals(lfsUrl, oldLFSUrl);
            if (isCloneOperation || lfsUrlChanged) {
                config.save();
            }
        }
    }

    private GitRepository authenticate(GitRepository repository) {
        // A null supplier leaves the repository's token untouched.
        if (jwtToken != null) {
            repository.setJwtToken(jwtToken);
        }
        return repository;
    }
}
