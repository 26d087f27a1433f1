package archive;

import app.archive.ArgFormatter;
import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.task.BitFlags;
import app.util2.Cancellable;
import app.util2.TextHelper;

import archive.cache.ArchiveCache;
import archive.cache.ArchiveCacheManager;
import archive.cache.CacheNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

/**
 * Serves archive paths from the shared ArchiveCacheManager singleton. The status field is per
 * instance and is overwritten by every fillList call, so concurrent listings through one
 * handler share it.
 */
public final class ArchiveHandler implements ArchiveProvider {

    /**
     * Holds 0 or a message resource id chosen by the last fillList call, and getLastError
     * returns it. Callers read it after a listing to learn why nothing was shown.
     */
    public int status = 0;

    @Override
    public final boolean supports(ArchivePath path) {
        return path.isArchive();
    }

    /**
     * Recursively searches an archive directory tree for files matching the given pattern and type filter,
     * notifying each match to the listener. Recursion stops if cancellation is requested.
     *
     * @param scheme    Scheme used for the resulting paths
     * @param authority Archive path used for the resulting paths
     * @param path      Current directory path within the archive
     * @param pattern   Compiled regex pattern matched against the lower-cased filename
     * @param types     File types to filter results by
     * @param listener  Callback to notify of each matched file
     * @param cTaskStop Optional cancellation signal; checked before listing and after each entry
     */
    public static void searchRecursive(String scheme, String authority, String path, java.util.regex.Pattern pattern, int[] types, Archives.ExtractListener listener, Cancellable cTaskStop) {
        // Any exception ends only the current branch and is never reported. Sibling branches
        // already visited keep the matches they delivered. Each nesting level adds one stack
        // frame.
        try {
            if (cTaskStop != null && cTaskStop.isCancelled()) {
                return;
            }

            ArrayList<FileItem> items = new ArrayList<>();
            ArchiveCacheManager.getInstance().fillChildren(path, items);

            for (FileItem item : items) {
                String name = item.name;
                try {
                    // Normalize name for case-insensitive pattern matching
                    name = name.toLowerCase(java.util.Locale.getDefault());
                } catch (Exception ignored) {
                }

                if (pattern.matcher(name).matches() && Archives.matchesTypes(name, types)) {
                    Archives.FileInfo fi = new Archives.FileInfo();
                    fi.isFile = !item.isFolder();
                    fi.modifiedTime = item.getDateOrZero();
                    fi.size = item.size;
                    // Construct the full ArchivePath for this node
                    ArchivePath itemPath = new ArchivePath(scheme, authority, path);
                    listener.onFile(fi, itemPath, item.name, item.linkTarget);
                }

                // Recurse into subdirectories
                if (item.isFolder()) {
                    // Child paths always end in "/", matching the form findFiles gives
                    // archivePath. For example "a/" and "b" give "a/b/".
                    searchRecursive(scheme, authority, path + item.name + "/", pattern, types, listener, cTaskStop);
                }

                if (cTaskStop != null && cTaskStop.isCancelled()) {
                    return;
                }
            }
        } catch (Exception e) {
            // Any error ends this branch of the search
        }
    }

    /**
     * Counts the entries of the child folder name in the cached archive listing, or -1 if there is no cache.
     */
    @Override
    public final int countChildren(String name, ArchivePath path) {
        ArchiveCacheManager arcMgr = ArchiveCacheManager.getInstance();
        String fullPath = BitFlags.joinPath(path.fragment, name);

        // Read the cache under the manager's read lock
        ReentrantReadWriteLock lock = arcMgr.rwl;
        // The cache is read under the read lock so a writer cannot replace it during the lookup.
        // The result is -1 when no cache is loaded.
        try {
            lock.readLock().lock();
            ArchiveCache cache = arcMgr.cache;
            return cache == null ? -1 : cache.countChildren(fullPath);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Searches files within an archive matching the given pattern and type filter.
     * Queries the cache first; falls back to listing and recursive search if the cache gives no result.
     */
    @Override
    public final boolean findFiles(ArchivePath archive, String filter, int types[], int flags, Archives.ExtractListener listener, Cancellable cTaskStop) {
        if (!archive.isArchive()) return false;

        String path = archive.path;
        String archivePath = archive.fragment;
        // A trailing slash is added so child paths can be built by plain concatenation, e.g. "a/b"
        // becomes "a/b/". An empty fragment stays empty and denotes the root.
        if (!archivePath.isEmpty() && !archivePath.endsWith("/")) {
            archivePath = archivePath + "/";
        }
        String scheme = archive.scheme;
        // The method returns false only when the manager reports a different archive. If
        // matchesName throws, the search goes on.
        try {
            if (!ArchiveCacheManager.getInstance().matchesName(path))
                return false;
        } catch (Exception ignored) {
        }

        // Only the first pattern produced from the filter is used. Compilation happens outside the
        // try, so a pattern syntax error reaches the caller.
        Pattern fil = Pattern.compile(TextHelper.toSearchPatterns(filter, false)[0]);
        try {
            listener.onProgress(10);

            List<CacheNode> nodes = null;
            ArchiveCacheManager arcMgr = ArchiveCacheManager.getInstance();
            // Attempt fast retrieval from cache
            boolean filesOnly = !BitFlags.hasFlag(flags, 1);

            ReentrantReadWriteLock lock = arcMgr.rwl;
            try {
                lock.readLock().lock();
                ArchiveCache cache = arcMgr.cache;
                // A null result means no cache is loaded and triggers the fallback. An empty list
                // means no matches and skips it.
                nodes = cache == null ? null : cache.findMatches(archivePath, fil, filesOnly, cTaskStop);
            } finally {
                lock.readLock().unlock();
            }

            if (nodes == null) {
                // Fallback: Manual recursive search if cache is unavailable
                ArrayList<FileItem> items = new ArrayList<>();
                ArchiveCacheManager.getInstance().fillChildren(archivePath, items);
                // The leading slash is stripped only after listing. fillChildren sees the original
                // path, while the listener and recursion get the relative form.
                if (archivePath.startsWith("/"))
                    archivePath = archivePath.substring(1);
                int total = items.size();
                int current = 0;
                for (FileItem item : items) {
                    String name = item.name;
                    try {
                        name = name.toLowerCase(java.util.Locale.getDefault());
                    } catch (Exception ignored) {
                    }
                    if (fil.matcher(name).matches() && Archives.matchesTypes(name, types)) {
                        Archives.FileInfo fi = new Archives.FileInfo();
                        fi.isFile = !item.isFolder();
                        fi.modifiedTime = item.getDateOrZero();
                        fi.size = item.size;
                        ArchivePath arcPath = new ArchivePath(scheme, path, archivePath);
                        listener.onFile(fi, arcPath, item.name, item.linkTarget);
                    }
                    if (item.isFolder() && !BitFlags.hasFlag(flags, 1))
                        searchRecursive(scheme, path, archivePath + item.name + "/", fil, types, listener, cTaskStop);
                    if (cTaskStop != null && cTaskStop.isCancelled()) break;
                    // Progress counts top-level items only, using integer division: the 3rd of 12
                    // items reports 25. total is never 0 here because the loop body needs at least
                    // one item.
                    listener.onProgress((++current) * 100 / total);
                }
                return true;
            }

            // The cache path reports fixed milestones: 10 before the query, 66 after it, 100 at
            // the end.
            listener.onProgress(66);

            // Process cache results: filter by type and notify listener
            for (CacheNode node : nodes) {
                String name = node.name;
                if (!Archives.matchesTypes(name, types)) continue;
                CacheNode fileParent = node.parent;
                // Reconstruct absolute path from the node's position in the tree
                String absPath;
                // A node at the top (its parent is the nameless root) gets "". Otherwise ancestor
                // names are prepended: a parent "c" under "b" under "a" yields "/a/b/c".
                if (fileParent == null || fileParent.parent == null) {
                    absPath = "";
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append('/');
                    builder.append(fileParent.name);
                    for (CacheNode ancestor = fileParent.parent; ancestor.parent != null; ancestor = ancestor.parent) {
                        builder.insert(0, ancestor.name).insert(0, '/');
                    }
                    absPath = builder.toString();
                }

                Archives.FileInfo fi = new Archives.FileInfo();
                fi.isFile = !node.isDirectory();
                // The multiplication is done in long so large attribute values cannot overflow
                // int. For example, 3,000,000 * 1000 exceeds Integer.MAX_VALUE.
                fi.modifiedTime = node.attributes * 1000L;
                fi.size = node.size;
                ArchivePath arcPath = new ArchivePath(scheme, path, absPath);
                listener.onFile(fi, arcPath, name, null);
            }
            listener.onProgress(100);
        } catch (Exception e) {
            // Errors end the search silently
        }
        return true;
    }

    /**
     * Populates the provided ItemList with entries at the specified folder path within the archive.
     * Also updates internal status to reflect archive state (e.g., corrupt, password required, etc.).
     */
    @Override
    public final boolean fillList(ArchivePath path, ItemList items, int flags) {
        status = 0;
        if (!path.isArchive())
            return false;

        String arcName = path.path;
        String folder = path.fragment;
        items.clear();

        // Add parent directory entry if not at root
        if (BitFlags.hasFlag(flags, 4)) {
            // ".." is added when flag 4 is set, except for a URI path at its root, whose fragment
            // is at most one character such as "/".
            if (!path.isUri() || folder.length() > 1)
                items.add(0, new FileItem("..", (byte) 3));
        }
        // count records the entries present before listing. Comparing against it later shows
        // whether fillChildren added anything.
        int count = items.size();

        try {
            ArchiveCacheManager arcMgr = ArchiveCacheManager.getInstance();
            // When the manager already holds this archive and flag 1 is clear, the native library
            // is loaded only for cache states other than 0 and 3. In every other case it is always
            // loaded. A load failure returns true with at most the ".." entry.
            if (arcMgr.matchesName(arcName) && !BitFlags.hasFlag(flags, 1)) {
                int state = arcMgr.getStatus();
                if (state != 0 && state != 3) {
                    try {
                        ArgFormatter.loadNativeLib(path);
                    } catch (ArgFormatter.LoadException | UnsatisfiedLinkError ex) {
                        status = R.string.ERROR_7Z_LIB;
                        return true;
                    }
                }
            } else {
                try {
                    ArgFormatter.loadNativeLib(path);
                } catch (ArgFormatter.LoadException | UnsatisfiedLinkError ex) {
                    status = R.string.ERROR_7Z_LIB;
                    return true;
                }
            }

            int cache_status = arcMgr.getStatus();
            if (cache_status != 13) {
                arcMgr.fillChildren(folder, items);
                // Nothing was added, so the state is read again, because fillChildren may have
                // changed it. The state is then mapped to a message; any unknown code reads as an
                // empty folder.
                if (items.size() <= count) {
                    cache_status = ArchiveCacheManager.getInstance().getStatus();
                    // Translate cache status codes to user-facing messages
                    if (cache_status == 2)
                        status = R.string.ERROR_WRONG_PASSWORD;
                    else if (cache_status == 3)
                        status = R.string.MES_CORRUP_ARCHICHE;
                    else if (cache_status == 13)
                        status = R.string.MES_CANCEL_PROCES;
                    else if (cache_status == 200)
                        status = R.string.MES_ACCESS_DENIED;
                    else
                        status = R.string.MES_EMPTY_FOLDER;
                }
            } else status = R.string.MES_CANCEL_PROCES;

        } catch (Exception e) {
            // Errors leave the list as filled so far
            status = R.string.MES_CORRUP_ARCHICHE;
        }
        // This returns true for every archive path, even after an error. The outcome is reported
        // only through status.
        return true;
    }

    @Override
    public final SearchResultList keepExisting(SearchResultList items) {
        // Not supported for archives
        return null;
    }

    /**
     * Retrieves high-level metadata about the archive itself (format type, total size, etc.).
     */
    @Override
    public final Archives.ArchiveEntry getSpace(ArchivePath path) {
        if (!path.isArchive())
            return null;
        // The size comes from the manager's current archive regardless of path. fsDesc is "" when
        // no application context exists.
        long size = ArchiveCacheManager.getInstance().getTotalSize();
        Archives.ArchiveEntry arcEntry;
        String fsDesc = ZApp.instance == null ? "" : ZApp.instance.getResources().getString(R.string.FINFO_FS_TYPE_ARCHIVE);
        arcEntry = new Archives.ArchiveEntry(fsDesc, 0L, size);
        return arcEntry;
    }

    /**
     * Retrieves detailed file information for a specific entry within the archive, with cancellation support.
     */
    @Override
    public final Archives.FileInfo getInfo(ArchivePath path, Cancellable cTaskStop) {
        if (!path.isArchive())
            return null;
        try {
            return ArchiveCacheManager.getInstance().getEntryInfo(path.fragment, cTaskStop);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Retrieves aggregate file information for the named entries in one folder of the archive.
     */
    @Override
    public final Archives.FileInfo sumEntries(ArchivePath path, String[] names, Cancellable cTaskStop) {
        if (!path.isArchive())
            return null;
        try {
            ArrayList<String> items = new ArrayList<>();
            String folder = path.fragment;
            for (String file : names) {
                // Null names are skipped. Each remaining name is joined to the folder with "/",
                // e.g. "/docs" and "a.txt" give "/docs/a.txt".
                if (file != null)
                    items.add(folder + "/" + file);
            }
            return ArchiveCacheManager.getInstance().getEntriesInfo(items, cTaskStop);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Retrieves aggregate file information for multiple entries from different paths within the archive.
     */
    @Override
    public final Archives.FileInfo sumEntries(ArchivePath[] paths, String[] names, Cancellable cTaskStop) {
        // Only paths[0] is checked. paths must be non-empty and at least as long as names, because
        // it is indexed by i.
        if (!paths[0].isArchive())
            return null;
        try {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                if (paths[i] == null || names[i] == null)
                    continue;
                items.add(paths[i].fragment + "/" + names[i]);
            }
            return ArchiveCacheManager.getInstance().getEntriesInfo(items, cTaskStop);

        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the capability bits of this provider.
     */
    @Override
    public final int getCapabilities(ArchivePath path) {
        // The same constant is returned for every path.
        return 16;
    }

    /**
     * Returns the message resource id set by the last listing, or 0.
     */
    @Override
    public final int getLastError() {
        return status;
    }

}
