/*
 * Reports how many commits a branch is ahead of and behind its tracking branch by reading both
 * counts from a wrapped JGit tracking status.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.TrackingStatus;

import org.eclipse.jgit.lib.BranchTrackingStatus;

/**
 * {@link TrackingStatus} over a JGit {@link BranchTrackingStatus}.
 */
class JGitTrackingStatus implements TrackingStatus {

	private final BranchTrackingStatus status;

	JGitTrackingStatus(BranchTrackingStatus status) {
		this.status = status;
	}

	@Override
	public int getAheadCount() {
		return status.getAheadCount();
	}

	@Override
	public int getBehindCount() {
		return status.getBehindCount();
	}
}
