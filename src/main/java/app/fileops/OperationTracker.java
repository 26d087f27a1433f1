/*
 * Runs copy, move and shell commands through a ShellSession, keeping each session in a shared
 * activeTasks list while its work runs so cancelTask can reach it by mode. copy and move normalize
 * both paths and hand them to ArchiveMover, passing whether the destination's capabilities carry
 * flag 4. runTracked remounts the target's volume read-write around a command and back afterwards.
 * Each entry point returns early when the session is not ready.
 */
package app.fileops;

import app.archive2.ArchiveMover;
import app.archive2.MountTool;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.shell.ShellSession;
import app.task.BitFlags;
import storage.VolumeTable;

import java.util.ArrayList;
import java.util.Iterator;

public final class OperationTracker {
    /**
     * Shared between threads; every access locks on the list itself.
     */
    public static final ArrayList<ShellSession> activeTasks = new ArrayList<>(2);

    /**
     * Only the first session with a matching mode is touched: its label, if set, is written to it
     * as a line, and the search stops either way.
     */
    public static void cancelTask(int mode) {
        synchronized (activeTasks) {
            Iterator<ShellSession> it = activeTasks.iterator();
            while (it.hasNext()) {
                ShellSession task = it.next();
                if (task.mode == mode) {
                    if (task.label != null) {
                        task.writeLine(task.label);
                        return;
                    }
                    return;
                }
            }
        }
    }

    public static void register(ShellSession task) {
        synchronized (activeTasks) {
            activeTasks.add(task);
        }
    }

    public static int copy(ShellSession task, ArchivePath source, ArchivePath dest, int mode) {
        if (!task.isReady()) {
            return -1;
        }
        // The session is registered before the work and unregistered after it, so cancelTask can
        // find it only while it runs.
        register(task);
        String sourcePath = BitFlags.normalizePath(source.path);
        String destPath = BitFlags.normalizePath(dest.path);
        int result = ArchiveMover.copyOrMove(task, false, mode, BitFlags.hasFlag(Archives.getCapabilities(dest), 4), sourcePath, destPath);
        unregister(task);
        return result;
    }

    public static void unregister(ShellSession task) {
        synchronized (activeTasks) {
            activeTasks.remove(task);
        }
    }

    /**
     * Run a shell command with mount remounting around it.
     */
    public static boolean runTracked(ShellSession task, String tag1, String cmd, String tag2, String archivePath) {
        if (!task.isReady()) {
            return false;
        }
        register(task);

        // tag1 and archivePath are normalized as paths, while cmd and tag2 are shell-quoted below.
        String normalizedTag1 = BitFlags.normalizePath(tag1);
        String normalizedArchive = BitFlags.normalizePath(archivePath);

        // Resolve the mount path and try to remount read-write
        String resolvedPath = resolvePath(task, normalizedTag1, true);

        // Run the command of the task
        String second = quotePath(cmd);
        String third = quotePath(tag2);
        boolean result = BitFlags.runCommand(normalizedTag1, second, third, normalizedArchive, task, true);

        // Restore read-only
        if (resolvedPath != null) {
            // resolvedPath is non-null only when a read-write remount actually happened, so a
            // volume that was already writable is not made read-only afterwards.
            resolvePath(task, resolvedPath, false);
        }

        unregister(task);
        return result;
    }

    /**
     * Wrap a path in single quotes for the shell.
     */
    public static String quotePath(String path) {
        int len = path.length();
        // An empty string is returned as is, without quotes.
        if (len == 0) {
            return path;
        }
        StringBuilder sb = new StringBuilder(len);
        sb.append('\'');
        for (int i = 0; i < len; i++) {
            char c = path.charAt(i);
            // A backslash after the first character closes the quote, adds a space and reopens it,
            // so a\b becomes 'a' 'b'; a leading backslash is dropped.
            if (c == '\\') {
                if (i != 0) {
                    sb.append("' '");
                }
            } else if (c == '\'') {
                // A single quote closes the quote, adds an escaped quote and reopens, so it's
                // becomes 'it'\''s'.
                sb.append("'\\''");
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public static int move(ShellSession task, ArchivePath source, ArchivePath dest, int mode) {
        if (!task.isReady()) {
            return -1;
        }
        register(task);
        String sourcePath = BitFlags.normalizePath(source.path);
        String destPath = BitFlags.normalizePath(dest.path);
        int result = ArchiveMover.copyOrMove(task, true, mode, BitFlags.hasFlag(Archives.getCapabilities(dest), 4), sourcePath, destPath);
        unregister(task);
        return result;
    }

    /**
     * Resolve an archive path on a shell task, optionally remounting read-only or read-write.
     */
    public static String resolvePath(ShellSession task, String pathStr, boolean makeWritable) {
        // Returns the remounted path on success, or null when the session is not ready, the volume
        // is unknown, no remount is needed or the remount fails.
        if (!task.isReady()) {
            return null;
        }
        String pathForRemount = pathStr;
        VolumeTable.Volume volumeCache = null;

        // Restoring read-only uses the given path directly with no volume lookup, so callers pass
        // back the mount point returned by the earlier call.
        if (!makeWritable) {
            pathForRemount = pathStr;
        } else {
            pathStr = BitFlags.normalizePath(pathStr);
            volumeCache = VolumeTable.find(pathStr, true);
            if (volumeCache == null) {
                return null;
            }
            String options = volumeCache.options;
            if ((options != null && options.contains("rw")) || volumeCache.state == 5) {
                // Volume is already read-write or of type 5, nothing to remount
                return null;
            }
            // The remount targets the volume's mount point, not the path inside it.
            pathForRemount = volumeCache.mountPoint;
        }

        // Try remount
        int remountResult = MountTool.remountPartition(task, pathForRemount, volumeCache, makeWritable);
        return remountResult == 0 ? pathForRemount : null;
    }
}
