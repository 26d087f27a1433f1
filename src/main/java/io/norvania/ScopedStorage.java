package io.norvania;

import android.os.Build;

import java.io.File;
import java.util.HashMap;

public final class ScopedStorage {

    public static final HashMap<String, Boolean> dirCache = new HashMap<>(3);
    public static final String MARK_PREFIX = String.valueOf('\u202a');

    /**
     * @param path  File path
     * @param match Directory match
     * @return Marked path
     */
    public static String addMarkToPath(String path, String match) {
        if (match == null) {
            // Without a match, only "/Android/" segments get the mark, and every occurrence in the
            // path is replaced.
            return path.replace("/Android/", "/" + MARK_PREFIX + "Android/");
        } else {
            return path.replace("/" + match, "/" + MARK_PREFIX + match);
        }
    }

    /**
     * @param extra Cache key at 0, directory name at 1, parent path at 3
     * @return true if the directory is accessible
     */
    public static boolean hasAccessibleDir(String[] parts) {
        // no restriction prior to Android 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        // The result is cached under parts[0] for the life of the process, so a later change of
        // access is not seen.
        Boolean access = dirCache.get(parts[0]);
        if (access != null) return access;
        final File dir = new File(parts[3] + "/" + MARK_PREFIX + parts[1]);
        // check if a file is there
        final String[] files = dir.list();
        // From Android 13 on, a listable marked directory counts as accessible. Before that, a
        // non-empty listing must also show that its first entry is a file or a listable directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            access = files != null;
        } else {
            if (files == null) {
                access = false;
            } else if (files.length > 0) {
                final File item = new File(dir, files[0]);
                access = item.isFile() || item.list() != null;
            } else {
                // An empty listing counts as accessible.
                access = true;
            }
        }
        dirCache.put(parts[0], access);
        return access;
    }
}
