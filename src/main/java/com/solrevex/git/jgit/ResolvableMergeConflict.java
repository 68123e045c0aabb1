/*
 * Holds the state of a pull that stopped on conflicts: both commit ids, the conflicting paths, and
 * the solutions and commit message the caller supplies. Solutions live in a map keyed by
 * normalized path, so both storing and looking up go through the same normalizer and an absolute
 * and a relative form of one path meet on one key. The conflict counts as resolved once every
 * listed path has a solution.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * {@link MergeConflict} of a pull, collecting the caller's {@link MergeSolution}s. Paths are mapped
 * by the given normalizer, so a solution can be given for an absolute or a relative path.
 */
class ResolvableMergeConflict implements MergeConflict {

	private final String ourCommitId;
	private final String theirCommitId;
	private final List<Path> conflicts;
	/**
	 * verifySecret compares by identity, so only this very object passes, not an equal copy.
	 */
	private final Object secret;
	private final UnaryOperator<Path> normalize;
	private final Map<Path, MergeSolution> solutions = new HashMap<>();
	private String commitMessage;

	ResolvableMergeConflict(String ourCommitId, String theirCommitId, List<Path> conflicts, Object secret,
							UnaryOperator<Path> normalize) {
		this.ourCommitId = ourCommitId;
		this.theirCommitId = theirCommitId;
		this.conflicts = conflicts;
		this.secret = secret;
		this.normalize = normalize;
	}

	@Override
	public List<Path> getConflicts() {
		return conflicts;
	}

	@Override
	public MergeSolution getMergeResult(Path path) {
		return solutions.get(normalize.apply(path));
	}

	@Override
	public void setMergeResult(Path path, MergeSolution solution) {
		solutions.put(normalize.apply(path), solution);
	}

	@Override
	public boolean hasUnresolvedConflicts() {
		// Each listed path is looked up through getMergeResult, so it is normalized too; an empty
		// conflict list yields false.
		return conflicts.stream().anyMatch(path -> getMergeResult(path) == null);
	}

	@Override
	public String getOurCommitId() {
		return ourCommitId;
	}

	@Override
	public String getTheirCommitId() {
		return theirCommitId;
	}

	@Override
	public String getCommitMessage() {
		return commitMessage;
	}

	@Override
	public void setCommitMessage(String message) {
		this.commitMessage = message;
	}

	@Override
	public boolean verifySecret(Object secret) {
		return this.secret == secret;
	}
}
