package io.norvania;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

/**
 * File helpers around the app's temp files, and the switch MountTask turns on.
 */
public final class Logger {

    public static boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Whether the file is a symbolic link (copies don't descend into one). */
    public static boolean isSymlink(File file) throws ErrnoException {
        return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
    }

    /** Deletes everything inside dir; links are removed, not followed. */
    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            boolean link;
            try {
                link = isSymlink(f);
            } catch (ErrnoException e) {
                link = false;
            }
            if (!link && f.isDirectory())
                deleteContents(f);
            f.delete();
        }
    }

    /** Empties the temp folder; with all, the folder of plugin-local files too. */
    public static void clear(boolean all) {
        String temp = IoUtils.getTempDir();
        if (temp != null)
            deleteContents(new File(temp));
        String base = all ? IoUtils.getBasePath() : null;
        if (base != null)
            deleteContents(new File(base));
    }
}
