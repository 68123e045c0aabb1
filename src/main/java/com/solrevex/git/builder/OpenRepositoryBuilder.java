package com.solrevex.git.builder;

import com.solrevex.git.GitRepository;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;

import java.io.IOException;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Builder for opening an existing local repository. The setters use covariant returns for
 * chaining. now() declares IOException and GitRepositoryNotFoundException rather than
 * GitException, so non-git I/O problems reach callers separately.
 */
public interface OpenRepositoryBuilder extends AuthenticationBuilder, UserInformationBuilder {

	/**
	 * Sets the jwt token supplier that is added to the request header
	 *
	 * @param jwtToken
	 * 		the supplier for the token
	 * @return the builder
	 */
	@Override
	OpenRepositoryBuilder withJwtToken(Supplier<String> jwtToken);

	/**
	 * @inheritDoc
	 */
	@Override
	OpenRepositoryBuilder setName(String name);

	/**
	 * @inheritDoc
	 */
	@Override
	OpenRepositoryBuilder setEmail(String email);

	/**
	 * Sets the {@link TimeZone} configuration for the git
	 *
	 * @param timeZone
	 * 		is the time zone to set for this repository
	 * @return the builder
	 */
	@Override
	OpenRepositoryBuilder setTimeZone(TimeZone timeZone);

	/**
	 * Opens an existing local repository.
	 *
	 * @return the repository
	 * @throws IOException
	 * 		if the repository cannot be opened for a non—git reason
	 * @throws GitRepositoryNotFoundException
	 * 		if the path is not a valid git repository
	 */
	GitRepository now() throws IOException, GitRepositoryNotFoundException;
}
