/*
 * Stages an archive entry in a temporary directory under the app's cache folder on the same
 * storage volume and moves it back afterwards. createTempDir builds both a plain file path and a
 * storage handle for that place. moveIn moves a single entry there, and moveBack moves the staged
 * content to its original place and then removes the temporary directory.
 */
package app.fileops;

import app.archive.task.ArchiveCallback;
import app.browse.ArchivePath;
import app.task.BitFlags;

import io.norvania.Logger;

import java.io.File;

import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.service.ZArchiverService;

import storage.ApkInfoReader;

public final class TempDirectory {
    public final String tempPath;
    public final ArchivePath tempHandle;
    public final ArchivePath original;
    /**
     * When true the temp path names the entry itself inside a tmp directory; when false the path
     * is a directory whose children belong in original.
     */
    public final boolean single;

    public TempDirectory(String tempPath,
                 ArchivePath tempHandle,
                 ArchivePath original,
                 boolean single) {
        this.tempPath = tempPath;
        this.tempHandle = tempHandle;
        this.original = original;
        this.single = single;
    }

    public static TempDirectory createTempDir(ArchivePath path, boolean single) {
        String volumeId = SAF.getAndroidVolumeId(path.path);
        if (volumeId == null) return null;
        ApkInfoReader.VolumeInfo volume = ApkInfoReader.findVolume(volumeId);
        if (volume == null) return null;
        // The number after tmp is the current millisecond count modulo 1000, 0 to 999. With 42 and
        // a display name docs, single gives .../cache/tmp42/docs and otherwise
        // .../cache/tmp42docs.
        String relPath = "Android/data/" + "ru.dornezo.zarchiver" + "/cache/tmp" + (System.currentTimeMillis() % 1000L) + (single ? "/" : "") + path.getDisplayName();
        ArchivePath rootHandle = SAF.buildStorageFile(volume, relPath);
        if (rootHandle == null) return null;
        String absPath = volume.path + "/" + relPath;
        try {
            // For single only the enclosing tmp directory is created, since the entry arrives
            // later by move; otherwise the full path is created. Any failure or throw gives null.
            File dir = new File(single ? BitFlags.getParentPath(absPath) : absPath);
            if (dir.exists() || dir.mkdirs()) {
                return new TempDirectory(absPath, rootHandle, path, single);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public final boolean moveBack(ArchiveCallback callback) {
        boolean ok = true;
        int status = 0;
        // Without option 1 the mode is preset to 1|16, so no conflict is asked about and each
        // existing entry is written over; with it, each conflict is asked.
        if (!ZArchiverService.hasOption(1)) status = 1 | 16;
        File dir = new File(tempPath);
        if (single) {
            // The single entry goes back next to the original, then, if that succeeded, the temp
            // directory and its contents are removed.
            status = FileTransfer.move(callback, tempHandle, original.getParent(), status, 1);
            File parent = dir.getParentFile();
            if (status >= 0 && parent != null && parent.exists()) {
                if (parent.isDirectory()) Logger.deleteContents(parent);
                parent.delete();
            }
        } else {
            // Each child is moved into original in turn, carrying the mode, and the loop stops at
            // the first negative result.
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    status = FileTransfer.move(callback, new ArchivePath(child, tempHandle), original, status, 1);
                    if (status < 0) break;
                }
            }
            if (status >= 0 && dir.exists()) {
                if (dir.isDirectory()) Logger.deleteContents(dir);
                dir.delete();
            }
        }
        // Only -1 counts as failure; a cancel result of -2 still returns true, though the temp
        // directory is then kept.
        return status == -1 ? false : ok;
    }

    public final boolean moveIn(ArchiveCallback callback) {
        // Only a single entry needs moving in; otherwise nothing is done. Mode 16|1 writes over
        // any existing entry without asking, and only -1 counts as failure.
        if (!single) return true;
        ArchivePath tempDirHandle = tempHandle.getParent();
        return FileTransfer.move(callback, original, tempDirHandle, 16 | 1, 1) == -1 ? false : true;
    }
}
