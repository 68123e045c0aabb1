package com.solrevex.tools;

import java.util.logging.Logger;

/**
 * Gives access to the logger that the components of this library log to.
 */
public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	private LogService() {
		throw new IllegalStateException("Static utility class");
	}

	/**
	 * Gets the root logger of this library.
	 *
	 * @return the logger
	 */
	public static Logger getRoot() {
		return ROOT;
	}
}
