package com.solrevex.git;

import java.nio.file.Path;
import java.util.List;

/**
 * The conflicting paths of a pull. The caller gives a {@link MergeSolution} for each of them and
 * hands this back to {@link GitRepository#mergePull(MergeConflict)}.
 */
public interface MergeConflict {

	/**
	 * Gets the paths changed on both sides.
	 *
	 * @return the conflicting paths, relative to the repository
	 */
	List<Path> getConflicts();

	/**
	 * Gets the solution given for a path.
	 *
	 * @param path
	 * 		the conflicting path
	 * @return the solution, or {@code null} if none was given
	 */
	MergeSolution getMergeResult(Path path);

	/**
	 * Gives the solution for a conflicting path.
	 *
	 * @param path
	 * 		the conflicting path, relative to the repository or absolute
	 * @param solution
	 * 		the solution
	 */
	void setMergeResult(Path path, MergeSolution solution);

	/**
	 * Tells whether a conflicting path still lacks a solution.
	 *
	 * @return {@code true} if some conflict is unresolved
	 */
	boolean hasUnresolvedConflicts();

	/**
	 * @return the id of the local commit
	 */
	String getOurCommitId();

	/**
	 * @return the id of the remote commit
	 */
	String getTheirCommitId();

	/**
	 * @return the message for the merge commit, or {@code null} for the default one
	 */
	String getCommitMessage();

	/**
	 * Sets the message for the merge commit.
	 *
	 * @param message
	 * 		the message
	 */
	void setCommitMessage(String message);

	/**
	 * Tells whether this conflict was made by the repository holding the given secret.
	 *
	 * @param secret
	 * 		the secret of the repository
	 * @return {@code true} if the secret matches
	 */
	boolean verifySecret(Object secret);
}
