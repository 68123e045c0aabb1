package com.solrevex.git.jgit;

import com.solrevex.git.builder.CloneRepositoryBuilder;
import com.solrevex.git.builder.OpenRepositoryBuilder;

import java.nio.file.Path;

/**
 * The start of the Git adapter: hands out the builders that open or clone a repository.
 */
public final class GitAdapter {

	/**
	 * This is an utility class, avoid being instantiated
	 */
	private GitAdapter() {
		throw new IllegalStateException("Static utility class");
	}

	/**
	 * Gets a builder that opens the existing local repository in the given directory.
	 *
	 * @param directory
	 * 		the directory of the repository
	 * @return the builder
	 */
	public static OpenRepositoryBuilder open(Path directory) {
		return new JGitRepositoryBuilder().setDirectory(directory);
	}

	/**
	 * Gets a builder that clones the repository at the given remote URL.
	 *
	 * @param remoteUrl
	 * 		the URL of the remote repository
	 * @return the builder
	 */
	public static CloneRepositoryBuilder cloneFrom(String remoteUrl) {
		return new JGitRepositoryBuilder().setRemoteURL(remoteUrl);
	}
}
