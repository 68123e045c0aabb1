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
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.UnmergedPathException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.merge.ThreeWayMergeStrategy;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.NameConflictTreeWalk;

/**
 * In-core merge strategy without content merges.
 * <p>
 * Paths changed on both sides are resolved with the <code>conflictResolver</code> function; paths it returns no
 * solution for are recorded as unmerged paths, sorted by descending path length.
 */
class StrategySimpleTrackingTwoWayInCore extends ThreeWayMergeStrategy {

    /**
     * Shared instance with no resolver, so every path changed on both sides stays unmerged.
     */
    public static final StrategySimpleTrackingTwoWayInCore TRACKING_ONLY =
            new StrategySimpleTrackingTwoWayInCore();

    /**
     * These are the git index stages: 0 is merged, 1 is base, 2 is ours and 3 is theirs.
     */
    private static final int STAGE_MERGED = 0;

    private static final int STAGE_BASE = 1;

    private static final int STAGE_OUR = 2;

    private static final int STAGE_THEIR = 3;

    private final Function<String, MergeSolution> conflictResolver;

    /**
     * Expected to be 0 or 1. The other of the two source trees is treated as theirs.
     */
    private final int ourSourceIndex;

    /** The first source tree is treated as ours */
    public static final int REBASE_STRATEGY_DEFAULT = 0;

    /** The second source tree is treated as ours */
    public static final int REBASE_STRATEGY_REMOTE_HEAD = 1;

    /**
     * Creates a new strategy instance without conflict resolver, so every conflicting path stays unmerged.
     */
    StrategySimpleTrackingTwoWayInCore() {
        this(null);
    }

    /**
     * Creates a new strategy instance that resolves conflicting paths with the given function. Paths for which it
     * returns {@code null} stay unmerged.
     */
    StrategySimpleTrackingTwoWayInCore(Function<String, MergeSolution> conflictResolver) {
        this(conflictResolver, REBASE_STRATEGY_DEFAULT);
    }

    /**
     * Creates a new strategy instance that resolves conflicting paths with the given function. The
     * {@code rebaseStrategy} is the index of the source tree that is treated as ours.
     */
    StrategySimpleTrackingTwoWayInCore(Function<String, MergeSolution> conflictResolver, final int rebaseStrategy) {
        super();
        this.ourSourceIndex = rebaseStrategy;
        if(conflictResolver == null) {
            // A null resolver becomes one that always answers null. This way the merge loop can
            // call apply without a null check.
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
        // The inCore flag is ignored, and the result is always built in core.
        return newMerger(db);
    }

    @Override
    public Merger newMerger(ObjectInserter inserter, Config config) {
        return new TrackingInCoreMerger(inserter, config);
    }

    /** Merger that builds the result in an in-core dir cache. */
    protected class TrackingInCoreMerger extends ResolveMerger {

        TrackingInCoreMerger(Repository local) {
            super(local);
            // Replaces the walk and the dir cache set up by the parent constructor. Because the
            // cache is in core, neither the repository index nor the working tree is touched.
            tw = new NameConflictTreeWalk(local, reader);
            dircache = DirCache.newInCore();
        }

        TrackingInCoreMerger(ObjectInserter inserter, Config config) {
            super(inserter, config);
            // The walk has no repository and reads objects only through the inserter's reader.
            tw = new NameConflictTreeWalk(null, reader);
            dircache = DirCache.newInCore();
        }

        @Override
        protected boolean mergeImpl() throws IOException {
            // The order of addTree fixes the indices: base first, then ours, then theirs.
            int baseIndex = tw.addTree(mergeBase());
            int ourIndex = tw.addTree(sourceTrees[ourSourceIndex]);
            // Picks the other tree: an index of 0 gives 1, and 1 gives 0.
            int theirIndex = tw.addTree(sourceTrees[(ourSourceIndex + 1) % 2]);

            DirCacheBuilder builder = dircache.builder();
            while (tw.next()) {
                final int ourMode = tw.getRawMode(ourIndex);
                final int theirMode = tw.getRawMode(theirIndex);
                final boolean ourNotTree = !FileMode.TREE.equals(ourMode);
                // Trees never match here, even when both are equal, so directories are always
                // descended into rather than copied whole.
                if (ourMode == theirMode && tw.idEqual(theirIndex, ourIndex) && ourNotTree) {
                    add(builder, ourIndex, STAGE_MERGED);
                    continue;
                }
                final int baseMode = tw.getRawMode(baseIndex);
                final boolean theirNotTree = !FileMode.TREE.equals(theirMode);
                // Their side is unchanged from base, so ours wins. If ours deleted the path, add
                // finds no iterator and writes nothing, which keeps the deletion.
                if (baseMode == theirMode && tw.idEqual(baseIndex, theirIndex) && theirNotTree) {
                    add(builder, ourIndex, STAGE_MERGED);
                    continue;
                } else if (baseMode == ourMode && tw.idEqual(baseIndex, ourIndex) && ourNotTree) {
                    // Ours is unchanged from base, so theirs wins. If theirs is a tree, add copies
                    // the whole subtree.
                    add(builder, theirIndex, STAGE_MERGED);
                    continue;
                }

                // Both sides changed the entry.
                //
                // Content merges are not done here, but git attributes are merged so that local
                // lfs rules are kept.

                final boolean baseIsFile = !FileMode.MISSING.equals(baseMode) && !FileMode.TREE.equals(baseMode);
                final boolean oursIsFile = !FileMode.MISSING.equals(ourMode) && ourNotTree;
                final boolean theirsIsFile = !FileMode.MISSING.equals(theirMode) && theirNotTree;

                // The resolver is called for every path where at least one version is a file,
                // including .gitattributes, where its answer is ignored.
                if (baseIsFile || oursIsFile || theirsIsFile) {
                    String currentPath = tw.getPathString();
                    MergeSolution solution = conflictResolver.apply(currentPath);
                    // This matches only the top-level attributes file, because the path string is
                    // the full path.
                    if (".gitattributes".equals(currentPath)) {
                        mergeGitAttributes(builder, ourIndex, theirIndex);
                    } else if (solution != null) {
                        add(builder, solution.isUseOurs() ? ourIndex : theirIndex, STAGE_MERGED);
                    } else {
                        // Only one stage is recorded for an unmerged path, chosen in the order
                        // ours, theirs, base.
                        if (oursIsFile) {
                            add(builder, ourIndex, STAGE_OUR);
                        } else if (theirsIsFile) {
                            add(builder, theirIndex, STAGE_THEIR);
                        } else if (baseIsFile) {
                            add(builder, baseIndex, STAGE_BASE);
                        }
                        unmergedPaths.add(currentPath);
                    }
                } else if (tw.isSubtree()) {
                    // no version is a file here, so descend into the directory
                    tw.enterSubtree();
                }
            }
            builder.finish();
            if (!unmergedPaths.isEmpty()) {
                // Deeper paths come first: "a/b/c" sorts before "a/b", which sorts before "a". No
                // tree is written, so resultTree stays unset.
                unmergedPaths.sort(Comparator.comparing(String::length).reversed());
                return false;
            }

            try {
                ObjectInserter odi = getObjectInserter();
                // writeTree throws UnmergedPathException if any entry has a stage other than 0.
                // The catch turns that into a failed merge with no result tree.
                resultTree = dircache.writeTree(odi);
                // Flushing makes the inserted objects, including a merged .gitattributes blob,
                // readable before the result is used.
                odi.flush();
                return true;
            } catch (UnmergedPathException upe) {
                resultTree = null;
                return false;
            }
        }

        private void add(DirCacheBuilder builder, int treeIndex, int stage) throws IOException {
            AbstractTreeIterator treeIterator = tw.getTree(treeIndex, AbstractTreeIterator.class);
            // The side has no entry at this path, so nothing is added.
            if (treeIterator == null) {
                return;
            }
            if (FileMode.TREE.equals(tw.getRawMode(treeIndex))) {
                // Adds every entry of the subtree at the given stage.
                builder.addTree(tw.getRawPath(), stage, reader, tw.getObjectId(treeIndex));
            } else {
                DirCacheEntry e = new DirCacheEntry(tw.getRawPath(), stage);
                e.setObjectIdFromRaw(treeIterator.idBuffer(), treeIterator.idOffset());
                e.setFileMode(tw.getFileMode(treeIndex));
                builder.add(e);
            }
        }

        /**
         * Merges git attributes without using the base version. Keeps the remote version and appends the local Git
         * LFS rules that are missing in it.
         *
         * @param builder
         * 		builder to add the merge solution to
         * @param ourIndex
         * 		entry of the local attributes file
         * @param theirIndex
         * 		entry of the remote attributes file
         * @throws IOException
         * 		if reading the versions fails
         */
        private void mergeGitAttributes(DirCacheBuilder builder, int ourIndex, int theirIndex) throws IOException {
            // The set is used only to detect lines already seen. The output comes from the joiner,
            // which keeps their lines in order, duplicates included.
            LinkedHashSet<String> lines = new LinkedHashSet<>();

            // First: add all lines from their version; a side that deleted the file reads as empty
            AbstractTreeIterator theirTree = tw.getTree(theirIndex, AbstractTreeIterator.class);
            boolean newLocalRule = false;
            StringJoiner joiner = new StringJoiner("\n");
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(theirTree == null ? InputStream.nullInputStream()
                            : reader.open(theirTree.getEntryObjectId(), Constants.OBJ_BLOB).openStream(),
                            StandardCharsets.UTF_8))) {
                while (br.ready()) {
                    String line = br.readLine();
                    lines.add(line);
                    joiner.add(line);
                }
            }

            // Second: scan our version only for new LFS rules and append them
            AbstractTreeIterator ourTree = tw.getTree(ourIndex, AbstractTreeIterator.class);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(ourTree == null ? InputStream.nullInputStream()
                            : reader.open(ourTree.getEntryObjectId(), Constants.OBJ_BLOB).openStream(),
                            StandardCharsets.UTF_8))) {
                while (br.ready()) {
                    String line = br.readLine();
                    // A local line is appended only if it is new and contains "filter=lfs". For
                    // example, a local-only "*.bin filter=lfs diff=lfs merge=lfs -text" is kept,
                    // while other local-only lines are dropped.
                    if (lines.add(line) && line.contains("filter=lfs")) {
                        newLocalRule = true;
                        joiner.add(line);
                    }
                }
            }

            if (newLocalRule) {
                // Add merged version if there are new rules in the local version
                DirCacheEntry e = new DirCacheEntry(tw.getRawPath(), STAGE_MERGED);
                // The lines are joined with "\n" and have no trailing newline. Any "\r" was
                // already removed by readLine.
                byte[] file = joiner.toString().getBytes(StandardCharsets.UTF_8);
                ObjectId id = getObjectInserter().insert(Constants.OBJ_BLOB, file.length, new ByteArrayInputStream(file));
                e.setObjectId(id);
                // The file mode is taken from their version, or from ours when they deleted it.
                e.setFileMode(tw.getFileMode(theirTree != null ? theirIndex : ourIndex));
                builder.add(e);
            } else {
                // Otherwise the remote one is good
                add(builder, theirIndex, STAGE_MERGED);
            }
        }
    }
}
