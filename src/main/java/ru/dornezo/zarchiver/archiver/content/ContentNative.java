/*
 * Implements ArchiveCache by passing every call, arguments and result unchanged, to one private
 * TreeArchiveCache. A listing fills it through addEntry and setArchiveInfo, and panels then read
 * entries, children, sizes, matches, password and status back from that same tree. Any rules on
 * call order or threads are the tree's own.
 */
package ru.dornezo.zarchiver.archiver.content;

import app.browse.Archives;
import app.filelist.FileItem;
import app.util2.Cancellable;

import archive.cache.ArchiveCache;
import archive.cache.CacheNode;
import archive.cache.TreeArchiveCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the listing cache that the archive engine keeps on its side (the engine can't be
 * had): ArchiveCacheManager.getOrCreateCache(true) picks it. The listing is kept in a Java tree
 * here, so it answers exactly as TreeArchiveCache does.
 */
public final class ContentNative implements ArchiveCache {
	/**
	 * The only state: it is created with the object and never replaced, so clear and reset empty
	 * it in place.
	 */
	private final TreeArchiveCache tree = new TreeArchiveCache();

	@Override
	public void addEntry(String pathname, long size, int attributes, int flags) {
		// Each entry reported during a listing goes straight into the tree, with nothing buffered
		// here.
		tree.addEntry(pathname, size, attributes, flags);
	}

	@Override
	public void clear() {
		tree.clear();
	}

	@Override
	public int getCount() {
		return tree.getCount();
	}

	@Override
	public long getTotalSize() {
		return tree.getTotalSize();
	}

	@Override
	public int getStatus() {
		return tree.getStatus();
	}

	@Override
	public Archives.FileInfo sumEntries(ArrayList<String> entries, Cancellable cancel) {
		return tree.sumEntries(entries, cancel);
	}

	@Override
	public String getArchivePath() {
		return tree.getArchivePath();
	}

	@Override
	public Archives.FileInfo getEntryInfo(String pathName, Cancellable cancel) {
		return tree.getEntryInfo(pathName, cancel);
	}

	@Override
	public void fillChildren(String folder, ArrayList<FileItem> dest) {
		tree.fillChildren(folder, dest);
	}

	@Override
	public void setArchiveInfo(String format, String path, int files, long size, int progress) {
		tree.setArchiveInfo(format, path, files, size, progress);
	}

	@Override
	public String getPassword() {
		return tree.getPassword();
	}

	@Override
	public String getHostPath() {
		return tree.getHostPath();
	}

	@Override
	public long getProcessed() {
		return tree.getProcessed();
	}

	@Override
	public void setPassword(String password) {
		tree.setPassword(password);
	}

	@Override
	public int getMaxCapacity() {
		return tree.getMaxCapacity();
	}

	@Override
	public String getFormat() {
		return tree.getFormat();
	}

	@Override
	public boolean hasPassword() {
		return tree.hasPassword();
	}

	@Override
	public boolean matchesSuffix(String suffix) {
		return tree.matchesSuffix(suffix);
	}

	@Override
	public List<CacheNode> findMatches(String subPath, Pattern pattern, boolean recursive, Cancellable cancel) {
		// Search, including its recursion and its cancellation checks, is left entirely to the
		// tree.
		return tree.findMatches(subPath, pattern, recursive, cancel);
	}

	@Override
	public int countChildren(String entryName) {
		return tree.countChildren(entryName);
	}

	@Override
	public void flushCache() {
		tree.flushCache();
	}

	@Override
	public void setStatus(int status) {
		tree.setStatus(status);
	}

	@Override
	public void reset(long archiveSize, String path) {
		// Resets the tree for a new archive path and size, in place.
		tree.reset(archiveSize, path);
	}

	@Override
	public float getProgress() {
		return tree.getProgress();
	}
}
