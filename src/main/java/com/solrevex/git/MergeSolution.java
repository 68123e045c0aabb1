package com.solrevex.git;

import java.util.function.BiFunction;

/**
 * How a caller resolves one conflicting path of a {@link MergeConflict}: which version wins, and
 * whether the other version is kept beside the path.
 */
public final class MergeSolution {

	private final boolean useOurs;
	private final boolean keepOther;
	private final BiFunction<String, String, String> keptNameSupplier;

	/**
	 * Creates a solution.
	 *
	 * @param useOurs
	 * 		{@code true} to keep the local version, {@code false} to take the remote one
	 * @param keepOther
	 * 		{@code true} to write the version that does not win beside the path
	 * @param keptNameSupplier
	 * 		gives the name of the kept file from the file name and a counter ("" first, then "1",
	 * 		"2", ... while the name is taken); only used if {@code keepOther} is set
	 */
	public MergeSolution(boolean useOurs, boolean keepOther, BiFunction<String, String, String> keptNameSupplier) {
		this.useOurs = useOurs;
		this.keepOther = keepOther;
		this.keptNameSupplier = keptNameSupplier;
	}

	/**
	 * @return {@code true} if the local version wins
	 */
	public boolean isUseOurs() {
		return useOurs;
	}

	/**
	 * @return {@code true} if the other version is kept beside the path
	 */
	public boolean isKeepOther() {
		return keepOther;
	}

	/**
	 * @return the function giving the kept file's name from the file name and a counter
	 */
	public BiFunction<String, String, String> getKeptNameSupplier() {
		return keptNameSupplier;
	}
}
