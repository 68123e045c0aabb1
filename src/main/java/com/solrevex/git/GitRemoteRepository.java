package com.solrevex.git;

/**
 * Information about a remote repository.
 */
public interface GitRemoteRepository {
}
