package com.solrevex.git.jgit;

import java.util.TimeZone;

/**
 * The user that commits of a repository are made by.
 */
class LocalGitUser {

	private final String name;
	private final String email;
	private final TimeZone timeZone;

	LocalGitUser(String name, String email, TimeZone timeZone) {
		this.name = name;
		this.email = email;
		this.timeZone = timeZone;
	}

	String getName() {
		return name;
	}

	String getEmail() {
		return email;
	}

	TimeZone getTimeZone() {
		return timeZone;
	}
}
