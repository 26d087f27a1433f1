/*
 * Keeps one process-wide cache of archive entries, plus a native NArc handle that is opened only
 * when first needed. The rwl lock guards the cache field: queries take the read lock and delegate
 * to the cache, while replacing or clearing it takes the write lock. The handleGuard monitor
 * guards the archive field. Replacing or clearing the cache also closes the handle, after the
 * write lock is released, so the next getArchive reopens it from the current path and type. While
 * no cache exists, every query returns a fixed fallback.
 */
package archive.cache;

import app.archive.ArchiveState;

import app.browse.Archives;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.archiver.content.ContentNative;

import app.util2.Cancellable;
import app.util2.TextHelper;
import app.filelist.FileItem;

public final class ArchiveCacheManager {
    /**
     * Created lazily in getInstance while holding the class lock.
     */
    public static ArchiveCacheManager __me;

    /**
     * Guards the cache reference and every call into the cache; queries take the read lock, and
     * replacing or clearing takes the write lock.
     */
    public final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    /**
     * Null until getOrCreateCache first runs; while null, each accessor returns null, 0 or -1
     * instead of delegating.
     */
    public ArchiveCache cache = null;

    /**
     * Opened lazily by getArchive and dropped by closeArchive; both write it only while holding
     * handleGuard.
     */
    public NArc archive = null;

    public final Object handleGuard = new Object();

    /**
     * Returns the shared cache, choosing ContentNative when seqOpt is true and TreeArchiveCache
     * otherwise; an existing cache of the matching kind is cleared and reused instead of replaced.
     * For example, a TreeArchiveCache followed by a call with seqOpt true is swapped for a new
     * ContentNative.
     */
    public static ArchiveCache getOrCreateCache(boolean seqOpt) {
        ArchiveCacheManager manager = getInstance();
        final ReentrantReadWriteLock rwl = manager.rwl;
        try {
            rwl.writeLock().lock();

            if (manager.cache != null && seqOpt == (manager.cache instanceof ContentNative)) {
                // Same type - reuse and clear
                manager.cache.clear();
            } else {
                manager.cache = seqOpt ? new ContentNative() : new TreeArchiveCache();
            }
        } finally {
            rwl.writeLock().unlock();
        }

        // The open handle belongs to the previous contents, so it is closed once the write lock is
        // released; the next getArchive opens a handle for the new path.
        manager.closeArchive();

        return manager.cache;
    }

    /**
     * Synchronized on the class so concurrent first calls create a single instance.
     */
    public static synchronized ArchiveCacheManager getInstance() {
        if (__me == null) {
            __me = new ArchiveCacheManager();
        }
        return __me;
    }

    /**
     * Empties the current cache in place, keeping its kind, then closes the handle; with no cache,
     * only the close is done.
     */
    public final void clearCache() {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.writeLock().lock();

            ArchiveCache cache = this.cache;
            if (cache != null) {
                cache.clear();
            }
        } finally {
            rwl.writeLock().unlock();
        }

        closeArchive();
    }

    public final void clearIfMatches(String path) {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.writeLock().lock();

            // Clears only when the cache's path ends with the given path and its status is exactly
            // 2; otherwise the cache is left untouched.
            if (cache != null && cache.matchesSuffix(path) && cache.getStatus() == 2) {
                cache.clear();
            }
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Returns the open handle, opening it on first use with the cache's path, the normalized type
     * from getArchiveType, and ArchiveState's value as password when ArchiveState is active for
     * that path. Returns null when there is no cache or no path, or when opening throws
     * NArcException.
     */
    public final NArc getArchive() {
        final ReentrantReadWriteLock rwl = this.rwl;
        ArchiveCache cache;
        try {
            rwl.readLock().lock();

            // Only the reference is read under the lock, and the lock is released before
            // handleGuard is taken.
            cache = this.cache;
        } finally {
            rwl.readLock().unlock();
        }

        if (cache == null) {
            return null;
        }

        // Serializes opening with closing so two callers cannot open two handles; getArchivePath
        // and getArchiveType take the read lock while this guard is held.
        synchronized (handleGuard) {
            final NArc archive = this.archive;
            if (archive != null) {
                return archive;
            }

            try {
                String path = getArchivePath();
                if (path == null) {
                    return null;
                }

                String password = ArchiveState.getInstance().isActiveFor(path) ? ArchiveState.getInstance().getValue(false) : null;
                this.archive = NArc.open(path, getArchiveType(), password);
            } catch (NArc.NArcException e) {
                // The archive stays unopened
            }

            return this.archive;
        }
    }

    public final long getTotalSize() {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache == null ? -1L : cache.getTotalSize();
        } finally {
            rwl.readLock().unlock();
        }
    }

    public final Archives.FileInfo getEntryInfo(String entry, Cancellable cancel) {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache == null ? null : cache.getEntryInfo(entry, cancel);
        } finally {
            rwl.readLock().unlock();
        }
    }

    public final void fillChildren(String path, ArrayList<FileItem> dest) {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            if (cache != null) {
                cache.fillChildren(path, dest);
            }
        } finally {
            rwl.readLock().unlock();
        }
    }

    public final Archives.FileInfo getEntriesInfo(ArrayList<String> entries, Cancellable cancel) {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache == null ? null : cache.sumEntries(entries, cancel);
        } finally {
            rwl.readLock().unlock();
        }
    }

    public final int getMaxCapacity() {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache == null ? 0 : cache.getMaxCapacity();
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Turns the cache's format label into a short lowercase type: it keeps the text before the
     * first '/', then the text before the first space. A label starting with "rar" becomes "rar5"
     * when it ends in " 5" and "rar" otherwise. For example, "Zip/Deflate" gives "zip", "RAR 5"
     * gives "rar5" and "7z Ultra" gives "7z".
     */
    public final String getArchiveType() {
        final ReentrantReadWriteLock rwl = this.rwl;
        String type;
        try {
            rwl.readLock().lock();

            if (cache == null) {
                return null;
            }

            type = cache.getFormat();
        } finally {
            rwl.readLock().unlock();
        }

        // The label is copied out under the read lock and parsed after the lock is released.
        if (type != null) {
            int i = type.indexOf('/');
            // A '/' at index 0, or no '/' at all, keeps the whole label, only lowercased.
            if (i > 0) {
                type = type.substring(0, i).trim();
                type = TextHelper.toLowerAscii(type);
            } else {
                type = TextHelper.toLowerAscii(type);
            }

            i = type.indexOf(' ');
            if (i > 0) {
                if (type.startsWith("rar")) {
                    type = type.endsWith(" 5") ? "rar5" : "rar";
                } else {
                    type = type.substring(0, i).trim();
                }
            }
        }

        return type;
    }

    public final int getStatus() {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache == null ? 0 : cache.getStatus();
        } finally {
            rwl.readLock().unlock();
        }
    }

    public final String getArchivePath() {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache == null ? null : cache.getArchivePath();
        } finally {
            rwl.readLock().unlock();
        }
    }

    public final boolean matchesName(String archiveName) {
        final ReentrantReadWriteLock rwl = this.rwl;
        try {
            rwl.readLock().lock();

            return cache != null && cache.matchesSuffix(archiveName);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Cancels pending work on the handle before taking handleGuard. It then rechecks the field
     * under the guard, because another thread may have closed and cleared it in between. A null
     * handle makes this a no-op.
     */
    public final void closeArchive() {
        final NArc archive = this.archive;
        if (archive != null) {
            archive.cancelPending();

            synchronized (handleGuard) {
                if (this.archive == null) {
                    return;
                }

                this.archive.cancelPending();
                this.archive.close();
                this.archive = null;
            }
        }
    }
}
