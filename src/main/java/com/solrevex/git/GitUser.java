package com.solrevex.git;

/**
 * A person taking part in a commit, as author or committer.
 */
public interface GitUser {

	/**
	 * Gets the name of the user.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Gets the e-mail address of the user.
	 *
	 * @return the e-mail address
	 */
	String getEmail();
}
