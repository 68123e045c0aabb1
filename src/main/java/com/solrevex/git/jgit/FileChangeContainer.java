/*
 * Splits a list of JGit diff entries by change type into unmodifiable lists: added, removed and
 * modified single paths, and renamed and copied old/new path pairs. Everything is computed once in
 * the constructor, so the getters only return stored values, and equality compares all six fields.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.FileChanges;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Implementation of {@link FileChanges} using JGit.
 */
class FileChangeContainer implements FileChanges {

	private final List<Path> added;
	private final List<PathPair> renamed;
	private final List<Path> removed;
	private final List<Path> modified;
	private final boolean isClean;
	private final List<PathPair> copied;

	/**
	 * Old/new path pair for RENAME and COPY entries, where both sides of the diff carry a real
	 * path.
	 */
	private static final class DiffEntryPathPair implements PathPair {

		private final Path oldPath;
		private final Path newPath;

		private DiffEntryPathPair(DiffEntry entry) {
			this.oldPath = Paths.get(entry.getOldPath());
			this.newPath = Paths.get(entry.getNewPath());
		}

		@Override
		public Path getOldPath() {
			return oldPath;
		}

		@Override
		public Path getNewPath() {
			return newPath;
		}

		/**
		 * Value equality on both paths, so two pairs built from different entries with the same
		 * paths are equal.
		 */
		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final DiffEntryPathPair that = (DiffEntryPathPair) o;
			return Objects.equals(oldPath, that.oldPath) && Objects.equals(newPath, that.newPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(oldPath, newPath);
		}
	}

	/**
	 * Each entry goes into the list for its change type, keeping the order of the input list. A
	 * null list throws on the first stream() call.
	 */
	FileChangeContainer(final List<DiffEntry> diffs) {
		// ADD entries take the new path and DELETE entries the old path, because JGit fills the
		// other side with its /dev/null placeholder.
		this.added = diffs.stream()//
				.filter(d -> d.getChangeType() == DiffEntry.ChangeType.ADD)//
				.map(DiffEntry::getNewPath)//
				.map(path -> Paths.get(path))//
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));

		this.removed = diffs.stream()//
				.filter(d -> d.getChangeType() == DiffEntry.ChangeType.DELETE)//
				.map(DiffEntry::getOldPath)//
				.map(path -> Paths.get(path))//
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));

		this.modified = diffs.stream()//
				.filter(d -> d.getChangeType() == DiffEntry.ChangeType.MODIFY)//
				.map(DiffEntry::getNewPath)//
				.map(path -> Paths.get(path))//
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));

		this.renamed = diffs.stream()//
				.filter(d -> d.getChangeType() == DiffEntry.ChangeType.RENAME)//
				.map(DiffEntryPathPair::new)//
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));

		this.copied = diffs.stream()//
				.filter(d -> d.getChangeType() == DiffEntry.ChangeType.COPY)//
				.map(DiffEntryPathPair::new)//
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));

		// Taken from the raw input, not the sorted lists: a single RENAME entry makes this false
		// even though added, removed and modified are all empty.
		this.isClean = diffs.isEmpty();
	}

	@Override
	public List<Path> getAdded() {
		return added;
	}

	@Override
	public List<Path> getRemoved() {
		return removed;
	}

	@Override
	public List<Path> getModified() {
		return modified;
	}

	@Override
	public boolean isClean() {
		return isClean;
	}

	@Override
	public List<PathPair> getRenamed() {
		return renamed;
	}

	@Override
	public List<PathPair> getCopied() {
		return copied;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final FileChangeContainer that = (FileChangeContainer) o;
		// List equality depends on order, so the same entries given in a different order produce
		// containers that are not equal.
		return isClean == that.isClean && Objects.equals(added, that.added) && Objects.equals(renamed,
				that.renamed) && Objects.equals(removed, that.removed) && Objects.equals(modified,
				that.modified) && Objects.equals(copied, that.copied);
	}

	@Override
	public int hashCode() {
		return Objects.hash(added, renamed, removed, modified, isClean, copied);
	}
}
