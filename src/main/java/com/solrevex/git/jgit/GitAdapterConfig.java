package com.solrevex.git.jgit;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * This class hosts all central configuration options of the Git adapter as static fields. The fields represent globally available static configurations and behavior of the adapter.
 */
public final class GitAdapterConfig {

	/** set of hidden folder prefixes */
	private static final Set<String> HIDDEN_FOLDERS_PREFIXES = new HashSet<>();

	/**
	 * This is an utility class, avoid being instantiated
	 */
	private GitAdapterConfig() {
		// The constructor throws, so even reflective instantiation fails.
		throw new IllegalStateException("Static utility class");
	}

	/**
	 * Returns the {@link Collection} of hidden path prefixes. Cannot be {@code null}. Might also be empty.
	 *
	 * @return {@link Collection} of hidden path prefixes. Cannot be {@code null}.
	 */
	public static Collection<String> getHiddenFolderPrefixes() {
		// This returns the live backing set, not a copy. Later add or remove calls are visible
		// through earlier results, and callers can modify the set directly.
		return HIDDEN_FOLDERS_PREFIXES;
	}

	/**
	 * Returns {@code true} if and only if {@link #getHiddenFolderPrefixes()} has at least one element (not empty); {@code false} otherwise.
	 *
	 * @return {@code true} if and only if {@link #getHiddenFolderPrefixes()} has at least one element (not empty); {@code false} otherwise
	 */
	public static boolean hasHiddenFolders() {
		return !HIDDEN_FOLDERS_PREFIXES.isEmpty();
	}

	/**
	 * Adds the path prefix to the list of hidden folders. Folders are identified by their prefixes, starting from the repository root folder.
	 *
	 * @param prefix
	 * 		the prefix to add to the list of hidden folders
	 */
	public static void addHiddenFolder(final String prefix) {
		Objects.requireNonNull(prefix, "prefix must not be null!");
		// Because this is a set, adding a prefix that is already present changes nothing. A null
		// prefix throws NullPointerException.
		HIDDEN_FOLDERS_PREFIXES.add(prefix);
	}

	/**
	 * Removes a path prefix from the list of hidden folder prefixes. Folders are identified by their prefixes, starting from the repository root folder.
	 *
	 * @param prefix
	 * 		the path prefix to remove from the list of hidden folders
	 */
	public static void removeHiddenFolder(final String prefix) {
		Objects.requireNonNull(prefix, "prefix must not be null!");
		HIDDEN_FOLDERS_PREFIXES.remove(prefix);
	}
}
