/*
 * Tests cloning, fetching, pushing and pulling through GitAdapter against a bare repository
 * created again for each test inside its temporary folder. createRemote builds a seed working
 * repository with two branches and clones it bare as remote.git. Tests then clone it one or more
 * times under folders named after a user, commit in one clone and push, and check the other clone
 * through fetch, tracking status and pull. The merge tests also cover conflicts that the caller
 * resolves through MergeConflict and mergePull. Several tests also inspect the remote directly
 * through JGit.
 */
package com.solrevex.git.jgit;

import static com.solrevex.git.jgit.LocalRepositoryTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.git.GitBareRepository;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitContent;
import com.solrevex.git.GitRepository;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.DirectoryNotEmptyException;
import com.solrevex.git.exceptions.GitPullRequiredException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clone, fetch, push and pull through {@link GitAdapter}, against a bare repository in a temporary
 * folder.
 */
class RemoteRepositoryTest {

	@TempDir
	Path dir;

	/**
	 * Filesystem path of the bare remote, used as the clone URI.
	 */
	private String remote;

	@BeforeEach
	void createRemote() throws Exception {
		remote = createRemote(dir).toString();
	}

	/**
	 * Creates the bare repository "remote.git" in the given folder, with branch master (commits
	 * "one" and "two" of a.txt) and branch feature (commit "one").
	 */
	static Path createRemote(Path dir) throws Exception {
		Path seed = dir.resolve("seed");
		// The seed must be a working repository so files can be written and committed. Its two
		// commits end up on both branches of the remote.
		try (Git git = Git.init().setDirectory(seed.toFile()).setInitialBranch("master").call()) {
			write(seed, "a.txt", "a");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("one").call();
			git.branchCreate().setName("feature").call();
			write(seed, "a.txt", "a2");
			// setAll(true) stages the modified tracked a.txt without a separate add, so master
			// moves on to "two" while feature stays at "one".
			git.commit().setAll(true).setMessage("two").call();
		}
		Path remote = dir.resolve("remote.git");
		// The remote is bare, so clones can push to master without the checked-out-branch conflict
		// of a working repository. The seed remains and is reused later as a push source.
		Git.cloneRepository().setURI(seed.toString()).setBare(true).setDirectory(remote.toFile()).call().close();
		return remote;
	}

	private GitRepository cloneInto(String name) throws Exception {
		return cloneInto(name, "master");
	}

	/**
	 * The name doubles as the clone folder and the local part of the email, so each user gets its
	 * own working tree.
	 */
	private GitRepository cloneInto(String name, String branch) throws Exception {
		return GitAdapter.cloneFrom(remote).setBranch(branch).setName(name).setEmail(name + "@example.com")
				.into(dir.resolve(name));
	}

	static void commit(GitRepository repo, String path, String content) throws Exception {
		write(repo.getPath(), path, content);
		// The message contains the clone folder name, so equal changes made in two clones still
		// produce different commits.
		repo.add(Paths.get(path)).commit("change " + path + " by " + repo.getPath().getFileName());
	}

	private Repository remoteRepository() throws Exception {
		// Opens the bare remote directly to read its refs. The caller closes the returned
		// repository.
		return new FileRepositoryBuilder().setGitDir(Paths.get(remote).toFile()).build();
	}

	@Test
	void cloneIntoWorkingTreeWithUserAndSettings() throws Exception {
		TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
		try (GitRepository repo = GitAdapter.cloneFrom(remote).setName("Bo").setEmail("bo@example.com")
				.setTimeZone(zone).runGarbageCollectorInBackground(false).into(dir.resolve("clone"))) {
			assertEquals("a2", Files.readString(dir.resolve("clone/a.txt")));
			assertEquals("refs/heads/master", repo.branchName());
			assertEquals("refs/remotes/origin/master", repo.remoteTrackingBranchName());
			assertTrue(Files.readString(dir.resolve("clone/.git/config")).contains("autoDetach = false"));

			commit(repo, "b.txt", "b");
			try (Git git = Git.open(dir.resolve("clone").toFile())) {
				RevCommit head = git.log().call().iterator().next();
				assertEquals("Bo", head.getAuthorIdent().getName());
				// Only raw offsets are compared, because JGit records the author's zone as an
				// offset.
				assertEquals(zone.getRawOffset(), head.getAuthorIdent().getTimeZone().getRawOffset());
			}
		}
		// The clone folder still holds files after closing, so cloning into it again throws
		// DirectoryNotEmptyException.
		assertThrows(DirectoryNotEmptyException.class, () -> cloneInto("clone"));
	}

	@Test
	void bareCloneHasNoWorkingTree() throws Exception {
		Path target = dir.resolve("bare");
		try (GitBareRepository repo = GitAdapter.cloneFrom(remote).bareInto(target)) {
			assertFalse(Files.exists(target.resolve("a.txt")));
			// A bare clone keeps the Git data itself, such as HEAD, at the top of the target
			// folder instead of under .git.
			assertTrue(Files.exists(target.resolve("HEAD")));
			assertEquals(List.of("two", "one"),
					repo.log().map(GitCommit::getCommitMessage).collect(Collectors.toList()));
			// A null path lists the root of the given branch.
			assertEquals(List.of("a.txt"), repo.getContents("master", null, true, true, true, false, false).stream()
					.map(GitContent::getName).collect(Collectors.toList()));
		}
	}

	@Test
	void cloneBranchesAndShallow() throws Exception {
		// The feature branch still holds commit "one", hence content a rather than a2.
		try (GitRepository repo = GitAdapter.cloneFrom(remote).setBranch("feature").into(dir.resolve("f"))) {
			assertEquals("refs/remotes/origin/feature", repo.remoteTrackingBranchName());
			assertEquals("a", Files.readString(dir.resolve("f/a.txt")));
		}
		// fresh does not exist on the remote, and this flag makes the clone create it there.
		try (GitRepository repo = GitAdapter.cloneFrom(remote).setBranch("fresh")
				.createBranchOnRemoteIfNotYetExists(true).setInitialCommitMessage("start fresh")
				.into(dir.resolve("n"))) {
			assertEquals("fresh", repo.shortBranchName());
			assertEquals("a2", Files.readString(dir.resolve("n/a.txt")));
		}
		try (Repository origin = remoteRepository()) {
			// fresh is expected to point at master's commit, so no commit with the message "start
			// fresh" is added when the remote already has commits.
			assertEquals(origin.resolve("refs/heads/master"), origin.resolve("refs/heads/fresh"));
		}
		Path main = dir.resolve("main.git");
		// A second bare remote whose only branch is main, filled by pushing the seed's master
		// under that name.
		Git.init().setBare(true).setDirectory(main.toFile()).setInitialBranch("main").call().close();
		try (Git seed = Git.open(dir.resolve("seed").toFile())) {
			seed.push().setRemote(main.toString()).setRefSpecs(new RefSpec("master:main")).call();
		}
		// Without setBranch the clone checks out the remote's default branch main.
		try (GitRepository repo = GitAdapter.cloneFrom(main.toString()).into(dir.resolve("m"))) {
			assertEquals("main", repo.shortBranchName());
			assertEquals("a2", Files.readString(dir.resolve("m/a.txt")));
		}
		try (GitRepository repo = GitAdapter.cloneFrom(main.toString()).setBranch("master")
				.createBranchOnRemoteIfNotYetExists(true).into(dir.resolve("mm"))) {
			assertEquals("master", repo.shortBranchName());
			assertEquals("a2", Files.readString(dir.resolve("mm/a.txt")));
		}
		try (Git git = Git.open(main.toFile())) {
			// The requested master is created on the remote at the commit of main.
			assertEquals(git.getRepository().resolve("refs/heads/main"), git.getRepository().resolve("refs/heads/master"));
		}
		Path empty = dir.resolve("empty.git");
		Git.init().setBare(true).setDirectory(empty.toFile()).setInitialBranch("master").call().close();
		// On a remote with no commits, creating the branch produces a first commit with the
		// initial message, which is pushed to the remote.
		GitAdapter.cloneFrom(empty.toString()).createBranchOnRemoteIfNotYetExists(true).setInitialCommitMessage("init")
				.into(dir.resolve("e")).close();
		try (Git git = Git.open(empty.toFile())) {
			assertEquals("init", git.log().call().iterator().next().getFullMessage());
		}
		// Shallow cloning through a file URL keeps just one commit in the log.
		try (GitRepository repo = GitAdapter.cloneFrom("file://" + remote).setShallow(true).into(dir.resolve("s"))) {
			assertEquals(1, repo.log().count());
		}
	}

	@Test
	void fetchShowsTheRemoteMovingOn() throws Exception {
		try (GitRepository mine = cloneInto("mine"); GitRepository theirs = cloneInto("theirs")) {
			commit(theirs, "t.txt", "t");
			theirs.push();

			// fetch returns the new head of the tracking branch, which is theirs' latest commit.
			String fetched = mine.fetch();
			assertEquals(theirs.log().findFirst().orElseThrow().getCommitHash(), fetched);
			TrackingStatus status = mine.branchTrackingStatus();
			assertEquals(1, status.getBehindCount());
			assertEquals(0, status.getAheadCount());
			assertEquals(1, mine.fetchAndGetBranchTrackingStatus().getBehindCount());
			// The tracking-branch log holds only the one commit that mine lacks.
			assertEquals(List.of(fetched),
					mine.trackingBranchLog().map(GitCommit::getCommitHash).collect(Collectors.toList()));
		}
	}

	@Test
	void pushAndRejectedPush() throws Exception {
		try (GitRepository mine = cloneInto("mine"); GitRepository theirs = cloneInto("theirs")) {
			commit(mine, "m.txt", "m");
			mine.push();
			try (Repository origin = remoteRepository()) {
				assertEquals(mine.log().findFirst().orElseThrow().getCommitHash(),
						origin.resolve("refs/heads/master").getName());
			}
			commit(theirs, "t.txt", "t");
			// The remote has moved on with mine's push, so theirs' push is rejected with
			// GitPullRequiredException.
			assertThrows(GitPullRequiredException.class, theirs::push);
		}
	}

	@Test
	void pullFastForwardsAndMergesDisjointChanges() throws Exception {
		try (GitRepository mine = cloneInto("mine"); GitRepository theirs = cloneInto("theirs")) {
			commit(theirs, "t.txt", "t");
			theirs.push();
			// A pull without conflicts returns null, and here it fast-forwards to their commit.
			assertNull(mine.pull());
			assertEquals("t", Files.readString(mine.getPath().resolve("t.txt")));

			commit(theirs, "t2.txt", "t2");
			theirs.push();
			commit(mine, "m.txt", "m");
			// Both sides changed different files, so the pull merges without conflict and leaves
			// mine no longer behind.
			assertNull(mine.pull());
			assertTrue(Files.exists(mine.getPath().resolve("t2.txt")));
			assertEquals(0, mine.fetchAndGetBranchTrackingStatus().getBehindCount());

			// .gitattributes deleted here and changed there: their version is kept
			commit(mine, ".gitattributes", "*.bin binary\n");
			mine.push();
			assertNull(theirs.pull());
			commit(theirs, ".gitattributes", "*.bin binary\n*.dat binary\n");
			theirs.push();
			mine.deleteFiles(Paths.get(".gitattributes")).commit("drop attributes");
			assertNull(mine.pull());
			assertEquals("*.bin binary\n*.dat binary\n", Files.readString(mine.getPath().resolve(".gitattributes")));
		}
	}

	@Test
	void pullConflictResolvedByTheCaller() throws Exception {
		// on a branch other than the remote's HEAD, so that their commit must be the tracked branch's
		try (GitRepository mine = cloneInto("mine", "feature"); GitRepository theirs = cloneInto("theirs", "feature")) {
			// Each file gets different content on each side, so all three conflict on pull.
			for (String file : List.of("ours.txt", "theirs.txt", "kept.txt")) {
				commit(theirs, file, "their " + file);
				commit(mine, file, "my " + file);
			}
			theirs.push();

			MergeConflict conflict = mine.pull();
			assertNotNull(conflict);
			assertEquals(Set.of(Paths.get("ours.txt"), Paths.get("theirs.txt"), Paths.get("kept.txt")),
					Set.copyOf(conflict.getConflicts()));
			// The solution here keeps my version of ours.txt.
			conflict.setMergeResult(Paths.get("ours.txt"), new MergeSolution(true, false, null));
			// The path may also be absolute inside the clone. This solution takes their version.
			conflict.setMergeResult(mine.getPath().resolve("theirs.txt"), new MergeSolution(false, false, null));
			// kept.txt still has no solution yet.
			assertTrue(conflict.hasUnresolvedConflicts());
			// Keeps my version and also saves theirs next to it. The expected copy kept.txt.theirs
			// shows that the counter adds nothing to the first copy's name.
			conflict.setMergeResult(Paths.get("kept.txt"),
					new MergeSolution(true, true, (name, counter) -> name + ".theirs" + counter));
			conflict.setCommitMessage("merged by hand");

			// mergePull applies the solutions and commits with the given message, returning null
			// once nothing is left unresolved.
			assertNull(mine.mergePull(conflict));
			Path root = mine.getPath();
			assertEquals("my ours.txt", Files.readString(root.resolve("ours.txt")));
			assertEquals("their theirs.txt", Files.readString(root.resolve("theirs.txt")));
			assertEquals("my kept.txt", Files.readString(root.resolve("kept.txt")));
			assertEquals("their kept.txt", Files.readString(root.resolve("kept.txt.theirs")));
			assertEquals("merged by hand", mine.log().findFirst().orElseThrow().getCommitMessage());
			assertEquals(0, mine.branchTrackingStatus().getBehindCount());
			// After the merge commit includes their commit, the push goes through without a
			// pull-required rejection.
			mine.push();
		}
	}
}
