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
 * Connection factory that wraps the default JGit factory and adds the registered authentication header to
 * connections whose URL matches a registered LFS URL.
 */
enum HttpTransportAuth implements HttpConnectionFactory {
	INSTANCE;

	/**
	 * The instance initializer runs once, when INSTANCE is first used. It keeps the JGit factory
	 * installed at that moment and puts this enum in its place, so every later JGit HTTP
	 * connection goes through create.
	 */
	private final HttpConnectionFactory wrappedFactory;
	{
		wrappedFactory = HttpTransport.getConnectionFactory();
		HttpTransport.setConnectionFactory(this);
	}

	private final Map<String, Supplier<String>> urlAuth = new HashMap<>();

	public synchronized void registerAuth(String repositoryUrl, Supplier<String> authentication) {
		// A null URL or null supplier is ignored. Registering the same URL again replaces the
		// earlier supplier.
		if (repositoryUrl != null && authentication != null) {
			urlAuth.put(repositoryUrl, authentication);
		}
	}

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
	 * First pass matches the full URL string by prefix. Only if that yields no token does a second
	 * pass compare protocol, host and port separately from the path, so user info in the request
	 * URL does not block a match. Suppliers returning null are skipped. If several keys match,
	 * HashMap order decides which one wins. A prefix matches only up to a path boundary.
	 */
	static String findAuthHeader(URL url, Map<String, Supplier<String>> availableAuthHeader) {
		String tokenString = null;
		if (url == null) {
			return null;
		}
		String urlString = url.toString();
		// Test if the whole URL can be mapped. If LFS fetches from the default LFS endpoint, the URL will have been changed to add a request endpoint part
		for (Map.Entry<String, Supplier<String>> entry : availableAuthHeader.entrySet()) {
			String key = entry.getKey();
			Supplier<String> value = entry.getValue();

			if (LFSTools.hasUrlPrefix(urlString, key)) {
				// URL starts with key, use the supplied authentication, if it is not null
				tokenString = value.get();
				if (tokenString != null) {
					break;
				}
			}
		}
		if (tokenString != null) {
			return tokenString;
		}
		URL requestBaseUrl = getBaseUrl(urlString);
		String requestUrlPath = url.getFile();
		for (Map.Entry<String, Supplier<String>> entry : availableAuthHeader.entrySet()) {
			// for each known URL, check if path and host match
			String lfsServerUrl = entry.getKey();
			Supplier<String> stringSupplier = entry.getValue();
			// For a key that cannot be parsed, getFile falls back to the raw string and getBaseUrl
			// returns null. Such a key never equals a parsed request base, so it never matches
			// here.
			if (LFSTools.hasUrlPrefix(requestUrlPath, getFile(lfsServerUrl))) {
				if (Objects.equals(requestBaseUrl, getBaseUrl(lfsServerUrl))) {
					tokenString = stringSupplier.get();
					// if a token is supplied, leave the loop
					if (tokenString != null) {
						break;
					}
				}
			}
		}
		return tokenString;
	}

	static String getFile(String lfsServerUrl) {
		try {
			return new URL(lfsServerUrl).getFile();
		} catch (MalformedURLException e) {
			return lfsServerUrl;
		}
	}

	static URL getBaseUrl(String url) {
		try {
			URL parsedUrl = new URL(url);
			// constructing the base URL by hand from protocol, host and port only
			return new URL(parsedUrl.getProtocol(), parsedUrl.getHost(), parsedUrl.getPort(), "");
		} catch (MalformedURLException mue) {
			return null;
		}
	}
}
