package util;

import java.io.File;

import io.norvania.IoUtils;

/**
 * The access stamp that keeps an archive's temp copy from being cleaned while it is open.
 */
public final class FileType {

    /** Marks a temp copy as in use: CacheCleanTask removes temp files by their age. */
    public static void touch(String path) {
        String temp = IoUtils.tempDir;
        if (path != null && temp != null && path.startsWith(temp + "/"))
            new File(path).setLastModified(System.currentTimeMillis());
    }
}
