/*
 * Copies, moves and deletes entries between archive paths, walking directory trees recursively and
 * reporting each entry name, byte progress and errors to a callback that is also cast to
 * ArchiveTask for cancellation, overwrite questions and messages. copyTree and moveTree return an
 * int that is either a negative code (-1 error, -2 cancelled or aborted) or the overwrite answer
 * to carry into the next entry, so each recursive call feeds its result to the next sibling.
 * Single files end in copyFile, which picks a stream copier by API level. moveTree tries moveTo
 * first and falls back to copying and then deleting the source.
 */
package app.fileops;

import android.os.Build;
import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.OperationCanceledException;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import app.archive.task.ArchiveCallback;
import app.archive.task.ArchiveTask;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.task.BitFlags;

import io.norvania.IoUtils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import plugin.provider.PluginProvider;
import plugin.provider.ProviderInputStream;
import plugin.provider.ProviderOutputStream;

public final class FileTransfer {

    /**
     * Recursively copy an archive tree to a destination archive path.
     */
    public static int copyTree(ArchiveCallback callback, ArchiveFile source, ArchivePath dest,
                               int overwriteMode, int nameOffset, int depth) {
        // Returns -1 on an error, -2 when the task is cancelled or flag 8 is answered, otherwise
        // the overwrite mode for the next entry; 0 means the next conflict is asked again.
        ArchiveFile destFile = ArchiveFile.fileFor(dest);

        if (!source.isFile()) {
            // Directory: recursively copy children
            if (source.isDirectory() && !source.isSymlink()) {
                ArchiveFile[] children = source.listFiles();
                String subPathStr = source.getDisplayName();
                boolean exists = destFile.childExists(subPathStr);
                // Copying a directory into its own parent would collide with itself, so a "(Copy)"
                // name is made; an existing directory of the same name elsewhere is merged into
                // instead of being recreated.
                if (exists && source.getParentFile().equals(dest)) {
                    subPathStr = makeUniqueName(subPathStr, true, "Copy", destFile);
                    exists = false;
                }
                // Create destination directory
                if (!exists) {
                    try {
                        destFile.mkdirOrThrow(subPathStr);
                    } catch (Exception e) {
                        reportError(callback, source.getDisplayName(), e);
                        return -1;
                    }
                }

                // The mode returned by each child feeds the next one, so an answer carrying flag
                // 16 also applies to later siblings and their subtrees.
                int i = 0;
                int len = children.length;
                int mode = overwriteMode;
                while (i < len) {
                    ArchiveFile child = children[i];
                    // Beyond 50 levels children are not copied at all, yet the loop still checks
                    // cancellation and moves on to the next child.
                    if (depth < 50) {
                        ArchivePath childDest = new ArchivePath(subPathStr, dest);
                        mode = copyTree(callback, child, childDest, mode, nameOffset, depth + 1);
                    }
                    if (((ArchiveTask) callback).isCancelled()) {
                        return -2;
                    }
                    if (mode < 0) {
                        return mode;
                    }
                    i++;
                }
                return mode;
            }
            // Entries that are neither files nor plain directories, such as symlinked directories,
            // are skipped with the mode unchanged.
            return overwriteMode;
        }

        // File: copy single file
        callback.onFileName(source.getPath().substring(nameOffset));
        callback.onSize(0L);
        String subPathStr = source.getDisplayName();
        boolean exists = destFile.childExists(subPathStr);
        ArchiveFile destinationFile = null;
        int resultMode = overwriteMode;

        // A clash with a file in another directory is asked about only when no mode is carried in;
        // a file copied into its own directory gets a "(Copy)" name without asking.
        if (exists) {
            if (!source.getParentFile().equals(dest)) {
                ArchivePath conflictPath = new ArchivePath(subPathStr, dest);
                ArchiveFile conflictFile = ArchiveFile.fileFor(conflictPath);
                if (overwriteMode == 0) {
                    overwriteMode = ((ArchiveTask) callback).askOverwrite(conflictFile, source);
                }
                // Only an answer with flag 16 is passed on to the following entries
                resultMode = BitFlags.hasFlag(overwriteMode, 16) ? overwriteMode : 0;
                // Flag 8 aborts the whole operation with -2, flag 2 skips this file, flag 4 keeps
                // both by picking a free numbered name, and any other answer writes over the
                // existing entry.
                if (BitFlags.hasFlag(overwriteMode, 8)) {
                    return -2;
                }
                if (BitFlags.hasFlag(overwriteMode, 2)) {
                    return resultMode;
                }
                if (BitFlags.hasFlag(overwriteMode, 4)) {
                    String newName = makeUniqueName(subPathStr, false, null, destFile);
                    subPathStr = newName;
                    exists = false;
                } else {
                    destinationFile = conflictFile;
                }
            } else {
                subPathStr = makeUniqueName(subPathStr, false, "Copy", destFile);
                exists = false;
            }
        }

        // exists is still true only in the overwrite case, which tells copyFile the target may be
        // longer than the new data and need truncating.
        if (!copyFile(callback, source, destinationFile == null ? ArchiveFile.fileFor(new ArchivePath(subPathStr, dest)) : destinationFile, exists)) {
            return -1;
        }
        return resultMode;
    }

    /**
     * A negative source length() falls back to in.available().
     * Truncation happens only when the new size is smaller than the destination's value. If the
     * task was cancelled, the destination is deleted after both streams are closed.
     */
    public static boolean copyFile(ArchiveCallback callback, ArchiveFile src, ArchiveFile dst, boolean truncate) {
        // Returns true only when the whole source was copied without cancellation; an exception is
        // reported through reportError and gives false.
        InputStream in = null;
        OutputStream out = null;
        try {
            // The output is opened before the input, with the source length passed along, so a
            // target that cannot be written fails before the source is touched.
            out = dst.openOutputStream(src.length());
            if (out == null) {
                throw new Exception("Failed to open");
            }
            in = src.openInputStream();
            long srcSize = src.length();
            long size = srcSize < 0 ? (long) in.available() : srcSize;
            boolean doTruncate = truncate && size < dst.length();
            // FileUtils.copy with a progress listener and cancellation signal exists only from API
            // 29, so older devices use the manual buffer loop.
            if (Build.VERSION.SDK_INT < 29) {
                return copyStreamLegacy(callback, in, size, out, doTruncate);
            }
            return copyStreamNio(callback, in, size, out, doTruncate);
        } catch (Exception e) {
            reportError(callback, src.getDisplayName(), e);
            return false;
        } finally {
            // Cancellation, not the outcome of the copy, decides cleanup: a failed but uncancelled
            // copy keeps its partial target, while a cancelled one is deleted after both streams
            // are closed.
            boolean success = !((ArchiveTask) callback).isCancelled();
            IoUtils.closeQuietly(in);
            if (success) {
                // The timestamp is set while out is still open because setLastModified receives
                // the stream; a source time of zero or less leaves the destination time alone.
                long srcTime = src.lastModified();
                if (srcTime > 0L) {
                    dst.setLastModified(srcTime, out);
                }
            }
            IoUtils.closeQuietly(out);
            if (!success) {
                deleteEntry(dst);
            }
        }
    }

    /**
     * Returns true only when not cancelled and at least totalSize bytes went through; each onSize
     * call receives the bytes read since the previous report.
     */
    public static boolean copyStreamLegacy(ArchiveCallback callback, InputStream in, long totalSize, OutputStream out, boolean truncate) throws IOException {
        // Report progress about every percent, but not below 256 KiB
        long readTotal = totalSize / 100;
        // For example, a 100 MiB total reports about every 1 MiB, while a 10 MiB total gives
        // 104857 and is raised to 262144.
        if (readTotal < 262144) {
            readTotal = 262144;
        }
        byte[] buffer = new byte[8192];
        long accumulated = 0;
        long copied = 0;
        // Cancellation is checked only at report points, so roughly one interval of data can still
        // be written after a cancel.
        for (int bytesRead; (bytesRead = in.read(buffer, 0, 8192)) != -1; ) {
            out.write(buffer, 0, bytesRead);
            accumulated += (long) bytesRead;
            if (accumulated >= readTotal) {
                callback.onSize(accumulated);
                copied += accumulated;
                accumulated = 0;
                if (((ArchiveTask) callback).isCancelled()) {
                    return false;
                }
            }
        }
        // The remainder below the interval is reported here, so all onSize calls together add up
        // to the bytes read.
        callback.onSize(accumulated);
        out.flush();
        if (!((ArchiveTask) callback).isCancelled() && copied + accumulated >= totalSize) {
            // Truncation cuts off the old tail when writing over a longer file; it needs API 21
            // and a plain FileOutputStream, and any other stream keeps the tail.
            if (truncate && Build.VERSION.SDK_INT >= 21 && (out instanceof FileOutputStream)) {
                IoUtils.truncate((FileOutputStream) out, totalSize);
            }
            return true;
        }
        return false;
    }

    /**
     * Status flag 1 on the task records that preallocation could not be done, so later files of
     * the same task skip the attempt; files of 4096 bytes or less are never preallocated.
     */
    public static boolean copyStreamNio(final ArchiveCallback callback, final InputStream in, final long totalSize, final OutputStream out, boolean truncate) throws IOException {
        try {
            if (!BitFlags.hasFlag(((ArchiveTask) callback).status, 1) && totalSize > 4096 && (out instanceof FileOutputStream)) {
                StorageManager storageManager = ((ArchiveTask) callback).service.getSystemService(StorageManager.class);
                FileOutputStream fos = (FileOutputStream) out;
                boolean allocated = false;
                try {
                    FileDescriptor fd = fos.getFD();
                    if (storageManager.isAllocationSupported(fd)) {
                        storageManager.allocateBytes(fd, totalSize);
                        allocated = true;
                    }
                } catch (IOException e) {
                    // Allocation failed
                }
                // Both an unsupported descriptor and an IOException from allocateBytes end here;
                // the copy still goes ahead without a reservation.
                if (!allocated) {
                    // Do not try to preallocate again for this task
                    ((ArchiveTask) callback).status |= 1;
                }
            }

            final CancellationSignal cancellationSignal = new CancellationSignal();
            // DirectExecutor runs each progress callback on this thread, inside the copy, so the
            // cancel check happens between chunks.
            long copied = FileUtils.copy(in, out, cancellationSignal, new DirectExecutor(),
                    new FileUtils.ProgressListener() {
                        // The listener receives running totals while onSize expects increments, so
                        // previous keeps the last total to compute the difference.
                        private long previous = 0;

                        @Override
                        public final void onProgress(long bytesCopied) {
                            if (((ArchiveTask) callback).isCancelled()) {
                                // Cancelling the signal makes FileUtils.copy stop with
                                // OperationCanceledException, which the catch below turns into
                                // false.
                                cancellationSignal.cancel();
                            }
                            callback.onSize(bytesCopied - previous);
                            previous = bytesCopied;
                        }
                    });
            out.flush();
            // copied is the byte count returned by FileUtils.copy; a short count or a cancel
            // returns false without truncating.
            if (!((ArchiveTask) callback).isCancelled() && copied >= totalSize) {
                if (truncate && (out instanceof FileOutputStream)) {
                    IoUtils.truncate((FileOutputStream) out, totalSize);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            if (e instanceof IOException) {
                // For provider-backed streams the provider's own error text, when it has one,
                // replaces the IOException; the output stream is checked before the input.
                String pluginError = null;
                if (out instanceof ProviderOutputStream) {
                    pluginError = PluginProvider.getError(((ProviderOutputStream) out).location);
                } else if (in instanceof ProviderInputStream) {
                    pluginError = PluginProvider.getError(((ProviderInputStream) in).location);
                }
                if (pluginError != null) {
                    throw new IOException(pluginError);
                }
            }
            if (e instanceof OperationCanceledException) {
                return false;
            }
            // Any other exception goes up to copyFile, which reports it and returns false.
            throw e;
        }
    }

    /**
     * Deletes depth-first so each directory's children are removed before the directory itself; a
     * delete that throws is reported and the walk continues with the rest.
     */
    public static void deleteTree(ArchiveCallback callback, ArchiveFile file, int nameOffset) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            ArchiveFile[] children = file.listFiles();
            for (ArchiveFile child : children) {
                deleteTree(callback, child, nameOffset);
            }
        }
        callback.onFileName(file.getPath().substring(nameOffset));
        try {
            file.delete();
        } catch (Exception e) {
            reportError(callback, file.getDisplayName(), e);
        }
    }

    /**
     * Works like deleteTree without name reporting: files whose path equals one of excludePaths
     * are kept, while directories are always descended into and then asked to delete themselves.
     */
    public static void deleteTreeExcept(ArchiveCallback callback, ArchiveFile file, ArchivePath[] excludePaths) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            ArchiveFile[] children = file.listFiles();
            for (ArchiveFile child : children) {
                boolean exclude = false;
                if (excludePaths != null && !child.isDirectory()) {
                    for (ArchivePath excludePath : excludePaths) {
                        if (child.path.equals(excludePath)) {
                            exclude = true;
                            break;
                        }
                    }
                    if (exclude) {
                        continue;
                    }
                }
                deleteTreeExcept(callback, child, excludePaths);
            }
        }
        try {
            file.delete();
        } catch (Exception e) {
            reportError(callback, file.getDisplayName(), e);
        }
    }

    /**
     * Append a "(suffix)" or numbered "(suffix n)" to the name until it is free in the directory.
     */
    public static String makeUniqueName(String name, boolean isDirectory, String suffix, ArchiveFile directory) {
        int dotIndex;
        String extension;
        // The extension is split off only for files whose last dot has at least one character
        // after it, so "a.txt" keeps ".txt" but "a." and directories keep the whole name.
        if (!isDirectory && (dotIndex = name.lastIndexOf('.')) >= 0 && dotIndex + 1 < name.length()) {
            String baseName = name.substring(0, dotIndex);
            extension = name.substring(dotIndex);
            name = baseName;
        } else {
            extension = "";
        }
        // The loop builds at least one candidate, so the result never equals the bare input. With
        // suffix "Copy", "a.txt" tries "a(Copy).txt", then "a(Copy 2).txt", "a(Copy 3).txt"; with
        // a null suffix it tries "a(1).txt", "a(2).txt" and on.
        int number = 1;
        String candidate;
        do {
            if (number == 1 && suffix != null) {
                candidate = name + "(" + suffix + ")" + extension;
            } else {
                candidate = new StringBuilder().append(name).append("(").append(suffix == null ? "" : suffix.concat(" ")).append(number)
                        .append(")").append(extension).toString();
            }
            number++;
        } while (directory.childExists(candidate));
        return candidate;
    }

    /**
     * Turns both a false return and an exception from delete into false, for cleanup where the
     * cause is not reported.
     */
    public static boolean deleteEntry(ArchiveFile file) {
        try {
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Recursively move an archive tree to a destination.
     */
    public static int moveTree(ArchiveCallback callback, ArchiveFile source, ArchiveFile dst,
                               int overwriteMode, int nameOffset, int depth) {
        // Uses the same return convention as copyTree. At the top level a missing destination lets
        // the whole source move with one moveTo; deeper levels and existing destinations go entry
        // by entry.
        ArchivePath dstPath = dst.path;
        if (depth == 0 && !dst.exists() && source.moveTo(dstPath)) {
            // Direct rename succeeded
            return overwriteMode;
        }

        if (!source.isFile()) {
            // Directory: move recursively (rename children)
            if (!source.isDirectory()) {
                // A non-file that is not a directory cannot be moved and counts as an error.
                return -1;
            }

            ArchiveFile[] children;
            String subPath = source.getDisplayName();
            // When the destination already holds a directory of this name the two are merged child
            // by child; otherwise one moveTo is tried first, and only if it fails is the directory
            // created and filled.
            if (dst.childExists(subPath)) {
                // Conflict: same name exists
                children = source.listFiles();
            } else {
                // Try rename directly
                boolean moved;
                try {
                    moved = source.moveTo(dstPath);
                } catch (Exception e) {
                    moved = false;
                }
                if (moved) {
                    return overwriteMode;
                }
                children = source.listFiles();
                try {
                    dst.mkdirOrThrow(subPath);
                } catch (Exception e) {
                    reportError(callback, subPath, e);
                    return -1;
                }
            }

            // Move each child
            String childDestName = source.getDisplayName();
            // Children go into dst/name, which is either the directory just created or the one
            // being merged into.
            ArchivePath childDestBase = new ArchivePath(childDestName, dstPath);
            ArchiveFile childDst = ArchiveFile.fileFor(childDestBase);
            int mode = overwriteMode;

            for (ArchiveFile child : children) {
                // Past 50 levels children are left where they are instead of being moved.
                if (depth < 50) {
                    mode = moveTree(callback, child, childDst, mode, nameOffset, depth + 1);
                }
                if (((ArchiveTask) callback).isCancelled()) {
                    return -2;
                }
                if (mode < 0) {
                    return mode;
                }
            }

            // The emptied source directory is removed last; a failure is only reported and does
            // not change the result.
            try {
                source.delete();
            } catch (Exception e) {
                reportError(callback, source.getDisplayName(), e);
            }
            return mode;
        }

        // File: move single file
        callback.onFileName(source.getPath().substring(nameOffset));
        callback.onSize(0L);
        String fileName = source.getDisplayName();
        boolean fileConflict = dst.childExists(fileName);
        ArchiveFile conflictFile = null;
        int resultMode = overwriteMode;
        // 0: no conflict, 1: overwrite the existing file, 2: renamed
        int conflictState = 0;

        if (fileConflict) {
            // File exists - skip same-name moves
            if (source.getParentFile().equals(dstPath)) {
                return overwriteMode;
            }

            ArchiveFile destFile = null;
            // The question is asked only when no mode is carried in; with a carried mode destFile
            // stays null and the target is rebuilt below from the same name and directory.
            if (overwriteMode == 0) {
                ArchivePath conflictPath = new ArchivePath(fileName, dstPath);
                destFile = ArchiveFile.fileFor(conflictPath);
                overwriteMode = ((ArchiveTask) callback).askOverwrite(destFile, source);
            }
            // Only an answer with flag 16 is passed on to the following entries
            resultMode = BitFlags.hasFlag(overwriteMode, 16) ? overwriteMode : 0;
            // Flag handling matches copyTree: 8 aborts with -2, 2 skips, 4 renames to a free
            // numbered name, anything else overwrites.
            if (BitFlags.hasFlag(overwriteMode, 8)) {
                return -2;
            }
            if (BitFlags.hasFlag(overwriteMode, 2)) {
                return resultMode;
            }
            if (BitFlags.hasFlag(overwriteMode, 4)) {
                String newName = makeUniqueName(fileName, false, null, dst);
                fileName = newName;
                conflictState = 2;
            } else {
                conflictFile = destFile;
                conflictState = 1;
            }
        }

        // Renamed and overwrite cases never try moveTo; they always copy and then delete the
        // source.
        if (conflictState == 0) {
            // No conflict: try a direct rename first
            boolean directRename;
            try {
                directRename = source.moveTo(dstPath);
            } catch (Exception e) {
                directRename = false;
            }
            if (directRename) {
                return resultMode;
            }
        }

        // Fallback: copy and delete source
        if (!copyFile(callback, source, conflictFile == null ? ArchiveFile.fileFor(new ArchivePath(fileName, dstPath)) : conflictFile, conflictState == 1)) {
            // A failed copy leaves the source in place and stops the walk with -1.
            return -1;
        }
        // The source is removed only after a successful copy; a delete failure is reported but the
        // move still returns the mode.
        try {
            source.delete();
        } catch (Exception e) {
            reportError(callback, source.getDisplayName(), e);
        }
        return resultMode;
    }

    /**
     * A null destination fails with -1; the walk starts at depth 0 so the one-step moveTo of the
     * whole tree is tried first.
     */
    public static int move(ArchiveCallback callback, ArchivePath source, ArchivePath dest,
                           int overwriteMode, int nameOffset) {
        if (dest == null) {
            return -1;
        }
        ArchiveFile srcFile = ArchiveFile.fileFor(source);
        ArchiveFile dstFile = ArchiveFile.fileFor(dest);
        return moveTree(callback, srcFile, dstFile, overwriteMode, nameOffset, 0);
    }

    /**
     * Takes the first non-empty of the localized message, the plain message and the exception
     * class name, so every reported error has some text.
     */
    public static void reportError(ArchiveCallback callback, String path, Exception e) {
        String msg = e.getLocalizedMessage();
        if (TextUtils.isEmpty(msg)) {
            msg = e.getMessage();
        }
        if (TextUtils.isEmpty(msg)) {
            msg = e.getClass().getName();
        }
        ((ArchiveTask) callback).addMessage(path, msg);
    }

    /**
     * Runs each task at once on the calling thread, so FileUtils progress callbacks happen
     * synchronously inside the copy.
     */
    public static final class DirectExecutor implements Executor {
        @Override
        public final void execute(Runnable task) {
            task.run();
        }
    }
}
