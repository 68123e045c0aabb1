package com.solrevex.git.jgit;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.jgit.lfs.internal.LfsConnectionFactory;
import org.eclipse.jgit.lib.Repository;

final class LFSTools {

    private LFSTools() {
        // Throws, so even reflective instantiation fails.
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * Check whether the given {@link Repository} is configured as light repository or not
     *
     * @param repository
     *         the repository under fire
     *
     * @return {@code true} if the repository is configured to be a light repository.
     */
    static boolean isLightRepository(Repository repository) {
        // A missing section or key reads as false, so repositories without this entry open as
        // regular ones.
        return repository
                .getConfig()
                .getBoolean("filter", "lfs",
                        "isLightRepository", false);
    }

    /**
     * Check whether the given {@link Repository} is configured to use LFS or not
     *
     * @param repository
     *         the repository under fire
     *
     * @return {@code true} if LFS is enabled for the repository.
     */
    static boolean isLfsEnabled(Repository repository) {
        return repository
                .getConfig()
                .getBoolean("filter", "lfs",
                        "useLFS", false);
    }


    /**
     * Returns the active lfs url for the given repository
     * @param repository the repository
     * @return the lfs url
     * @throws IOException if something goes wrong during transport
     */
    static String getLfsUrl(final Repository repository) throws IOException {
        // Uses the same "download" lookup as LfsHttpTransportAuth, so both agree on the LFS URL
        // prefix.
        return LfsConnectionFactory.getLfsUrl(repository, "download", new HashMap<>());
    }

}
