package com.solrevex.git.builder;

import com.solrevex.git.GitBareRepository;
import com.solrevex.git.GitRepository;
import com.solrevex.git.exceptions.GitException;

import java.nio.file.Path;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Builder for cloning a remote repository. Every setter returns this builder type, including the
 * overrides of withJwtToken, setName, setEmail and setTimeZone, so chained calls never fall back
 * to the parent interfaces. The clone itself happens only in one of three terminal methods.
 * lightInto and into both return a full GitRepository; into also creates the known git lfs objects
 * on disk, which costs more disk space. bareInto returns only a GitBareRepository, with no working
 * tree. Unless setBranch is called, the remote's HEAD is cloned. setInitialCommitMessage also
 * makes branch creation and pushing happen during the clone, and it only commits when the remote
 * lacks a HEAD. Each failed clone is reported as GitException.
 */
public interface CloneRepositoryBuilder extends AuthenticationBuilder, UserInformationBuilder {

	/**
	 * Sets the jwt token supplier that is added to the request header
	 *
	 * @param jwtToken
	 * 		the supplier for the token
	 * @return the builder
	 */
	@Override
	CloneRepositoryBuilder withJwtToken(Supplier<String> jwtToken);

	/**
	 * Specify a certain repository branch to clone. By default the HEAD will be cloned (specified by remote git repository)
	 *
	 * @param branch
	 * 		the branch name
	 * @return the builder
	 */
	CloneRepositoryBuilder setBranch(String branch);

	/**
	 * Sets whether or not the branch should be created on remote if it doesn't yet exists.
	 *
	 * @param create
	 * 		if {@code true} creates the branch on remote
	 * @return the builder
	 */
	CloneRepositoryBuilder createBranchOnRemoteIfNotYetExists(boolean create);

	/**
	 * Creates initial commit (if repository completely empty oder at least HEAD does not exist) with all files and causes all remote preparation (creation and pushing of branch) to happen right away during clone process.
	 *
	 * @param message
	 * 		the message of the initial commit
	 * @return the builder
	 */
	CloneRepositoryBuilder setInitialCommitMessage(String message);

	/**
	 * @inheritDoc
	 */
	@Override
	CloneRepositoryBuilder setName(final String name);

	/**
	 * @inheritDoc
	 */
	@Override
	CloneRepositoryBuilder setEmail(String email);

	/**
	 * Sets the {@link TimeZone} configuration for the git.
	 *
	 * @param timeZone
	 * 		is the time zone to set for this repository
	 * @return the builder
	 */
	@Override
	CloneRepositoryBuilder setTimeZone(TimeZone timeZone);

	/**
	 * Should the repository allow git lfs files.
	 *
	 * @param useLfs
	 * 		if {@code true} activates git lfs
	 * @return the builder
	 */
	CloneRepositoryBuilder useLFS(boolean useLfs);

	/**
	 * Sets the git lfs url for write access.
	 *
	 * @param lfsUrl
	 * 		the lfs url
	 * @return the builder
	 */
	CloneRepositoryBuilder setLfsUrl(String lfsUrl);

	/**
	 * Specify to only clone the most recent commit and to ignore all previous commit (shallow clone)
	 *
	 * @param shallow
	 * 		if {@code true} a shallow clone will be done
	 * @return the builder
	 */
	CloneRepositoryBuilder setShallow(boolean shallow);

	/**
	 * Sets whether {@link org.eclipse.jgit.api.GarbageCollectCommand} should be executed automatically in the background.
	 *
	 * @param runInBackground
	 * 		if {@link org.eclipse.jgit.api.GarbageCollectCommand} should be executed automatically in the background
	 * @return the builder
	 */
	CloneRepositoryBuilder runGarbageCollectorInBackground(boolean runInBackground);

	/**
	 * Clones the remote repository into local repository
	 *
	 * @param target
	 * 		the path of the directory to create the repository into
	 * @return the repository
	 * @throws GitException
	 * 		when the clone fails
	 */
	GitRepository lightInto(final Path target) throws GitException;

	/**
	 * Clones the remote repository into local repository and also creates known git lfs objects localy.
	 * This incurs higher disk usage in favour of having normal working tree files directly on disk.
	 *
	 * @param target
	 * 		path of the directory to create the repository into
	 * @return the repository
	 * @throws GitException
	 * 		when the clone fails
	 */
	GitRepository into(Path target) throws GitException;

	/**
	 * Initializes (clones) a bare (no working tree) repository into the given path.
	 *
	 * @param target
	 * 		path of the directory to create the bare repository in
	 * @return the repository
	 * @throws GitException
	 * 		when the clone fails
	 */
	GitBareRepository bareInto(Path target) throws GitException;

}
