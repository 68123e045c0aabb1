package com.solrevex.git.builder;

import com.solrevex.git.GitRemoteRepository;

import java.util.function.Supplier;

/**
 * This builder only takes authentication, with no user or time zone settings.
 * readRemoteInformation declares no checked exception.
 */
public interface RemoteRepositoryBuilder extends AuthenticationBuilder {

	/**
	 * Sets the jwt token supplier that is added to the request header
	 *
	 * @param jwtToken
	 * 		the supplier for the token
	 * @return the builder
	 */
	@Override
	RemoteRepositoryBuilder withJwtToken(Supplier<String> jwtToken);

	/**
	 * Reads information about the remote repository specified by the URL
	 *
	 * @return A {@link GitRemoteRepository} specified
	 */
	GitRemoteRepository readRemoteInformation();
}
