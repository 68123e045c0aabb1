package com.solrevex.git.builder;

import java.util.TimeZone;

/**
 * This interface is package-private. It sets the user that later commits are made by; each public
 * builder overrides the setters with its own return type.
 */
interface UserInformationBuilder {

	/**
	 * Sets the name of the user
	 *
	 * @param name
	 * 		the name
	 * @return the builder
	 */
	UserInformationBuilder setName(String name);

	/**
	 * Sets the e-mail address of the user
	 *
	 * @param email
	 * 		the e-mail address
	 * @return the builder
	 */
	UserInformationBuilder setEmail(String email);

	/**
	 * Sets the time zone of the user
	 *
	 * @param timeZone
	 * 		the time zone
	 * @return the builder
	 */
	UserInformationBuilder setTimeZone(TimeZone timeZone);
}
