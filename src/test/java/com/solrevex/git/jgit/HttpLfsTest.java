/*
 * Runs a git HTTP server and a Git LFS server in Jetty on a free local port, both behind a filter
 * that demands a bearer token. Each test starts fresh servers over a new remote and checks
 * cloning, fetching, pulling and pushing through GitAdapter. The LFS tests first push a file above
 * a lowered size threshold. They then check that a regular clone checks out its content, while a
 * light clone keeps the pointer and fetches the content when it is read.
 */
package com.solrevex.git.jgit;

import static com.solrevex.git.jgit.RemoteRepositoryTest.commit;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.git.GitRepository;
import com.solrevex.git.exceptions.GitTransportException;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lfs.LfsPointer;
import org.eclipse.jgit.lfs.server.LargeFileRepository;
import org.eclipse.jgit.lfs.server.LfsProtocolServlet;
import org.eclipse.jgit.lfs.server.fs.FileLfsRepository;
import org.eclipse.jgit.lfs.server.fs.FileLfsServlet;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Token authentication over HTTP and Git LFS through {@link GitAdapter}, against JGit's own git
 * HTTP server and LFS server in Jetty on 127.0.0.1, behind a filter that refuses requests without
 * the expected Authorization header.
 */
class HttpLfsTest {

	/**
	 * The filter compares the Authorization header against this exact string, and the token
	 * suppliers return it unchanged.
	 */
	private static final String TOKEN = "Bearer test-token";

	/**
	 * At 300 bytes this lies above the threshold of 100 set in pushLfsFile, so it is stored
	 * through LFS.
	 */
	private static final byte[] BIG = new byte[300];

	@TempDir
	Path dir;

	private Server server;
	private String gitUrl;
	private String lfsUrl;
	private FileLfsRepository lfsStore;

	@BeforeEach
	void startServers() throws Exception {
		Arrays.fill(BIG, (byte) 'x');
		Path remote = RemoteRepositoryTest.createRemote(dir);
		Path storeDir = dir.resolve("lfs-store");

		ServletContextHandler context = new ServletContextHandler();
		FilterHolder tokenFilter = new FilterHolder((Filter) (request, response, chain) -> {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			// object transfers carry the header that JGit's file store hands out in its batch answer
			String expected = httpRequest.getRequestURI().matches("/lfs/repo.git/objects/\\p{XDigit}{64}")
					? "not:required" : TOKEN;
			// A missing or different header ends the request with 401, which the client reports as
			// a transport error.
			if (expected.equals(httpRequest.getHeader("Authorization"))) {
				chain.doFilter(request, response);
			} else {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		});
		// Async support is enabled on the filter because the object servlet runs asynchronously,
		// and an async request needs every filter in its chain to allow it.
		tokenFilter.setAsyncSupported(true);
		context.addFilter(tokenFilter, "/*", EnumSet.of(DispatcherType.REQUEST));

		GitServlet gitServlet = new GitServlet();
		Repository served = new FileRepositoryBuilder().setGitDir(remote.toFile()).build();
		gitServlet.setRepositoryResolver((request, name) -> {
			// The same repository is returned for any name; raising its open count offsets the
			// close that follows each request, so it stays usable.
			served.incrementOpen();
			return served;
		});
		// Each push gets a plain ReceivePack, so pushes are accepted by the server.
		gitServlet.setReceivePackFactory((request, db) -> new ReceivePack(db));
		context.addServlet(new ServletHolder(gitServlet), "/git/*");

		context.addServlet(new ServletHolder(new LfsProtocolServlet() {

			@Override
			protected LargeFileRepository getLargeFileRepository(LfsRequest request, String path, String auth) {
				// lfsStore is read when a request arrives, so the assignment after the server
				// starts is already in place.
				return lfsStore;
			}
		}), "/lfs/repo.git/objects/batch");
		// This store only serves object files from storeDir; 30000 is the servlet's timeout in
		// milliseconds.
		ServletHolder objects = new ServletHolder(new FileLfsServlet(new FileLfsRepository(null, storeDir), 30000));
		objects.setAsyncSupported(true);
		context.addServlet(objects, "/lfs/repo.git/objects/*");

		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
		String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		gitUrl = base + "/git/repo.git";
		lfsUrl = base + "/lfs/repo.git";
		// The URL needs the chosen port, and the store shares storeDir with the object servlet, so
		// the batch answers point at files that servlet serves.
		lfsStore = new FileLfsRepository(lfsUrl + "/objects/", storeDir);
	}

	@AfterEach
	void stopServers() throws Exception {
		server.stop();
	}

	@Test
	void tokenIsSentOnGitRequests() throws Exception {
		// Cloning without a token must fail at transport level.
		assertThrows(GitTransportException.class, () -> GitAdapter.cloneFrom(gitUrl).into(dir.resolve("refused")));
		// This clone is made before the other clone pushes, so it falls one commit behind.
		GitAdapter.cloneFrom(gitUrl).withJwtToken(() -> TOKEN).into(dir.resolve("mine")).close();
		try (GitRepository theirs = GitAdapter.cloneFrom(gitUrl).withJwtToken(() -> TOKEN).into(dir.resolve("theirs"))) {
			commit(theirs, "t.txt", "t");
			theirs.push();
		}

		try (GitRepository mine = GitAdapter.open(dir.resolve("mine")).now()) {
			// The repository is opened without a token, so fetching fails until setJwtToken
			// supplies one.
			assertThrows(GitTransportException.class, mine::fetch);
			mine.setJwtToken(() -> TOKEN);
			assertNotNull(mine.fetch());
			assertNull(mine.pull());
			assertTrue(Files.exists(dir.resolve("mine/t.txt")));
			commit(mine, "m.txt", "m");
			mine.push();
			// The pushed commit must be the one the remote's master now names.
			try (Repository origin = new FileRepositoryBuilder().setGitDir(dir.resolve("remote.git").toFile()).build()) {
				assertEquals(mine.log().findFirst().orElseThrow().getCommitHash(),
						origin.resolve("refs/heads/master").getName());
			}
		}
	}

	/**
	 * Adds a file above the LFS size threshold in an LFS clone and pushes it.
	 */
	private void pushLfsFile() throws Exception {
		Path work = dir.resolve("work");
		GitAdapter.cloneFrom(gitUrl).withJwtToken(() -> TOKEN).useLFS(true).setLfsUrl(lfsUrl).into(work).close();
		try (Git git = Git.open(work.toFile())) {
			StoredConfig config = git.getRepository().getConfig();
			// The threshold is lowered to 100 so the 300-byte file goes to LFS while the five-byte
			// "small" stays a normal blob; it is saved before the repository is reopened.
			config.setInt("filter", "lfs", "sizeThreshold", 100);
			config.save();
		}
		try (GitRepository repo = GitAdapter.open(work).withJwtToken(() -> TOKEN).now()) {
			Files.write(work.resolve("big.bin"), BIG);
			Files.writeString(work.resolve("small.txt"), "small");
			repo.add(Arrays.asList(Paths.get("big.bin"), Paths.get("small.txt"))).commit("add big");
			repo.push();
		}
	}

	@Test
	void largeFilesArePushedToLfsAndCheckedOut() throws Exception {
		pushLfsFile();
		Path work = dir.resolve("work");
		assertTrue(Files.readString(work.resolve(".gitattributes")).contains("big.bin filter=lfs"));
		LfsPointer pointer;
		try (Git git = Git.open(work.toFile()); TreeWalk walk = TreeWalk.forPath(git.getRepository(), "big.bin",
				git.getRepository().parseCommit(git.getRepository().resolve("HEAD")).getTree());
			 InputStream blob = git.getRepository().open(walk.getObjectId(0)).openStream()) {
			// The committed blob of big.bin must parse as an LFS pointer, and the store must hold
			// the full 300 bytes.
			pointer = LfsPointer.parseLfsPointer(blob);
		}
		assertEquals(BIG.length, pointer.getSize());
		assertEquals(BIG.length, lfsStore.getSize(pointer.getOid()));

		// no LFS URL set: it is derived from the /git/ part of the remote URL
		try (GitRepository regular = GitAdapter.cloneFrom(gitUrl).withJwtToken(() -> TOKEN).useLFS(true)
				.into(dir.resolve("regular"))) {
			// The regular LFS clone checks out the real content.
			assertArrayEquals(BIG, Files.readAllBytes(dir.resolve("regular/big.bin")));
			assertEquals("small", Files.readString(dir.resolve("regular/small.txt")));
			// no token for a URL that merely starts with the text of the LFS URL
			assertEquals(HttpServletResponse.SC_UNAUTHORIZED,
					HttpTransport.getConnectionFactory().create(new URL(lfsUrl + "-other/objects/batch")).getResponseCode());
		}
	}

	@Test
	void lightCloneKeepsPointersAndReadsContentOnDemand() throws Exception {
		pushLfsFile();
		try (GitRepository light = GitAdapter.cloneFrom(gitUrl).withJwtToken(() -> TOKEN).setLfsUrl(lfsUrl)
				.lightInto(dir.resolve("light"))) {
			Path big = dir.resolve("light/big.bin");
			try (InputStream file = Files.newInputStream(big)) {
				// The light clone's working file is still the pointer.
				assertNotNull(LfsPointer.parseLfsPointer(file));
			}
			// Size and peek both report the downloaded content, 300 bytes.
			assertEquals(BIG.length, light.getFileSize(Paths.get("big.bin")));
			try (InputStream content = light.peek(Paths.get("big.bin"))) {
				assertArrayEquals(BIG, content.readAllBytes());
			}
			try (InputStream content = Channels.newInputStream(light.peekAsChannel(Paths.get("big.bin")))) {
				assertArrayEquals(BIG, content.readAllBytes());
			}
			// Reading does not replace the working file, which stays a pointer smaller than the
			// content.
			assertTrue(Files.size(big) < BIG.length);
		}
	}
}
