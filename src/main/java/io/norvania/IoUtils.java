package io.norvania;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.dornezo.zarchiver.ZApp;

/**
 * Quiet closing, existence tests, line reads from process streams, and the app's own folders:
 * the temp folder (external cache, else internal cache) and the folder of plugin-local files.
 */
public final class IoUtils {

    /** The temp folder, null until getTempDir first runs. */
    public static String tempDir;

    public static void closeQuietly(AutoCloseable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Existence through the Android/ mark path, for folders that shared storage hides. */
    public static boolean existsLegacy(String path) {
        return path != null && new File(ScopedStorage.addMarkToPath(path, null)).exists();
    }

    /** Made again when it was removed (the cache cleared). */
    public static synchronized String getTempDir() {
        if (tempDir == null || !new File(tempDir).isDirectory()) {
            Context context = ZApp.instance;
            if (context == null)
                return null;
            File dir = context.getExternalCacheDir();
            if (dir == null)
                dir = context.getCacheDir();
            dir.mkdirs();
            tempDir = dir.getAbsolutePath();
        }
        return tempDir;
    }

    /** The folder of files fetched from plugins, which PluginFileProvider serves. */
    public static String getBasePath() {
        Context context = ZApp.instance;
        if (context == null)
            return null;
        File dir = new File(context.getCacheDir(), "plugin");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean isReadOnly(String path) {
        return !new File(path).canWrite();
    }

    /** A path in the app's own data or temp folder. */
    public static boolean isProtectedPath(String path) {
        Context context = ZApp.instance;
        if (path == null || context == null)
            return false;
        return isInside(path, context.getApplicationInfo().dataDir) || isInside(path, getTempDir());
    }

    /** A path the media store does not index: the app's own folders and Android/data or obb. */
    public static boolean isSpecialPath(String path) {
        return isProtectedPath(path) || path.contains("/Android/data/") || path.contains("/Android/obb/");
    }

    private static boolean isInside(String path, String dir) {
        return dir != null && (path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/"));
    }

    /**
     * Reads one line of UTF-8 bytes without its "\n" or "\r\n". With wait false it reads only what
     * is already available and gives null when nothing is; otherwise it blocks for the line.
     * Null at the end of the stream.
     */
    public static String readLine(DataInputStream in, boolean wait) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        boolean any = false;
        while (wait || in.available() > 0) {
            int b = in.read();
            if (b == -1)
                break;
            any = true;
            if (b == '\n')
                break;
            line.write(b);
        }
        if (!any)
            return null;
        String s = line.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public static void truncate(FileOutputStream out, long size) {
        try {
            out.getChannel().truncate(size);
        } catch (IOException ignored) {
        }
    }
}
