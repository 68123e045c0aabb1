/*
 * Reads a committer's name and email from a wrapped JGit person identity; getEmail maps to the
 * identity's email address.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.GitUser;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * {@link GitUser} over a JGit {@link PersonIdent}.
 */
class JGitUser implements GitUser {

	private final PersonIdent ident;

	JGitUser(PersonIdent ident) {
		this.ident = ident;
	}

	@Override
	public String getName() {
		return ident.getName();
	}

	@Override
	public String getEmail() {
		return ident.getEmailAddress();
	}
}
