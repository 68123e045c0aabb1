/*
 * Installs a replacement JGit system reader in which configuration and the environment come out
 * empty, while clock, locale, time zone, platform, host and path checks still come from the reader
 * that was active before. The three configuration getters hand out shared, static, in-memory
 * configs that are never read from or written to disk. Each open method builds a fresh file-based
 * config that never loads. Environment variables and the XDG directory read as absent, and the
 * default charset is fixed to UTF-8.
 */
package com.solrevex.git.jgit;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.eclipse.jgit.util.time.MonotonicClock;

/**
 * {@link SystemReader} that hides the system, user and JGit configuration files as well as the environment variables
 * from JGit. Everything else is delegated to the previously installed reader.
 *
 * @see SystemReader#setInstance(SystemReader)
 */
class RestrictiveSystemReader extends SystemReader {

    /**
     * Set up {@link RestrictiveSystemReader} as the default instance.
     */
    public static void install() {
        // Calling this static method first initializes the class, which fills DEFAULT before the
        // new reader replaces it. A second call installs another instance, but DEFAULT still holds
        // the reader captured the first time.
        SystemReader.setInstance(new RestrictiveSystemReader());
    }

    /**
     * Captured once during class initialization, so it keeps the earlier reader rather than this
     * class's own instance. Delegating to getInstance() at call time would loop back into this
     * class after install.
     */
    private static final SystemReader DEFAULT = getInstance();

    /**
     * One instance is shared by every caller of getSystemConfig. With load and save doing nothing,
     * any values set in memory stay visible to all callers, but they are never persisted.
     */
    private static final StoredConfig SYSTEM_CONFIG = new StoredConfig() {
        @Override
        public void load() throws IOException, ConfigInvalidException {
            // Intentionally nothing
        }

        @Override
        public void save() throws IOException {
            // Intentionally nothing
        }
    };

    /**
     * Shared user config that behaves the same way: it starts empty and holds only in-memory
     * changes.
     */
    private static final StoredConfig USER_CONFIG = new StoredConfig() {
        @Override
        public void load() throws IOException, ConfigInvalidException {
            // Intentionally nothing
        }

        @Override
        public void save() throws IOException {
            // Intentionally nothing
        }
    };

    /**
     * Shared JGit config with the same empty, in-memory-only behaviour.
     */
    private static final StoredConfig JGIT_CONFIG = new StoredConfig() {
        @Override
        public void load() throws IOException, ConfigInvalidException {
            // Intentionally nothing
        }

        @Override
        public void save() throws IOException {
            // Intentionally nothing
        }
    };

    @Override
    public StoredConfig getUserConfig() throws IOException, ConfigInvalidException {
        return USER_CONFIG;
    }

    @Override
    public StoredConfig getSystemConfig() throws IOException, ConfigInvalidException {
        return SYSTEM_CONFIG;
    }

    @Override
    public StoredConfig getJGitConfig() {
        return JGIT_CONFIG;
    }

    @Override
    public FileBasedConfig openUserConfig(Config parent, FS fs) {
        // The file argument is null and load is a no-op, so no file is read. Reporting the config
        // as never outdated keeps it empty, holding only the parent's values and whatever is set
        // in memory.
        return new FileBasedConfig(parent, null, fs) {
            @Override
            public void load() {
                // nothing
            }

            @Override
            public boolean isOutdated() {
                return false;
            }
        };
    }

    @Override
    public FileBasedConfig openSystemConfig(Config parent, FS fs) {
        return new FileBasedConfig(parent, null, fs) {
            @Override
            public void load() {
                // nothing
            }

            @Override
            public boolean isOutdated() {
                return false;
            }
        };
    }

    @Override
    public FileBasedConfig openJGitConfig(Config parent, FS fs) {
        return new FileBasedConfig(parent, null, fs) {
            @Override
            public void load() {
                // nothing
            }

            @Override
            public boolean isOutdated() {
                return false;
            }
        };
    }

    @Override
    public String getenv(String variable) {
        // Every variable reads as unset, whatever the name.
        return null;
    }

    @Override
    public MonotonicClock getClock() {
        // The clock and every forwarding method below use the reader captured in DEFAULT.
        return DEFAULT.getClock();
    }

    @Override
    public TimeZone getTimeZone() {
        return DEFAULT.getTimeZone();
    }

    @Override
    public Locale getLocale() {
        return DEFAULT.getLocale();
    }

    @Override
    public SimpleDateFormat getSimpleDateFormat(String pattern) {
        return DEFAULT.getSimpleDateFormat(pattern);
    }

    @Override
    public SimpleDateFormat getSimpleDateFormat(String pattern, Locale locale) {
        return DEFAULT.getSimpleDateFormat(pattern, locale);
    }

    @Override
    public DateFormat getDateTimeInstance(int dateStyle, int timeStyle) {
        return DEFAULT.getDateTimeInstance(dateStyle, timeStyle);
    }

    @Override
    public boolean isWindows() {
        return DEFAULT.isWindows();
    }

    @Override
    public boolean isMacOS() {
        return DEFAULT.isMacOS();
    }

    @Override
    public void checkPath(String path) throws CorruptObjectException {
        DEFAULT.checkPath(path);
    }

    @Override
    public void checkPath(byte[] path) throws CorruptObjectException {
        DEFAULT.checkPath(path);
    }

    @Override
    public String getHostname() {
        return DEFAULT.getHostname();
    }

    @Override
    public String getProperty(String key) {
        return DEFAULT.getProperty(key);
    }

    @Override
    public long getCurrentTime() {
        return DEFAULT.getCurrentTime();
    }

    @Override
    public int getTimezone(long when) {
        return DEFAULT.getTimezone(when);
    }

    @Override
    public Path getXdgConfigDirectory(final FS fileSystem) {
        // Returning null reports that no XDG configuration directory exists.
        return null;
    }

    @Override
    public Charset getDefaultCharset() {
        // UTF-8 is returned regardless of the platform default, so it is the same on every
        // machine.
        return StandardCharsets.UTF_8;
    }

}
