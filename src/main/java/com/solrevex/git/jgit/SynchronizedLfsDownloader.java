package com.solrevex.git.jgit;

import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitTransportException;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.lfs.Lfs;
import org.eclipse.jgit.lfs.LfsPointer;
import org.eclipse.jgit.lfs.SmudgeFilter;
import org.eclipse.jgit.lfs.lib.AnyLongObjectId;

/**
 * Basic synchronization to avoid trying to download the same blob twice per repo.
 *
 */
class SynchronizedLfsDownloader {

	private final AbstractJGitRepository repository;

	private final Map<AnyLongObjectId, Object> downloadMutexes = new ConcurrentHashMap<>();

	SynchronizedLfsDownloader(AbstractJGitRepository repository) {
		this.repository = repository;
	}

	/**
	 * Smudges the given LFS pointer file, synchronized on the underlying object id.
	 *
	 * @param file
	 * 		the file to smudge, can be a regular file, in which case the input is returned
	 * @return the smudged file, or the input if the file was not smudged
	 * @throws IOException
	 * 		if the file could not be accessed
	 * @throws GitException
	 * 		if reading the pointer or downloading failed
	 */
	Path smudgeSingleFile(Path file) throws IOException, GitException {
		// only small files can be LFS pointers
		if (!repository.lfsEnabled || file == null || !Files.exists(file) || Files.isDirectory(file) || Files.size(file) > 200L) {
			return file;
		}
		LfsPointer pointer = repository.getPointer(file);
		if (pointer == null) {
			return file;
		}
		Lfs lfs = new Lfs(repository.repo);
		Path mediaFile = lfs.getMediaFile(pointer.getOid());
		if (Files.exists(mediaFile)) {
			// A media file can exist while another thread is still downloading it. A registered
			// mutex marks that download as in progress.
			Object downloadMutex = downloadMutexes.get(pointer.getOid());
			if (downloadMutex == null) {
				return mediaFile;
			}
			// Entering the mutex blocks until the downloading thread leaves its synchronized
			// block.
			synchronized (downloadMutex) {
				// wait until another thread finished the download
			}
			return mediaFile;
		}
		// computeIfAbsent gives every caller for the same oid one shared mutex. The recheck inside
		// keeps a second caller from downloading again.
		synchronized (downloadMutexes.computeIfAbsent(pointer.getOid(), k -> new Object())) {
			try {
				if (!Files.exists(mediaFile)) {
					SmudgeFilter.downloadLfsResource(lfs, repository.repo, pointer);
				}
			} catch (FileAlreadyExistsException fae) {
				// A concurrent writer may have created the file first. That counts as success when
				// the media file is present.
				if (!Files.exists(mediaFile)) {
					throw new GitTransportException(fae);
				}
			} catch (IOException io) {
				// A failed download leaves no partial media file behind. The entry stays, so a waiting
				// caller retries under the same registered mutex.
				Files.deleteIfExists(mediaFile);
				throw new GitTransportException(io);
			}
			// Removing the entry once the media file is complete keeps the map from growing, and
			// later callers then skip locking altogether.
			downloadMutexes.remove(pointer.getOid());
		}
		return mediaFile;
	}

}
