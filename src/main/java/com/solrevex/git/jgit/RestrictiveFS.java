/*
 * Stands in for the platform's JGit file system: every file query, attribute, timestamp, symlink
 * and lock call goes to a detected real FS, while hooks, external processes, git executable
 * discovery, the user home and the system config are stubbed out. The shared DETECTED instance is
 * the one handed to clone and open, so repositories made through it run no hooks and start no
 * processes. Stubbed process and hook calls report exit code zero, so callers carry on as if they
 * had succeeded.
 */
package com.solrevex.git.jgit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;

import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.WorkingTreeIterator;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.ProcessResult;
import org.eclipse.jgit.util.TemporaryBuffer;

/**
 * Restrictive file system, only supports basic operations
 */
class RestrictiveFS extends FS {


    /**
     * Holds the platform's own FS, to which each forwarding method below passes its arguments
     * unchanged.
     */
    private static final FS REAL_FS = FS.detect(false);

    /**
     * Reported as the exit status of every stubbed process and hook, so JGit treats them as
     * successful.
     */
    private static final int SUCCESS_RETURN_CODE = 0;

    /**
     * Shared instance; newInstance returns a fresh RestrictiveFS rather than this one.
     */
    public static final FS DETECTED = new RestrictiveFS();

    public FS newInstance() {
        return new RestrictiveFS();
    }


    /**
     * Reports no git executable, so no outside git binary is located through this FS.
     */
    protected File discoverGitExe() {
        return null;
    }

    /**
     * No home directory is reported, and setUserHome below ignores its argument, so the value
     * stays null.
     */
    public File userHome() {
        return null;
    }

    public FS setUserHome(File path) {
        // cannot set user-home in this case
        return this;
    }

    protected File userHomeImpl() {
        return null;
    }

    /**
     * No system-wide git config file is reported, and setGitSystemConfig below ignores its
     * argument.
     */
    protected File discoverGitSystemConfig() {
        return null;
    }

    public File getGitSystemConfig() {
        return null;
    }

    public FS setGitSystemConfig(File configFile) {
        // cannot set gitSystemConfig in this case
        return this;
    }

    @Override
    public ProcessBuilder runInShell(String cmd, String[] args) {
        // Ignores cmd and args and builds an argument-less echo on the real FS; the builder is
        // only returned, not started here.
        return REAL_FS.runInShell("echo", new String[0]);
    }


    /**
     * Hooks are never looked up or run: the result is always NOT_SUPPORTED with exit code zero.
     */
    protected ProcessResult internalRunHookIfPresent(Repository repository, String hookName, String[] args, OutputStream outRedirect, OutputStream errRedirect, String stdinArgs) throws JGitInternalException {
        return new ProcessResult(SUCCESS_RETURN_CODE, ProcessResult.Status.NOT_SUPPORTED);
    }

    public ProcessResult runHookIfPresent(Repository repository, String hookName, String[] args) {
        return new ProcessResult(SUCCESS_RETURN_CODE, ProcessResult.Status.NOT_SUPPORTED);
    }

    /**
     * No hook file is ever found, whatever hookName is.
     */
    public File findHook(Repository repository, String hookName) {
        return null;
    }

    /**
     * The process is not started; zero is returned at once and nothing is written to the
     * redirects.
     */
    public int runProcess(ProcessBuilder processBuilder, OutputStream outRedirect, OutputStream errRedirect, String stdinArgs) {
        return SUCCESS_RETURN_CODE;
    }

    public int runProcess(ProcessBuilder processBuilder, OutputStream outRedirect, OutputStream errRedirect, InputStream inRedirect) {
        return SUCCESS_RETURN_CODE;
    }

    @SuppressWarnings("resource")
    public FS.ExecutionResult execute(ProcessBuilder pb, InputStream in) throws IOException {
        // pb is never run: every byte of in is copied into a file-backed buffer that serves as
        // stdout, so input "abc" yields stdout "abc", stderr empty and exit code zero.
        TemporaryBuffer buffer = new TemporaryBuffer.LocalFile(null);
        // A heap buffer with a zero limit stands for stderr, which stays empty.
        TemporaryBuffer errorBuffer = new TemporaryBuffer.Heap(0);
        int nextByte;
        // Reads until end of stream, so execute blocks until in is exhausted.
        while ((nextByte = in.read()) != -1) {
            buffer.write(nextByte);
        }
        return new FS.ExecutionResult(buffer, errorBuffer, SUCCESS_RETURN_CODE);
    }

    /**
     * Capability queries come from the real FS, so executable bits, case sensitivity and symlink
     * support match the host.
     */
    @Override
    public boolean supportsExecute() {
        return REAL_FS.supportsExecute();
    }

    @Override
    public boolean isCaseSensitive() {
        return REAL_FS.isCaseSensitive();
    }


    @Override
    public boolean canExecute(File f) {
        return REAL_FS.canExecute(f);
    }

    @Override
    public boolean setExecute(File f, boolean canExec) {
        return REAL_FS.setExecute(f, canExec);
    }


    @Override
    public boolean retryFailedLockFileCommit() {
        return REAL_FS.retryFailedLockFileCommit();
    }


    @Override
    public boolean supportsAtomicCreateNewFile() {
        return REAL_FS.supportsAtomicCreateNewFile();
    }


    @Override
    public boolean supportsSymlinks() {
        return REAL_FS.supportsSymlinks();
    }

    /**
     * Timestamps, lengths, deletion and attributes are forwarded unchanged.
     */
    @Override
    public Instant lastModifiedInstant(Path p) {
        return REAL_FS.lastModifiedInstant(p);
    }

    @Override
    public Instant lastModifiedInstant(File f) {
        return REAL_FS.lastModifiedInstant(f);
    }

    @Override
    public void setLastModified(Path p, Instant time) throws IOException {
        REAL_FS.setLastModified(p, time);
    }

    @Override
    public long length(File path) throws IOException {
        return REAL_FS.length(path);
    }

    @Override
    public void delete(File f) throws IOException {
        REAL_FS.delete(f);
    }

    @Override
    public File resolve(File dir, String name) {
        return REAL_FS.resolve(dir, name);
    }

    @Override
    public BasicFileAttributes fileAttributes(File file) throws IOException {
        return REAL_FS.fileAttributes(file);
    }

    @Override
    public String readSymLink(File path) throws IOException {
        return REAL_FS.readSymLink(path);
    }

    @Override
    public boolean isSymLink(File path) throws IOException {
        return REAL_FS.isSymLink(path);
    }

    @Override
    public boolean exists(File path) {
        return REAL_FS.exists(path);
    }

    @Override
    public boolean isDirectory(File path) {
        return REAL_FS.isDirectory(path);
    }

    @Override
    public boolean isFile(File path) {
        return REAL_FS.isFile(path);
    }

    @Override
    public boolean isHidden(File path) throws IOException {
        return REAL_FS.isHidden(path);
    }

    @Override
    public void setHidden(File path, boolean hidden) throws IOException {
        REAL_FS.setHidden(path, hidden);
    }

    @Override
    public void createSymLink(File path, String target) throws IOException {
        REAL_FS.createSymLink(path, target);
    }

    @Override
    public LockToken createNewFileAtomic(File path) throws IOException {
        return REAL_FS.createNewFileAtomic(path);
    }


    @Override
    public String relativize(String base, String other) {
        return REAL_FS.relativize(base, other);
    }


    /**
     * Directory listing for working-tree iteration is forwarded, so tree walks see the real files.
     */
    @Override
    public WorkingTreeIterator.Entry[] list(File directory, FileTreeIterator.FileModeStrategy fileModeStrategy) {
        return REAL_FS.list(directory, fileModeStrategy);
    }


    @Override
    public Attributes getAttributes(File path) {
        return REAL_FS.getAttributes(path);
    }

    @Override
    public File normalize(File file) {
        return REAL_FS.normalize(file);
    }

    @Override
    public String normalize(String name) {
        return REAL_FS.normalize(name);
    }


    /**
     * Same stub as internalRunHookIfPresent, for callers that pass redirects and stdin.
     */
    public ProcessResult runHookIfPresent(Repository repository, String hookName, String[] args, OutputStream outRedirect, OutputStream errRedirect, String stdinArgs) throws JGitInternalException {
        return new ProcessResult(SUCCESS_RETURN_CODE, ProcessResult.Status.NOT_SUPPORTED);
    }


}
