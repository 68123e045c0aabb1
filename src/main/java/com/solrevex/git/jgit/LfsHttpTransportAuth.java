package com.solrevex.git.jgit;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.HttpConnectionFactory;

/**
 * This class installs a transport layer auth mechanism that employs JWT tokens to communicate with the authenticated
 * LFS endpoint.
 * Due to the nature of the clsss for JGit, only this class instance needs to live in a server-use-case to be able to
 * handle auth for multiple repositories. The auth relies on the repository, the supplied URL and the default LFS url of
 * each repo.
 *
 * JGit opens every LFS connection through {@link HttpTransport#getConnectionFactory()}; this class wraps that factory
 * and installs itself in its place, which is handled automatically upon calling {@link LfsHttpTransportAuth#getInstance()}
 */
final class LfsHttpTransportAuth implements HttpConnectionFactory {

	private static final LfsHttpTransportAuth INSTANCE;

	static {
		// Building the single instance registers it as the JGit-wide HTTP connection factory. This
		// happens as soon as the class loads, for example through getInstance.
		INSTANCE = new LfsHttpTransportAuth();
	}

	/**
	 * The factory installed before this one; it must be read before this one is installed.
	 */
	private final HttpConnectionFactory wrappedFactory;

	private LfsHttpTransportAuth() {
		wrappedFactory = HttpTransport.getConnectionFactory();
		HttpTransport.setConnectionFactory(this);
	}


	public static LfsHttpTransportAuth getInstance() {
		return INSTANCE;
	}


	/**
	 * Weak keys, so an entry disappears once its Repository is no longer referenced elsewhere. A
	 * WeakHashMap is not thread-safe, so it is only used in the synchronized methods below.
	 */
	private Map<Repository, Supplier<String>> repoAuth = new WeakHashMap<>();


	synchronized void registerAuth(Repository repo, Supplier<String> authHeader) {
		// A later registration for the same repository replaces the earlier supplier.
		repoAuth.put(repo, authHeader);
	}


	synchronized HttpConnection auth(URL url, HttpConnection connection) {
		String urlString = url.toString();
		for (Map.Entry<Repository, Supplier<String>> entry : repoAuth.entrySet()) {
			String lfsUrl = LFSTools.getLfsUrl(entry.getKey());
			// The header is added only for URLs under a registered repository's LFS URL; requests to
			// other hosts get none.
			if (lfsUrl != null && LFSTools.hasUrlPrefix(urlString, lfsUrl)) {
				// The supplier is called for each connection. A null result means no Authorization
				// header is sent.
				Optional<String> auth = Optional.ofNullable(entry.getValue()).map(Supplier::get);
				auth.ifPresent(s -> connection.setRequestProperty("Authorization", s));
			}
		}
		return connection;
	}

	@Override
	public HttpConnection create(URL url) throws IOException {
		return auth(url, wrappedFactory.create(url));
	}

	@Override
	public HttpConnection create(URL url, Proxy proxy) throws IOException {
		return auth(url, wrappedFactory.create(url, proxy));
	}
}
