/*
 * Tests the local working-tree operations of GitAdapter against a real repository that JGit
 * creates in a fresh temporary folder for each test. Each test starts from an empty repository on
 * branch master, opened with a fixed author name and email and closed again after the test. The
 * helpers write and read files as UTF-8 and commit path/content pairs. RemoteRepositoryTest reuses
 * write. The assertions pin down return values and edge cases: null for an empty commit or a
 * missing file, and exceptions for a blank message, an unknown revision, a dirty tree or a path
 * outside the repository.
 */
package com.solrevex.git.jgit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.git.FileChange;
import com.solrevex.git.FileChanges;
import com.solrevex.git.FileRevision;
import com.solrevex.git.GitChangeType;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitContent;
import com.solrevex.git.GitDiffEntry;
import com.solrevex.git.GitRepository;
import com.solrevex.git.GitStatus;
import com.solrevex.git.TempFile;
import com.solrevex.git.exceptions.GitDetachedException;
import com.solrevex.git.exceptions.GitNoMessageException;
import com.solrevex.git.exceptions.GitRefNotFoundException;
import com.solrevex.git.exceptions.GitRepositoryNotFoundException;
import com.solrevex.git.exceptions.GitWrongRepositoryStateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local jobs, each run through {@link GitAdapter} on a repository made in a temporary folder.
 */
class LocalRepositoryTest {

	@TempDir
	Path dir;

	/**
	 * Opened again before each test and closed after it, so no state carries over between tests.
	 */
	private GitRepository repo;

	@BeforeEach
	void openRepository() throws Exception {
		// The folder must already be a Git repository before GitAdapter.open, since open on a
		// plain folder throws GitRepositoryNotFoundException.
		Git.init().setDirectory(dir.toFile()).setInitialBranch("master").call().close();
		// The name and email set here are expected back as the author and committer of every
		// commit the tests make.
		repo = GitAdapter.open(dir).setName("Ann").setEmail("ann@example.com").now();
	}

	@AfterEach
	void closeRepository() {
		repo.close();
	}

	/**
	 * Creates any missing parent folders first, so nested paths such as dir/sub/y.txt work on an
	 * empty tree.
	 */
	static void write(Path root, String path, String content) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Closes the given stream itself, so callers can pass a freshly opened stream inline.
	 */
	static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Expects an even count of arguments, each path followed by its content. With none, it commits
	 * whatever addAll stages, which is null on a clean index.
	 */
	private GitCommit commit(String message, String... pathsAndContents) throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			write(dir, pathsAndContents[i], pathsAndContents[i + 1]);
		}
		return repo.addAll().commit(message);
	}

	/**
	 * Builds relative paths, which is the form the status and change lists are compared against.
	 */
	private static List<Path> paths(String... paths) {
		return Arrays.stream(paths).map(Paths::get).collect(Collectors.toList());
	}

	@Test
	void commitIsFoundInLogWithMessageAndAuthor() throws Exception {
		write(dir, "a.txt", "hello");
		GitCommit commit = repo.add(Paths.get("a.txt")).commit("  first commit ");

		// The newest commit comes first in the log. The assertion on the message expects the
		// surrounding spaces passed to commit to be trimmed.
		GitCommit logged = repo.log().findFirst().orElseThrow();
		assertEquals(commit.getCommitHash(), logged.getCommitHash());
		assertEquals("first commit", logged.getCommitMessage());
		assertEquals("Ann", logged.getAuthor().getName());
		assertEquals("ann@example.com", logged.getCommitter().getEmail());
	}

	@Test
	void openFailsOnAFolderThatIsNoRepository(@TempDir Path empty) {
		assertThrows(GitRepositoryNotFoundException.class, () -> GitAdapter.open(empty).now());
	}

	@Test
	void commitRefusesBlankMessageAndSkipsCleanIndex() throws Exception {
		// Nothing has been written yet, so addAll stages nothing and commit returns null instead
		// of creating an empty commit.
		assertNull(commit("nothing staged"));
		write(dir, "a.txt", "a");
		repo.add(Paths.get("a.txt"));
		assertThrows(GitNoMessageException.class, () -> repo.commit(" \n"));
	}

	@Test
	void stagingCommandsChangeIndexAndWorkingTree() throws Exception {
		commit("base", "keep.txt", "k", "gone.txt", "g", "untrack.txt", "u");

		// deleteFiles removes gone.txt from disk and index. remove only untracks untrack.txt,
		// which then shows as untracked yet counts as removed in the index.
		repo.deleteFiles(paths("gone.txt")).remove(paths("untrack.txt"));
		assertFalse(Files.exists(dir.resolve("gone.txt")));
		assertTrue(Files.exists(dir.resolve("untrack.txt")));
		assertEquals(paths("untrack.txt"), repo.status().getUntracked());
		FileChanges staged = repo.getChangedFilesForIndex();
		assertEquals(Set.copyOf(paths("gone.txt", "untrack.txt")), Set.copyOf(staged.getRemoved()));

		// resetAll unstages both removals but does not restore gone.txt, which therefore shows as
		// missing.
		repo.resetAll();
		assertTrue(repo.status().isIndexClean());
		assertEquals(paths("gone.txt"), repo.status().getMissing());

		write(dir, "new.txt", "n");
		repo.add(paths("new.txt")).reset(paths("new.txt"));
		assertEquals(paths("new.txt"), repo.status().getUntracked());

		write(dir, "keep.txt", "changed");
		assertEquals(paths("keep.txt"), repo.status().getModified());
		repo.addAll();
		GitStatus status = repo.status();
		// After addAll every working change is staged, so no missing, modified or untracked
		// entries remain while the index is no longer clean.
		assertTrue(status.getMissing().isEmpty() && status.getModified().isEmpty() && status.getUntracked().isEmpty());
		assertFalse(status.isIndexClean());
	}

	@Test
	void changedFilesOfRevisionsAndIndex() throws Exception {
		// Before the first commit there is no branch head, and asking for the index changes throws
		// GitDetachedException.
		assertThrows(GitDetachedException.class, () -> repo.getChangedFilesForIndex());
		String first = commit("first", "a.txt", "alpha content that is long enough", "b.txt", "b", "c.txt", "c")
				.getCommitHash();
		// a.txt is moved with its content unchanged, so the diff of second can pair its deletion
		// and addition as one rename.
		Files.move(dir.resolve("a.txt"), dir.resolve("renamed.txt"));
		Files.delete(dir.resolve("b.txt"));
		String second = commit("second", "c.txt", "changed", "d.txt", "d").getCommitHash();

		FileChanges changes = repo.getChangedFiles(second);
		assertEquals(changes, repo.getChangedFiles(first, second));
		assertEquals(paths("d.txt"), changes.getAdded());
		assertEquals(paths("b.txt"), changes.getRemoved());
		assertEquals(paths("c.txt"), changes.getModified());
		assertEquals(Paths.get("a.txt"), changes.getRenamed().get(0).getOldPath());
		assertEquals(Paths.get("renamed.txt"), changes.getRenamed().get(0).getNewPath());
		// A null older revision compares first against nothing, so all three of its files count as
		// added.
		assertEquals(paths("a.txt", "b.txt", "c.txt"), repo.getChangedFiles(null, first).getAdded());
		assertTrue(repo.getChangedFiles(second, second).isClean());

		write(dir, "c.txt", "staged");
		repo.add(paths("c.txt"));
		assertEquals(paths("c.txt"), repo.getChangedFilesForIndex().getModified());
	}

	@Test
	void logOfPathAndFollowAcrossRename() throws Exception {
		commit("add a", "a.txt", "some content that survives the rename");
		commit("add other", "other.txt", "o");
		Files.move(dir.resolve("a.txt"), dir.resolve("b.txt"));
		// A commit with no pairs stages the move through addAll alone, including the deletion of
		// a.txt.
		commit("rename");
		commit("edit", "b.txt", "some content that survives the rename, edited");

		assertEquals(4, repo.log().count());
		// The repository root as an absolute path matches every commit, like the plain log.
		assertEquals(4, repo.log(dir).count());
		// A path log without following stops at the rename, so the two older commits that touched
		// a.txt are absent.
		assertEquals(List.of("edit", "rename"),
				repo.log(Paths.get("b.txt")).map(GitCommit::getCommitMessage).collect(Collectors.toList()));

		// followFile goes past the rename. The oldest revision reports the old path a.txt with
		// change ADD.
		List<FileRevision> revisions = repo.followFile(Paths.get("b.txt")).collect(Collectors.toList());
		assertEquals(List.of("edit", "rename", "add a"),
				revisions.stream().map(r -> r.getCommit().getCommitMessage()).collect(Collectors.toList()));
		assertEquals(List.of(FileChange.MODIFY, FileChange.RENAME, FileChange.ADD),
				revisions.stream().map(FileRevision::getChange).collect(Collectors.toList()));
		assertEquals(paths("b.txt", "b.txt", "a.txt"),
				revisions.stream().map(FileRevision::getPath).collect(Collectors.toList()));
	}

	@Test
	void diffEntriesAndText() throws Exception {
		String first = commit("first", "a.txt", "one\n", "b.txt", "b\n").getCommitHash();
		Files.delete(dir.resolve("b.txt"));
		String second = commit("second", "a.txt", "two\n").getCommitHash();

		List<GitDiffEntry> diff = repo.diff(first, second);
		assertEquals(List.of(GitChangeType.MODIFY, GitChangeType.DELETE),
				diff.stream().map(GitDiffEntry::getChangeType).collect(Collectors.toList()));
		assertEquals(Paths.get("a.txt"), diff.get(0).getNewPath());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// calculateDiffString writes the textual diff into the given stream, and here it is read
		// back as UTF-8.
		repo.calculateDiffString(out, Paths.get("a.txt"), first, second);
		String text = out.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("-one") && text.contains("+two"), text);
		// The diff is limited to a.txt, so the deletion of b.txt in the same commit does not
		// appear.
		assertFalse(text.contains("b.txt"), text);

		assertThrows(GitRefNotFoundException.class, () -> repo.diff(first, "no-such-revision"));
		// An unknown older revision fails with GitRefNotFoundException even when the path is null.
		assertThrows(GitRefNotFoundException.class,
				() -> repo.calculateDiffString(out, null, "no-such-revision", second));
	}

	@Test
	void fileAndFolderAtRevision() throws Exception {
		String first = commit("first", "a.txt", "old", "dir/x.txt", "x", "dir/sub/y.txt", "y", "z.txt", "z")
				.getCommitHash();
		commit("second", "a.txt", "new");

		try (TempFile file = repo.getFile(Paths.get("a.txt"), first)) {
			assertTrue(file.isFile());
			assertEquals("old", read(file.openInputStream()));
		}
		// An absolute path inside the repository and a symbolic revision both resolve. A folder
		// yields nested TempFile maps keyed by entry name.
		try (TempFile folder = repo.getFile(dir.resolve("dir"), "HEAD")) {
			assertTrue(folder.isFolder());
			assertEquals(Set.of("x.txt", "sub"), folder.getFiles().keySet());
			assertEquals("y", read(folder.getFiles().get("sub").getFiles().get("y.txt").openInputStream()));
		}
		// A path absent at that revision gives a TempFile whose exists is false rather than an
		// exception.
		assertFalse(repo.getFile(Paths.get("missing.txt"), first).exists());
		try (TempFile root = repo.getFile(dir, first)) {
			assertEquals(Set.of("a.txt", "dir", "z.txt"), root.getFiles().keySet());
		}
	}

	@Test
	void contentsFollowTheDocumentedFlags() throws Exception {
		commit("first", "a.txt", "abc", ".hidden", "h", "dir/x.txt", "x", "secret/s.txt", "s");
		// The hidden-folder list is static configuration shared beyond this test, so the finally
		// block removes secret again.
		GitAdapterConfig.addHiddenFolder("secret");
		try {
			// With the first two flags set, the root lists a.txt and dir only. .hidden and the
			// hidden folder secret are left out, and size and commit stay null.
			List<GitContent> top = repo.getContents("HEAD", dir, true, true, false, false, false);
			assertEquals(Set.of("a.txt", "dir"), names(top));
			assertNull(top.get(0).getSize());
			assertNull(top.get(0).getCommit());

			assertEquals(Set.of("dir"), names(repo.getContents("HEAD", dir, true, false, false, false, false)));
			// With the first flag clear and the third set, the folder entry dir is dropped and its
			// file x.txt appears next to a.txt.
			assertEquals(Set.of("a.txt", "x.txt"), names(repo.getContents("HEAD", dir, false, true, true, false, false)));

			GitContent file = repo.getContents("HEAD", Paths.get("dir"), true, true, false, true, true).get(0);
			assertEquals("dir/x.txt", file.getPath());
			// x.txt holds the single byte "x", so its size is 1. The last commit that touched it
			// is first.
			assertEquals(1L, file.getSize());
			assertEquals("first", file.getCommit().getCommitMessage());
		} finally {
			GitAdapterConfig.removeHiddenFolder("secret");
		}
	}

	private static Set<String> names(List<GitContent> contents) {
		return contents.stream().map(GitContent::getName).collect(Collectors.toSet());
	}

	@Test
	void branchesAndCheckout() throws Exception {
		commit("first", "a.txt", "a");
		// The branch feature is created at the current commit through the JGit repository held in
		// the field repo of AbstractJGitRepository.
		Git.wrap(((AbstractJGitRepository) repo).repo).branchCreate().setName("feature").call();

		assertEquals("refs/heads/master", repo.branchName());
		repo.checkout("feature");
		assertEquals("refs/heads/feature", repo.branchName());
		assertEquals("feature", repo.shortBranchName());
		// Branches come back as full ref names in alphabetical order.
		assertEquals(List.of("refs/heads/feature", "refs/heads/master"), repo.getBranches());
	}

	@Test
	void undoCommands() throws Exception {
		String first = commit("first", "a.txt", "a", "b.txt", "b").getCommitHash();
		commit("second", "a.txt", "a2");

		write(dir, "a.txt", "dirty");
		write(dir, "b.txt", "dirty");
		write(dir, "junk/untracked.txt", "u");
		// revertTo refuses to run while tracked files are modified.
		assertThrows(GitWrongRepositoryStateException.class, () -> repo.revertTo(first));

		// Restoring a.txt brings back a2, the content of the latest commit, not that of first.
		repo.checkout(paths("a.txt"));
		assertEquals("a2", Files.readString(dir.resolve("a.txt")));
		repo.checkoutAll();
		assertEquals("b", Files.readString(dir.resolve("b.txt")));
		// clean removes the untracked folder junk together with its file.
		repo.clean();
		assertFalse(Files.exists(dir.resolve("junk")));

		write(dir, "b.txt", "dirty");
		write(dir, "u.txt", "u");
		repo.add(paths("b.txt"));
		// Drops the staged change to b.txt and the untracked u.txt in one call.
		repo.resetHardAndClean();
		assertTrue(repo.status().isClean());
		assertEquals("b", Files.readString(dir.resolve("b.txt")));

		// revertTo writes the content of first into tree and index but leaves HEAD at second, so
		// a.txt shows as a staged modification.
		repo.revertTo(first);
		assertEquals("a", Files.readString(dir.resolve("a.txt")));
		assertEquals(paths("a.txt"), repo.getChangedFilesForIndex().getModified());
		repo.resetHard("HEAD");
		assertEquals("a2", Files.readString(dir.resolve("a.txt")));
		// Unlike revertTo, resetHard moves the branch, so first becomes the newest logged commit.
		repo.resetHard(first);
		assertEquals(first, repo.log().findFirst().orElseThrow().getCommitHash());
	}

	@Test
	void peekResolvesRelativePathsAgainstTheRepository() throws Exception {
		commit("first", "sub/a.txt", "content");
		assertEquals("content", read(repo.peek(Paths.get("sub/a.txt"))));
		assertEquals("content", read(Channels.newInputStream(repo.peekAsChannel(Paths.get("sub/a.txt")))));
		// The file holds the seven bytes of "content".
		assertEquals(7, repo.getFileSize(Paths.get("sub/a.txt")));
		// A folder and a missing file both give null.
		assertNull(repo.peek(Paths.get("sub")));
		assertNull(repo.peekAsChannel(Paths.get("missing.txt")));
		// dir.resolveSibling points next to the repository folder, outside its root, and peek
		// rejects that with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> repo.peek(dir.resolveSibling("outside.txt")));
	}
}
