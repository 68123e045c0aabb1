package com.solrevex.git.jgit;

import org.eclipse.jgit.api.Git;

/**
 * A repository whose working tree holds the real content of LFS files.
 */
class RegularJGitRepository extends AbstractJGitRepository {

	RegularJGitRepository(Git git, LocalGitUser user) {
		super(git, user);
	}
}
