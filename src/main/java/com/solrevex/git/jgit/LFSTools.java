package com.solrevex.git.jgit;

import org.eclipse.jgit.lfs.Protocol;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.StringUtils;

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
     * Returns the active lfs url for the given repository: the configured {@code lfs.url}, else
     * the one git-lfs derives from the origin URL, e.g. "https://host/repo.git/info/lfs".
     * @param repository the repository
     * @return the lfs url, or {@code null} if the repository has neither an lfs url nor an origin
     */
    static String getLfsUrl(final Repository repository) {
        // Read from the config alone, so LfsHttpTransportAuth can match a request URL against it
        // without opening a connection.
        String lfsUrl = repository.getConfig().getString("lfs", null, "url");
        String originUrl = repository.getConfig().getString("remote", "origin", "url");
        if (lfsUrl == null && originUrl != null) {
            lfsUrl = StringUtils.nameWithDotGit(originUrl) + Protocol.INFO_LFS_ENDPOINT;
        }
        return lfsUrl;
    }

    /**
     * Checks whether {@code url} starts with {@code prefix} at a path boundary, so
     * "https://host/repo" covers "https://host/repo/info/lfs" but not "https://host/repo2" or
     * "https://host.other". Works on paths alone as well.
     */
    static boolean hasUrlPrefix(String url, String prefix) {
        return url.startsWith(prefix) && (url.length() == prefix.length() || prefix.endsWith("/")
                || url.charAt(prefix.length()) == '/');
    }

}
