package app.apk;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;

import app.browse.ArchivePath;
import ru.dornezo.zarchiver.ZApp;

/**
 * Keeps the media store in step with files that were renamed, moved or removed on shared storage.
 */
public final class FileAttributes {

    /** Whether the media store indexes the path: a file on shared storage. */
    public static boolean isOnSharedStorage(ArchivePath path) {
        String p = path.getRealPath();
        return path.isFile() && (p.startsWith("/storage/") || p.startsWith("/sdcard")
                || p.startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    /** Drops the media-store rows of moved-away paths, off the calling thread. */
    public static final class InstallTask implements Runnable {
        public final ArrayList<ArchivePath> paths;

        public InstallTask(ArrayList<ArchivePath> paths) {
            this.paths = paths;
        }

        @Override
        public void run() {
            for (ArchivePath path : paths)
                updateAttributes(path.getRealPath(), true, true);
        }
    }

    /** A new path (a file, or a folder when isDir) is made known to the media store. */
    public static void setAttributes(String path, boolean isDir) {
        try {
            MediaScannerConnection.scanFile(ZApp.instance, new String[]{path}, null, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * An old path: with removed set its media-store rows (a folder's with all below it) are
     * dropped, otherwise it is scanned again.
     */
    public static void updateAttributes(String path, boolean isDir, boolean removed) {
        if (!removed) {
            setAttributes(path, isDir);
            return;
        }
        try {
            if (isDir)
                ZApp.instance.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                        "_data=? OR _data LIKE ? ESCAPE '\\'", new String[]{path,
                                path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"});
            else
                ZApp.instance.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                        "_data=?", new String[]{path});
        } catch (Exception ignored) {
        }
    }
}
