package com.solrevex.git.builder;

import java.util.function.Supplier;

/**
 * This interface is package-private. Each public builder overrides withJwtToken with its own
 * return type so chaining keeps the concrete builder.
 */
interface AuthenticationBuilder {

	/**
	 * Sets the jwt token supplier that is added to the request header
	 *
	 * @param jwtToken
	 * 		the supplier for the token
	 * @return the builder
	 */
	AuthenticationBuilder withJwtToken(Supplier<String> jwtToken);

}
