package com.solrevex.git;

/**
 * How a branch stands against the remote branch it tracks.
 */
public interface TrackingStatus {

	/**
	 * Gets the number of local commits the remote branch does not have.
	 *
	 * @return the number of commits ahead
	 */
	int getAheadCount();

	/**
	 * Gets the number of remote commits the local branch does not have.
	 *
	 * @return the number of commits behind
	 */
	int getBehindCount();
}
