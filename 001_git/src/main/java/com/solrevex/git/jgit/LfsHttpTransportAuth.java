package com.solrevex.git.jgit;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.eclipse.jgit.lfs.LfsHttpConnectionFactory;
import org.eclipse.jgit.lfs.internal.LfsConnectionFactory;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.http.HttpConnection;

/**
 * This class installs a transport layer auth mechanism that employs JWT tokens to communicate with the authenticated
 * LFS endpoint.
 * Due to the nature of the clsss for JGit, only this class instance needs to live in a server-use-case to be able to
 * handle auth for multiple repositories. The auth relies on the repository, the supplied URL and the default LFS url of
 * each repo.
 *
 * This class must be registered with {@link LfsHttpConnectionFactory#setInstance(LfsHttpConnectionFactory)}, which is
 * handled automatically upon calling {@link LfsHttpTransportAuth#getInstance()}
 */
final class LfsHttpTransportAuth extends LfsHttpConnectionFactory {

	private static final LfsHttpTransportAuth INSTANCE;

	static {
		// Building the single instance registers it as the JGit-wide LFS connection factory. This
		// happens as soon as the class loads, for example through getInstance.
		INSTANCE = new LfsHttpTransportAuth();
	}

	private LfsHttpTransportAuth() {
		setInstance(this);
	}


	public static LfsHttpTransportAuth getInstance() {
		return INSTANCE;
	}


	/**
	 * Weak keys, so an entry disappears once its Repository is no longer referenced elsewhere.
	 */
	private Map<Repository, Supplier<String>> repoAuth = new WeakHashMap<>();


	void registerAuth(Repository repo, Supplier<String> authHeader) {
		// A later registration for the same repository replaces the earlier supplier.
		repoAuth.put(repo, authHeader);
	}


	HttpConnection auth(Repository repo, URL url, HttpConnection connection) throws IOException {
		String urlString = url.toString();
		String lfsUrl = LfsConnectionFactory.getLfsUrl(repo, "download", new HashMap<>());
		// The header is added only for URLs under this repository's LFS URL; requests to other
		// hosts get none.
		if (urlString.startsWith(lfsUrl)) {
			// The supplier is called for each connection. A null result means no Authorization
			// header is sent.
			Optional<String> auth = Optional.ofNullable(repoAuth.get(repo)).map(Supplier::get);
			auth.ifPresent(s -> connection.setRequestProperty("Authorization", s));
		}
		return connection;
	}

	@Override
	public HttpConnection create(URL url, Repository repo) throws IOException {
		return auth(repo, url, super.create(url, repo));
	}

	@Override
	public HttpConnection create(URL url, Proxy proxy, Repository repo) throws IOException {
		return auth(repo, url, super.create(url, proxy, repo));
	}
}
