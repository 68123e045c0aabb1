package com.solrevex.git.jgit;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.HttpConnectionFactory;

/**
 * Helper class to interact with {@link URL}s and {@link HttpTransport}s, add and modifying request
 * properties.
 *
 */
@Deprecated
enum HttpTransportAuth implements HttpConnectionFactory {
	INSTANCE;

	private final HttpConnectionFactory wrappedFactory;

	/**
	 * Runs once, when INSTANCE is first used. The current global factory must be read before this
	 * one is installed; reversed, wrappedFactory would be this enum and every create() would call
	 * itself forever.
	 */
	HttpTransportAuth() {
		this.wrappedFactory = HttpTransport.getConnectionFactory();
		HttpTransport.setConnectionFactory(this);
	}

	/**
	 * Keys are URL prefixes mapped to header suppliers. Registering the same URL again replaces
	 * its supplier. With a HashMap, which of several matching keys is tried first is unspecified.
	 * The map is only used in the synchronized methods, as a HashMap is not thread-safe.
	 */
	private final Map<String, Supplier<String>> urlAuth = new HashMap<>();

	/**
	 * Adds credentials for a given HTTP repository url
	 * 
	 * @param repositoryUrl
	 *            url to filter
	 * @param authentication
	 *            header authentication supplier. Can return {@code null}, then continue with other
	 *            methods.
	 */
	public synchronized void registerAuth(String repositoryUrl, Supplier<String> authentication) {
		// A null URL or null supplier is ignored without any error.
		if (repositoryUrl != null && authentication != null) {
			urlAuth.put(repositoryUrl, authentication);
		}
	}

	/**
	 * Give the Authorization request property to the connection if it matches any configured git
	 * repositories
	 *
	 * @param url
	 *            the current URL
	 * @param connection
	 *            the pre-created connection to use
	 */
	synchronized HttpConnection auth(URL url, HttpConnection connection) {
		String tokenString = findAuthHeader(url, INSTANCE.urlAuth);
		if (tokenString != null) {
			connection.setRequestProperty("Authorization", tokenString);
		}
		return connection;
	}

	@Override
	public HttpConnection create(URL url) throws IOException {
		return INSTANCE.auth(url, wrappedFactory.create(url));
	}

	@Override
	public HttpConnection create(URL url, Proxy proxy) throws IOException {
		return INSTANCE.auth(url, wrappedFactory.create(url, proxy));
	}

	/**
	 * Find a suitable auth header by iterating first by the exact match, afterwards by the file and
	 * host.
	 *
	 * @param url
	 *            the current URL
	 * @param availableAuthHeader
	 *            Map-URL to Auth-Header-Supplier
	 * @return authorization header
	 */
	static String findAuthHeader(URL url, Map<String, Supplier<String>> availableAuthHeader) {
		if (url == null) {
			return null;
		}

		String urlString = url.toString();
		// first iteration: registered url is a prefix of the request url, up to a path boundary
		for (Map.Entry<String, Supplier<String>> entry : availableAuthHeader.entrySet()) {
			String key = entry.getKey();
			Supplier<String> value = entry.getValue();
			// A supplier that returns null does not end the search; the next matching entry is
			// tried.
			if (LFSTools.hasUrlPrefix(urlString, key)) {
				String tokenString = value.get();
				if (tokenString != null) {
					return tokenString;
				}
			}
		}

		// second iteration: same protocol, host and port and a file prefix up to a path boundary
		URL requestBaseUrl = getBaseUrl(urlString);
		String requestUrlPath = url.getFile();
		for (Map.Entry<String, Supplier<String>> entry : availableAuthHeader.entrySet()) {
			String lfsServerUrl = entry.getKey();
			Supplier<String> stringSupplier = entry.getValue();
			if (LFSTools.hasUrlPrefix(requestUrlPath, getFile(lfsServerUrl))
					&& Objects.equals(requestBaseUrl, getBaseUrl(lfsServerUrl))) {
				String tokenString = stringSupplier.get();
				if (tokenString != null) {
					return tokenString;
				}
			}
		}
		return null;
	}

	/**
	 * Extracts the file parameter from the url, e.g. https://host.example/my/repo.git -> /my/repo.git
	 *
	 * @param lfsServerUrl
	 *            User provided server url
	 * @return the file part or the full url if the url is malformed
	 */
	static String getFile(String lfsServerUrl) {
		try {
			return new URL(lfsServerUrl).getFile();
		} catch (MalformedURLException e) {
			return lfsServerUrl;
		}
	}

	/**
	 * Extracts the protocol, host and port from the request, e.g.
	 * https://host.example/my/repo.git -> https://host.example
	 *
	 * @param url
	 *            the request URL
	 * @return the extracted part or {@code null} if the url is malformed
	 */
	static URL getBaseUrl(String url) {
		try {
			URL parsedUrl = new URL(url);
			return new URL(parsedUrl.getProtocol(), parsedUrl.getHost(), parsedUrl.getPort(), "");
		} catch (MalformedURLException mue) {
			return null;
		}
	}
}
