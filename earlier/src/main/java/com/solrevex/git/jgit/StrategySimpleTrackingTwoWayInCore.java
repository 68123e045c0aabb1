package com.solrevex.git.jgit;

import com.solrevex.git.MergeSolution;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.StringJoiner;
import java.util.function.Function;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.UnmergedPathException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.merge.ThreeWayMergeStrategy;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.NameConflictTreeWalk;

/**
 * In-core merge strategy for merging remote-tracking branches into the local branches.
 *
 */
class StrategySimpleTrackingTwoWayInCore extends ThreeWayMergeStrategy {

	/**
	 * The default tracking merge strategy. Will not prefer any side in case of conflict.
	 */
	public static final StrategySimpleTrackingTwoWayInCore TRACKING_ONLY = new StrategySimpleTrackingTwoWayInCore();

	public static final int REBASE_STRATEGY_DEFAULT = 0;
	public static final int REBASE_STRATEGY_REMOTE_HEAD = 1;

	/**
	 * These are the git index stage numbers: 0 is merged, 1 base, 2 ours, 3 theirs.
	 */
	private static final int STAGE_MERGED = 0;

	private static final int STAGE_BASE = 1;

	private static final int STAGE_OUR = 2;

	private static final int STAGE_THEIR = 3;

	private final Function<String, MergeSolution> conflictResolver;

	private final int ourSourceIndex;

	StrategySimpleTrackingTwoWayInCore() {
		this(null);
	}

	StrategySimpleTrackingTwoWayInCore(Function<String, MergeSolution> conflictResolver) {
		this(conflictResolver, REBASE_STRATEGY_DEFAULT);
	}

	/**
	 * Creates two way in-core strategy configured with the given solver and the corresponding conflict solving
	 * mode. That mode defines whether we use whatever is in the remote tracking branch or the current local branch.
	 *
	 * @param conflictResolver
	 * 		the solver to ask for what should be done in case of conflict
	 * @param ourSourceIndex
	 * 		the strategy, either {@link #REBASE_STRATEGY_DEFAULT} (default), or
	 * 		{@link #REBASE_STRATEGY_REMOTE_HEAD}
	 */
	StrategySimpleTrackingTwoWayInCore(Function<String, MergeSolution> conflictResolver, int ourSourceIndex) {
		this.ourSourceIndex = ourSourceIndex;
		if (conflictResolver == null) {
			// Without a resolver every lookup yields null, so conflicts stay unresolved and are
			// reported as unmerged.
			this.conflictResolver = s -> null;
		} else {
			this.conflictResolver = conflictResolver;
		}
	}

	@Override
	public String getName() {
		return "simple-tracking-two-way-in-core";
	}

	@Override
	public TrackingInCoreMerger newMerger(Repository db) {
		return new TrackingInCoreMerger(db);
	}

	@Override
	public TrackingInCoreMerger newMerger(Repository db, boolean inCore) {
		// The inCore flag is ignored, and merging always uses the in-core index.
		return newMerger(db);
	}

	@Override
	public Merger newMerger(ObjectInserter inserter, Config config) {
		return new TrackingInCoreMerger(inserter, config);
	}

	protected class TrackingInCoreMerger extends ResolveMerger {

		TrackingInCoreMerger(Repository local) {
			super(local);
			// An in-core DirCache means the merge never writes to the working tree or the
			// repository index.
			tw = new NameConflictTreeWalk(local, reader);
			dircache = DirCache.newInCore();
		}

		TrackingInCoreMerger(ObjectInserter inserter, Config config) {
			super(inserter, config);
			tw = new NameConflictTreeWalk(null, reader);
			dircache = DirCache.newInCore();
		}

		@Override
		protected boolean mergeImpl() throws IOException {
			int baseIndex = tw.addTree(mergeBase());
			// ourSourceIndex must be 0 or 1. The other side is (ourSourceIndex + 1) % 2. For
			// example, 0 makes sourceTrees[0] ours and sourceTrees[1] theirs, and 1 swaps them.
			int ourIndex = tw.addTree(sourceTrees[ourSourceIndex]);
			int theirIndex = tw.addTree(sourceTrees[(ourSourceIndex + 1)
					% 2]);

			builder = dircache.builder();
			while (tw.next()) {
				int ourMode = tw.getRawMode(ourIndex);
				int theirMode = tw.getRawMode(theirIndex);
				boolean ourNotTree = !FileMode.TREE.equals(ourMode);
				// Trees are excluded so that identical subtrees still fall through to the
				// directory branch and are walked entry by entry.
				if (ourMode == theirMode && tw.idEqual(theirIndex, ourIndex) && ourNotTree) {
					// both sides are equal -> keep the tracked local branch version
					add(ourIndex, STAGE_MERGED);
				} else {
					int baseMode = tw.getRawMode(baseIndex);
					boolean theirNotTree = !FileMode.TREE.equals(theirMode);
					if (baseMode == theirMode && tw.idEqual(baseIndex, theirIndex) && theirNotTree) {
						// only our branch changed -> keep tracked local branch version
						add(ourIndex, STAGE_MERGED);
					} else if (baseMode == ourMode && tw.idEqual(baseIndex, ourIndex) && ourNotTree) {
						// only theirs branch changed -> apply remote changes
						add(theirIndex, STAGE_MERGED);
					} else {
						// there was no ancestor, or we have nothing in common -> merge
						boolean baseIsFile = !FileMode.MISSING.equals(baseMode) && !FileMode.TREE.equals(baseMode);
						boolean oursIsFile = !FileMode.MISSING.equals(ourMode) && ourNotTree;
						boolean theirsIsFile = !FileMode.MISSING.equals(theirMode) && theirNotTree;
						// No side has a file here, so nothing is added for the directory itself.
						// Entering the subtree makes its children visit the cases above.
						if (!baseIsFile && !oursIsFile && !theirsIsFile) {
							// directory, all good
							if (tw.isSubtree()) {
								tw.enterSubtree();
							}
							continue;
						}
						String currentPath = tw.getPathString();
						// The resolver is consulted before the .gitattributes check, but its
						// answer is ignored for that path.
						MergeSolution solution = conflictResolver.apply(currentPath);
						if (".gitattributes".equals(currentPath)) {
							// special handling for git attributes that we can merge
							mergeGitAttributes(ourIndex, theirIndex);
						} else if (solution != null) {
							// override whatever is found
							add(solution.isUseOurs() ? ourIndex : theirIndex, STAGE_MERGED);
						} else {
							// add stage and couple of paths, this will mark it as conflict for JGit
							if (oursIsFile) {
								add(ourIndex, STAGE_OUR);
							} else if (theirsIsFile) {
								add(theirIndex, STAGE_THEIR);
							} else if (baseIsFile) {
								add(baseIndex, STAGE_BASE);
							}
							unmergedPaths.add(currentPath);
						}
					}
				}
			}

			builder.finish();
			builder = null;
			if (!unmergedPaths.isEmpty()) {
				// Unmerged paths are reported longest first, which puts deeper paths ahead of
				// their parents.
				unmergedPaths.sort(Comparator.comparing(String::length).reversed());
				return false;
			}

			try {
				ObjectInserter odi = getObjectInserter();
				// writeTree throws UnmergedPathException if any entry with a nonzero stage reached
				// the index.
				resultTree = dircache.writeTree(odi);
				odi.flush();
				return true;
			} catch (UnmergedPathException upe) {
				resultTree = null;
				return false;
			}
		}

		/**
		 * Adds the entry of the given tree index to the builder for the given stage.
		 *
		 * @param treeIndex
		 * 		the index of the tree to add
		 * @param stage
		 * 		the stage of the tree for building
		 * @throws IOException
		 * 		if reading the tree failed somehow
		 */
		private void add(final int treeIndex, final int stage) throws IOException {
			final AbstractTreeIterator treeIterator = tw.getTree(treeIndex, AbstractTreeIterator.class);
			// A side without an entry at this path adds nothing, so choosing it drops the path
			// from the result.
			if (treeIterator == null) {
				return;
			}
			// A directory entry is added recursively with all its files at the same stage. A file
			// is added as a single entry.
			if (FileMode.TREE.equals(tw.getRawMode(treeIndex))) {
				builder.addTree(tw.getRawPath(), stage,
						reader, tw.getObjectId(treeIndex));
			} else {
				DirCacheEntry e = new DirCacheEntry(tw.getRawPath(), stage);
				e.setObjectIdFromRaw(treeIterator.idBuffer(), treeIterator.idOffset());
				e.setFileMode(tw.getFileMode(treeIndex));
				builder.add(e);
			}
		}

		/**
		 * Merge git attributes. We combine all known rules into one file to support multiple lfs tracking patterns.
		 *
		 * @param ourIndex
		 * 		the tracked local branches index
		 * @param theirIndex
		 * 		the other index
		 * @throws IOException
		 * 		if reading a tree fails
		 */
		private void mergeGitAttributes(final int ourIndex, final int theirIndex) throws IOException {
			// Their lines come first in file order, and all of them are kept, including
			// duplicates. Local lines are added only if they are new and contain "filter=lfs". Any
			// other local-only line is dropped.
			LinkedHashSet<String> lines = new LinkedHashSet<>();
			AbstractTreeIterator theirTree = tw.getTree(theirIndex, AbstractTreeIterator.class);
			// Lines are rejoined with "\n", so CRLF endings and a trailing newline are not
			// preserved.
			StringJoiner joiner = new StringJoiner("\n");
			// A side that deleted the file reads as empty.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(theirTree == null ? InputStream.nullInputStream() : reader.open(theirTree.getEntryObjectId(), Constants.OBJ_BLOB).openStream(),
					StandardCharsets.UTF_8))) {
				while (br.ready()) {
					String line = br.readLine();
					lines.add(line);
					joiner.add(line);
				}
			}
			AbstractTreeIterator ourTree = tw.getTree(ourIndex, AbstractTreeIterator.class);
			boolean newLocalRule = false;
			try (BufferedReader br = new BufferedReader(new InputStreamReader(ourTree == null ? InputStream.nullInputStream() : reader.open(ourTree.getEntryObjectId(), Constants.OBJ_BLOB).openStream(),
					StandardCharsets.UTF_8))) {
				while (br.ready()) {
					String line = br.readLine();
					if (lines.add(line) && line.contains("filter=lfs")) {
						newLocalRule = true;
						joiner.add(line);
					}
				}
			}
			if (newLocalRule) {
				// add modified file
				DirCacheEntry e = new DirCacheEntry(tw.getRawPath(), STAGE_MERGED);
				byte[] file = joiner.toString().getBytes(StandardCharsets.UTF_8);
				e.setObjectId(getObjectInserter().insert(Constants.OBJ_BLOB, file.length, new ByteArrayInputStream(file)));
				// The merged file takes the file mode of their side, or of ours when they deleted it.
				e.setFileMode(tw.getFileMode(theirTree != null ? theirIndex : ourIndex));
				builder.add(e);
			} else {
				// they already know everything we have locally, just reuse their file
				add(theirIndex, STAGE_MERGED);
			}
		}

	}


}
