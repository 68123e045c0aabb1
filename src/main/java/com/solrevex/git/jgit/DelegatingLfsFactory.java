package com.solrevex.git.jgit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jgit.attributes.FilterCommand;
import org.eclipse.jgit.attributes.FilterCommandRegistry;
import org.eclipse.jgit.lfs.BuiltinLFS;
import org.eclipse.jgit.lfs.SmudgeFilter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;

/**
 * Installs JGit's built-in LFS support and puts a smudge filter in front of it that delegates to
 * JGit's for regular repositories, so that their checkout writes the LFS content, and passes the
 * pointer files through for light repositories.
 */
final class DelegatingLfsFactory {

	/**
	 * the name under which JGit's built-in LFS registers its smudge filter
	 */
	private static final String SMUDGE_FILTER = Constants.BUILTIN_FILTER_PREFIX + "lfs/"
			+ Constants.ATTR_FILTER_TYPE_SMUDGE;

	private static boolean registered;

	private DelegatingLfsFactory() {
		throw new UnsupportedOperationException("utility class");
	}

	/**
	 * Installs the LFS support, once.
	 */
	static synchronized void register() {
		if (!registered) {
			BuiltinLFS.register();
			FilterCommandRegistry.register(SMUDGE_FILTER, DelegatingLfsFactory::createSmudgeFilter);
			registered = true;
		}
	}

	private static FilterCommand createSmudgeFilter(Repository db, InputStream in, OutputStream out)
			throws IOException {
		if (!LFSTools.isLightRepository(db)) {
			return SmudgeFilter.FACTORY.create(db, in, out);
		}
		return new FilterCommand(in, out) {

			@Override
			public int run() throws IOException {
				// the pointer file is written as it is
				in.transferTo(out);
				in.close();
				out.close();
				return -1;
			}
		};
	}
}
