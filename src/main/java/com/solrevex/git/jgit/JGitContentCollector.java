package com.solrevex.git.jgit;

import com.solrevex.git.GitContent;
import com.solrevex.git.GitContentType;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitIOException;
import com.solrevex.git.exceptions.GitRefNotFoundException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * Retrieves the tree walker output of one commit with possibility to change the outcome by filters.
 * 
 */
class JGitContentCollector {

	private static final String REPOSITORY_UNABLE_TO_RESOLVE_HASH_ERROR = "Unable to find reference '%s'";
	/**
	 * Only names starting with "." count as hidden files.
	 */
	private static final String[] HIDDEN_FILE_PREFIXES = { "." };
	private static final String ROOT_LOCATION = "/";
	private final Git git;
	private static final String ALL_PATH = ".";

	JGitContentCollector(Git git) {
		this.git = git;
	}

	/**
	 * Returns a list of contents
	 * 
	 * @param ref
	 *            the commit sha/reference to read contents from
	 * @param location
	 *            filters the results by the remote location
	 * @param retrieveFileAttributes
	 *            extend local items with additional information
	 * @param recursive
	 *            if set, the recursion will not stop at the first level
	 * @param showHiddenFiles
	 *            if set, also enumerate dot-prefixed files
	 * @param showHiddenFolders
	 *            if set, also enumerate user configured hidden folders
	 * @param retrieveCommits
	 *            if set, also enumerate the commits
	 * @return list of found {@link GitContent}
	 * @throws GitException
	 *             if there is an exception during retrieving data
	 */
	public List<GitContent> getContents(String ref, String location, boolean retrieveFileAttributes, boolean recursive,
			boolean showHiddenFiles, boolean showHiddenFolders, boolean retrieveCommits) throws GitException {
		try {
			ObjectId refId = git.getRepository().resolve(ref);
			// An unresolvable ref is reported as a missing reference, not as an I/O failure.
			if (refId == null) {
				throw new GitRefNotFoundException(String.format(REPOSITORY_UNABLE_TO_RESOLVE_HASH_ERROR, ref));
			}
			try (RevWalk revWalk = new RevWalk(git.getRepository())) {
				RevCommit commit = revWalk.parseCommit(refId);
				return getContentsForCommit(git, commit, location, retrieveFileAttributes, recursive,
						showHiddenFiles, showHiddenFolders, retrieveCommits);
			}
		} catch (IOException | GitAPIException e) {
			throw new GitIOException(e);
		}
	}

	private List<GitContent> getContentsForCommit(Git git, RevCommit commit, String location,
			boolean retrieveFileAttributes, boolean recursive, boolean showHiddenFiles, boolean showHiddenFolders,
			boolean retrieveCommits) throws IOException, GitAPIException {
		List<GitContent> contents = new ArrayList<>();

		// JGit uses a tree walk to iterate over all files of a repository
		// The tree walk only returns the names of files/folders but not messages
		try (TreeWalk treeWalk = new TreeWalk(git.getRepository())) {

			treeWalk.addTree(commit.getTree());

			// null, "." and a leading "/" are normalized; an empty result disables the path filter
			// and lists the root tree.
			location = prepareLocationForTreeWalker(location);
			if (!location.trim().isEmpty()) {
				treeWalk.setFilter(PathFilter.create(location));
			}

			while (treeWalk.next()) {
				String currentPath = treeWalk.getPathString();

				// Enter the folders leading to the requested location without listing them
				if (treeWalk.isSubtree() && location.contains(currentPath)) {
					treeWalk.enterSubtree();
					continue;
				}

				addGitContent(git, retrieveFileAttributes, treeWalk, currentPath, commit, contents, showHiddenFiles,
						showHiddenFolders, retrieveCommits);

				// Without this, only the first level below the location is listed. Entering after
				// adding means a folder is listed before its children. A hidden folder that was
				// skipped is not entered either.
				if (recursive && (showHiddenFiles || !isHiddenFile(treeWalk.getNameString()))) {
					treeWalk.enterSubtree();
				}
			}
		}
		return contents;
	}

	private void addGitContent(Git git, boolean retrieveFileAttributes, TreeWalk treeWalk, String currentPath,
			RevCommit sourceCommit, List<GitContent> contents, boolean showHiddenFiles, boolean showHiddenFolders,
			boolean retrieveCommits) throws IOException, GitAPIException {
		GitContentType type = treeWalk.isSubtree() ? GitContentType.FOLDER : GitContentType.FILE;
		// Takes the last path segment, so "a/b/c.txt" gives "c.txt". A top-level path has no '/',
		// so lastIndexOf gives -1 and the whole path is kept.
		String fileName = currentPath.substring(currentPath.lastIndexOf('/') + 1);

		// Skip hidden files unless hidden files are requested
		if (!isHiddenFile(fileName) || showHiddenFiles) {
			// check if we are inside a hidden folder (which are used by the adapter but not
			// supposed to be shown to the user)
			if (GitAdapterConfig.hasHiddenFolders() && !showHiddenFolders
					&& isHiddenFolderInPath(Paths.get(currentPath), type)) {
				// skip if it is a hidden folder
				return;
			}

			JGitContent.GitContentBuilder gitContentBuilder = JGitContent.builder().name(fileName).type(type);

			if (retrieveCommits) {
				// Runs one log query per listed entry, so listing cost grows with the number of
				// entries.
				addCommitDetails(git, currentPath, sourceCommit, gitContentBuilder);
			}

			if (retrieveFileAttributes) {
				addFileAttributes(git, treeWalk, currentPath, type, gitContentBuilder);
			}

			contents.add(gitContentBuilder.build());
		}
	}

	private void addCommitDetails(Git git, String currentPath, RevCommit sourceCommit,
			JGitContent.GitContentBuilder gitContentBuilder) throws GitAPIException, IOException {
		RevCommit latestCommitForLocation = getLatestCommitForLocation(git, sourceCommit, currentPath);
		gitContentBuilder.commit(new JGitCommit(latestCommitForLocation));
	}

	private void addFileAttributes(Git git, TreeWalk treeWalk, String currentPath, GitContentType type,
			JGitContent.GitContentBuilder gitContentBuilder) throws IOException {

		if (type == GitContentType.FILE) {
			// Index 0 is the only tree added to the walk, the commit's root tree.
			ObjectLoader fileLoader = git.getRepository().open(treeWalk.getObjectId(0));
			gitContentBuilder.size(fileLoader.getSize());
		}

		// Folder paths end in '/'. The parent keeps its trailing '/', so "a/b/c.txt" gets parent
		// "a/b/", and top-level entries get "".
		gitContentBuilder.path(treeWalk.isSubtree() ? (currentPath + "/") : currentPath)
				.parent(currentPath.substring(0, currentPath.lastIndexOf('/') + 1));
	}

	/**
	 * detects folders matching the hidden folder prefixes of {@link GitAdapterConfig}
	 * 
	 * @param path
	 *            path to check
	 * @param type
	 *            content type (used to drop the file element at the path end)
	 * @return {@code true} if {@code path} is contained in a hidden folder.
	 */
	private boolean isHiddenFolderInPath(Path path, GitContentType type) {
		// For "a/.x/f.txt" the file name is dropped, so only "a" and ".x" are checked. For a
		// folder, the folder's own name is checked too.
		int folderCount = path.getNameCount();
		// if we have a file, drop last element
		if (type == GitContentType.FILE) {
			folderCount--;
		}
		// A top-level file has no enclosing folder, so it is never inside a hidden folder.
		if (folderCount <= 0) {
			return false;
		}
		Collection<String> hiddenFolderPrefixes = GitAdapterConfig.getHiddenFolderPrefixes();
		for (String hiddenFolderPrefix : hiddenFolderPrefixes) {
			for (int i = 0; i < folderCount; i++) {
				if (path.getName(i).toString().startsWith(hiddenFolderPrefix)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isHiddenFile(String fileName) {
		for (String prefix : HIDDEN_FILE_PREFIXES) {
			if (fileName.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	private static String prepareLocationForTreeWalker(String location) {
		// Make sure that we scan the whole root tree if this is a root call
		if (location == null || location.equals(ALL_PATH)) {
			location = "";
		}

		// Git locations are identified without the starting '/'
		if (location.startsWith(ROOT_LOCATION)) {
			// replaceFirst takes a regex, but "/" has no special meaning in one. Only a single
			// leading slash is removed, so "//a" becomes "/a".
			location = location.replaceFirst(ROOT_LOCATION, "");
		}
		return location;
	}

	private RevCommit getLatestCommitForLocation(Git git, RevCommit ref, String location)
			throws GitAPIException, IOException {
		// The log starts at ref and, when a path is given, keeps only commits touching that path;
		// the first one returned is used.
		LogCommand logCommand = git.log().add(ref);
		if (location != null && !location.trim().isEmpty()) {
			logCommand.addPath(location);
		}

		Iterable<RevCommit> commits = logCommand.call();
		RevCommit commit = commits.iterator().next();
		if (commit != null) {
			return commit;
		} else {
			throw new IllegalArgumentException(String.format("No commits found for location '%s'", location));
		}
	}
}
