package com.solrevex.git.jgit;

import com.solrevex.git.GitBareRepository;

import org.eclipse.jgit.api.Git;

/**
 * Implementation of {@link GitBareRepository} using JGit.
 */
class BareJGitRepository extends AbstractJGitRepository implements GitBareRepository {

	/**
	 * Constructor for new instances of {@link BareJGitRepository}.
	 * @param git
	 * 		the JGit repository
	 * @param user
	 * 		the local user
	 */
	BareJGitRepository(Git git, LocalGitUser user) {
		// All repository behaviour is inherited from AbstractJGitRepository; this class only adds
		// the GitBareRepository type.
		super(git, user);
	}
}
