/*
 * Lists, measures and searches folders reached through the Storage Access Framework. It turns
 * virtual "saf" paths into document Uris with SAF.resolveUriSafe and reads their children through
 * SAF.query cursors or SAF.listChildren entries. fillList fills an ItemList from a cursor and
 * records a message resource in lastError, which getLastError returns; when a folder can't be
 * queried it may switch the path to the "root" scheme. getSpace, getInfo, countChildren and both
 * sumEntries compute free space, sizes and child counts. findFiles walks the tree depth-first
 * through the recursive searchDirectory, reporting matches to a listener and checking cancellation
 * after each child.
 */
package app.saf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;

import app.browse.ArchivePath;
import app.browse.Archives;
import app.browse.ArchiveProvider;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.filelist.SearchItem;
import app.fs.BaseFileSystem;
import app.task.BitFlags;
import app.util2.Cancellable;
import app.util2.TextHelper;

import io.norvania.IoUtils;

import storage.ApkInfoReader;

import xx.helldevs.hellarchiver.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

/**
 * ArchiveProvider for files accessed through the Storage Access Framework.
 */
public final class SafFileOps implements ArchiveProvider {
    /**
     * Message resource from the last listing, 0 when none; reset at the start of each fillList
     * call and returned by getLastError.
     */
    public int lastError = 0;

    @Override
    public final boolean supports(ArchivePath file) {
        return file.isSaf();
    }

    @Override
    public final int getLastError() {
        return lastError;
    }

    @Override
    public final int getCapabilities(ArchivePath file) {
        return 17;
    }

    @Override
    public final boolean fillList(ArchivePath in, ItemList items, int mode) {
        // Non-SAF paths are refused before lastError is reset, so the previous listing's message
        // is kept.
        if (!in.isSaf())
            return false;

        lastError = 0;
        items.clear();

        if (BitFlags.hasFlag(mode, 4))
            items.add(0, new FileItem("..", (byte) 3));

        // origSize is taken after the optional "..", so a folder whose only item is ".." still
        // counts as empty at the end.
        int origSize = items.size();
        // Unless flag 32 is set, names starting with a dot are skipped.
        boolean showHideFlag = !BitFlags.hasFlag(mode, 32);

        Cursor c = null;
        try {
            // Mode 1 is the same mode countChildren and fromPath use before querying children; a
            // null Uri leaves the cursor null and falls into the branch below.
            Uri dirUri = SAF.resolveUriSafe(1, in.path);
            if (dirUri != null)
                c = SAF.query(dirUri, SAF.DOCUMENT_PROJECTION);
            // With no cursor, flag 2 records access denied but returns true with only the optional
            // "..". Otherwise the path is rewritten to its root form when one exists, the scheme
            // becomes "root" and false is returned.
            if (c == null) {
                if (BitFlags.hasFlag(mode, 2))
                    lastError = R.string.MES_ACCESS_DENIED;
                else {
                    String opath = ApkInfoReader.toRootPath(in.path);
                    if (opath != null)
                        in.setPath(opath);

                    in.setScheme("root");
                    return false;
                }
                return true;
            }
            int count = c.getCount();
            // The extra slot covers the ".." entry that may already be in the list.
            items.ensureCapacity(count + 1);
            byte xdot = 0;
            try {
                // A getDirType failure leaves xdot at 0; xdot is only used to classify subfolders
                // through getEntryType.
                xdot = BaseFileSystem.getDirType(in.getNativePath(), true);
            } catch (Exception ignored) {
            }
            while (c.moveToNext()) {
                String fsName = c.getString(0);
                // The isEmpty check keeps charAt(0) from throwing on an empty name.
                if (showHideFlag && !fsName.isEmpty() && fsName.charAt(0) == '.')
                    continue;

                // Rows that are not directories keep type -1 and flags 0; only rows whose column 1
                // equals the directory MIME type become type 4.
                byte type = (byte) -1;
                byte ffls = 0;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1))) {
                    type = (byte) 4;
                    ffls = BaseFileSystem.getEntryType(fsName, xdot);
                }

                // Column 0 is the name; columns 3 and 2 are passed in that order.
                items.add(new FileItem(fsName, type, ffls, c.getLong(3), c.getLong(2)));
            }
            // Example: with flag 4 and no children, size is 1 and origSize is 1, so
            // MES_EMPTY_FOLDER is set while true is still returned.
            if (items.size() <= origSize)
                lastError = R.string.MES_EMPTY_FOLDER;
        } catch (Exception e) {
            // Any exception gives access denied and false, skipping setScheme("saf"); the finally
            // block still closes the cursor.
            lastError = R.string.MES_ACCESS_DENIED;
            return false;
        } finally {
            IoUtils.closeQuietly(c);
        }
        in.setScheme("saf");
        return true;
    }

    @Override
    public final Archives.ArchiveEntry getSpace(ArchivePath file) {
        // Os.fstatvfs needs API 21, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !file.isSaf())
            return null;

        Uri uri = SAF.resolveUriSafe(0, file.path);
        if (uri == null)
            return null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ZApp.getResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                StructStatVfs stat = Os.fstatvfs(pfd.getFileDescriptor());
                // Free bytes are f_bavail*f_bsize and total bytes f_blocks*f_bsize; for example,
                // 1000 available blocks of 4096 bytes give 4,096,000 free.
                return new Archives.ArchiveEntry("Storage Access Framework", stat.f_bavail * stat.f_bsize, stat.f_blocks * stat.f_bsize);
            }
        } catch (Exception ignored) {
        } finally {
            IoUtils.closeQuietly(pfd);
        }
        // Reached when the descriptor is null or opening or fstatvfs threw.
        return null;
    }

    @Override
    public final Archives.FileInfo getInfo(ArchivePath file, Cancellable cancel) {
        if (!file.isSaf())
            return null;

        try {
            Archives.FileInfo fi = new Archives.FileInfo();
            SAF.DocEntry entry = SAF.getEntry(file.path);
            // A missing entry and a thrown exception both yield null.
            if (entry == null)
                return null;
            if (entry.isDirectory) {
                // An entry without its own uri falls back to resolveUriSafe(0, file.path).
                Uri uri = entry.uri != null ? entry.uri : SAF.resolveUriSafe(0, file.path);
                // When no Uri resolves, the directory's info is returned as freshly constructed.
                if (uri != null)
                    SAF.countRecursive(uri, new String[]{"mime_type", "_size", "document_id"}, fi, cancel, 0);
            } else {
                fi.isFile = true;
                fi.modifiedTime = entry.lastModified;
                fi.size = entry.size;
                fi.encrypted = false;
            }
            return fi;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final Archives.FileInfo sumEntries(ArchivePath file, String[] items, Cancellable cancel) {
        if (!file.isSaf())
            return null;

        // Only sizes are summed, missing entries are skipped and cancel is never checked; items a
        // of 10 bytes and a missing b give 10.
        Archives.FileInfo fi = new Archives.FileInfo();
        for (String item : items) {
            SAF.DocEntry entry = SAF.getEntry(BitFlags.joinPath(file.path, item));
            if (entry != null)
                fi.size += entry.size;
        }
        return fi;
    }

    @Override
    public final Archives.FileInfo sumEntries(ArchivePath[] paths, String[] items, Cancellable cancel) {
        // Only paths[0] is checked; paths[i] pairs with items[i], so paths must be at least as
        // long as items.
        if (!paths[0].isSaf())
            return null;

        Archives.FileInfo fi = new Archives.FileInfo();
        for (int i = 0; i < items.length; ++i) {
            SAF.DocEntry entry = SAF.getEntry(BitFlags.joinPath(paths[i].path, items[i]));
            if (entry != null)
                fi.size += entry.size;
        }
        return fi;
    }

    @Override
    public final boolean findFiles(ArchivePath in, String path, int[] type, int flags, Archives.ExtractListener listener, Cancellable cancel) {
        if (!in.isSaf())
            return false;

        SAF.DocEntry entry = SAF.getEntry(in.path);
        if (entry != null && entry.isDirectory) {
            // Only the first pattern from toSearchPatterns is used.
            final Pattern pattern = Pattern.compile(TextHelper.toSearchPatterns(path, false)[0]);
            try {
                ArrayList<SAF.DocEntry> children = SAF.listChildren(entry.uri, null);
                if (children != null) {
                    int totalItems = children.size();
                    int progress = 0;
                    for (SAF.DocEntry child : children) {
                        // The folder itself is never matched; each child subtree is searched, then
                        // progress is reported as a percentage, so 4 children give 25, 50, 75,
                        // 100.
                        searchDirectory(child, in.path, pattern, type, flags, listener, cancel);
                        // Cancellation returns false before that child's progress is reported.
                        if (cancel != null && cancel.isCancelled())
                            return false;

                        listener.onProgress(100 * (++progress) / totalItems);
                    }
                }
            } catch (Exception ignored) {
            }
            // Errors while listing or searching are swallowed, and true is still returned once the
            // folder was a directory.
            return true;
        }
        return false;
    }

    @Override
    public final SearchResultList keepExisting(SearchResultList files) {
        SearchResultList result = new SearchResultList(files.size());
        Uri uri;
        for (FileItem file : files) {
            // Each item is cast to SearchItem; node path and name are joined with '/' and kept
            // only if the Uri still exists, in input order.
            String fullPath = ((SearchItem) file).node.path + '/' + ((SearchItem) file).name;
            uri = SAF.resolveUriSafe(0, fullPath);
            if (uri != null && SAF.exists(uri))
                result.addItem((SearchItem) file);
        }
        return result;
    }

    @Override
    public final int countChildren(String item, ArchivePath filePath) {
        String path = BitFlags.joinPath(filePath.path, item);
        Uri uri = SAF.resolveUriSafe(1, path);
        // -1 means the path didn't resolve or the query gave no cursor; otherwise the cursor's row
        // count is returned.
        int result = -1;
        if (uri != null) {
            Cursor c = SAF.query(uri, SAF.MIME_PROJECTION);
            if (c != null) {
                result = c.getCount();
                IoUtils.closeQuietly(c);
            }
        }
        return result;
    }

    public static void searchDirectory(SAF.DocEntry dir, String path, Pattern pattern, int[] type, int flags, Archives.ExtractListener listener, Cancellable cancel) {
        try {
            if (cancel != null && cancel.isCancelled())
                return;

            // Both the pattern and the type check see the name lowercased in the default locale.
            String lfname = dir.name.toLowerCase(Locale.getDefault());
            if (pattern.matcher(lfname).matches() && Archives.matchesTypes(lfname, type)) { // matches pattern
                Archives.FileInfo item = new Archives.FileInfo();
                item.isFile = !dir.isDirectory;
                item.modifiedTime = dir.lastModified;
                item.size = dir.size;
                // A match is reported under the parent's path as a "saf" ArchivePath, with the
                // entry's own name.
                listener.onFile(item, new ArchivePath("saf", path), dir.name, null);
            }
            // Flag 1 stops descent; otherwise the path grows by this entry's name, so file c
            // inside a/b is reported under path + "/a/b".
            if (dir.isDirectory && !BitFlags.hasFlag(flags, 1)) {
                ArrayList<SAF.DocEntry> children = SAF.listChildren(dir.uri, null);
                if (children == null)
                    return;

                for (final SAF.DocEntry child : children) {
                    searchDirectory(child, path + '/' + dir.name, pattern, type, flags, listener, cancel);
                    // Cancellation is checked after each child so a long subtree stops promptly;
                    // any exception ends only this subtree.
                    if (cancel != null && cancel.isCancelled())
                        return;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
