/*
 * Renames a list entry within its parent directory and updates the in-memory item to match.
 * Normally ArchiveFile.rename does the work. A file-scheme parent that is root or not plainly
 * writable goes through a shell move instead. A success updates file attributes where they apply,
 * resets the FileItem and moves its cached thumbnail to the new key, then returns a RenameResult
 * with the list position. A failure returns an OpenResult with a message.
 */
package app.task;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

import app.apk.BitmapLruCache;
import app.apk.FileAttributes;
import app.apk.ImageLoader;
import app.apk.ThumbnailLoader.ThumbnailResult;
import app.archive2.ArchiveMover;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.filelist.FileItem;
import app.shell.ShellSession;
import storage.StorageUtils;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

public final class RenameTask extends BackgroundTask {
    public final FileItem entry;
    public final String newName;
    public final ArchivePath parent;
    public final int position;
    public final boolean skipMove;
    /**
     * Held weakly; if the loader is gone, the thumbnail cache step is simply skipped.
     */
    public final WeakReference<ImageLoader> listenerRef;

    public RenameTask(int position, ImageLoader listener, ArchivePath parent, FileItem entry, String newName) {
        this.position = position;
        this.listenerRef = new WeakReference<>(listener);
        this.entry = entry;
        this.newName = newName;
        this.parent = parent;
        this.skipMove = false;
    }

    @Override
    public final int getTaskId() {
        return 101;
    }

    @Override
    public final TaskResult doInBackground() {
        String message = null;
        boolean success = false;
        final boolean onFileSystem = parent.isFile();
        // Only file-scheme parents can take the shell route: either root, or getWriteAccess not
        // returning 1.
        final boolean alternative = onFileSystem
                && (parent.isRoot() || StorageUtils.getWriteAccess(parent, true) != 1);
        if (!alternative || this.skipMove) {
            try {
                final ArchivePath source = new ArchivePath(this.entry.name, this.parent);
                ArchiveFile file = ArchiveFile.fileFor(source);
                if (this.entry.name.equalsIgnoreCase(this.newName)) {
                    // a change of letter case goes through a temporary name
                    if (file.rename(this.newName + ".z2p")) {
                        final ArchivePath currentFile = new ArchivePath(this.newName + ".z2p", this.parent);
                        file = ArchiveFile.fileFor(currentFile);
                        if (onFileSystem) {
                            FileAttributes.updateAttributes(source.path, file.isDirectory(), true);
                        }
                    }
                }
                success = file.rename(this.newName);
                if (success) {
                    if (onFileSystem) {
                        final String oldFilePath = source.path;
                        final ArchivePath currentFile = this.parent;
                        final String currentName = this.newName;
                        final String newFilePath;
                        // For an archive parent the attributes are recorded against the archive
                        // file's own path. A SAF directory path is joined without a separator; any
                        // other path is joined normally.
                        if (currentFile.isArchive()) {
                            newFilePath = currentFile.path;
                            BitFlags.joinPath(currentFile.fragment, currentName);
                        } else if (currentFile.isSafDirectory()) {
                            newFilePath = currentFile.path + currentName;
                        } else {
                            newFilePath = BitFlags.joinPath(currentFile.path, currentName);
                        }
                        final boolean isDir = !file.isFile();
                        FileAttributes.setAttributes(newFilePath, isDir);
                        FileAttributes.updateAttributes(oldFilePath, isDir, true);
                    }
                } else {
                    message = file.getErrorMessage();
                }
            } catch (Exception ex) {
                message = ex.getMessage();
            }
        } else {
            final ShellSession shell = ShellSession.create(DeviceFlags.shellMode);
            if (shell.isReady()) {
                final String oldFilePath = this.parent.getRealPath();
                final File oldFile = new File(oldFilePath, this.entry.name);
                final File newFile = new File(oldFilePath, this.newName);
                // An existing target fails without moving. Otherwise the move fails only for
                // results below -1, so -1 still counts as success.
                if (newFile.exists() || ArchiveMover.copyOrMove(shell, true, 0, true,
                        oldFile.getAbsolutePath(), newFile.getAbsolutePath()) < -1) {
                    success = false;
                } else {
                    success = true;
                    // Attributes are updated only when the storage type is 1.
                    if (StorageUtils.getStorageType(oldFilePath) == 1) {
                        final String oldPath2 = oldFile.getAbsolutePath();
                        final String newPath = newFile.getAbsolutePath();
                        final boolean isDir = !newFile.isFile();
                        FileAttributes.setAttributes(newPath, isDir);
                        FileAttributes.updateAttributes(oldPath2, isDir, true);
                    }
                }
                shell.close();
                if (!success) {
                    message = shell.errorOutput;
                }
            } else {
                message = ZApp.instance.getString(R.string.OPT_ROOT_NOT_FOUND);
            }
        }
        if (success) {
            // The cache key is taken before the name changes and again after it, so the thumbnail
            // moves from the old key to the new one.
            final int cacheKey = this.entry.hashKey(this.parent);
            this.entry.name = this.newName;
            // Non-folder items get type -1, flags 0 and a cleared tag after the rename; folders
            // keep their type and flags.
            if (!this.entry.isFolder()) {
                this.entry.type = -1;
                this.entry.flags = 0;
            }
            this.entry.tag = null;
            final ImageLoader listener = this.listenerRef.get();
            if (listener != null) {
                // move the cached thumbnail to the new key
                final int newKey = this.entry.hashKey(this.parent);
                final BitmapLruCache cache = listener.memoryCache;
                final ThumbnailResult thumbnail = cache.get(cacheKey);
                if (thumbnail != null) {
                    cache.remove(cacheKey);
                    cache.put(newKey, thumbnail);
                }
            }
            return new RenameResult(position, this.newName);
        }
        if (message != null) {
            return new OpenResult(message);
        }
        // A failure with no message still reports a generic error.
        return new OpenResult(R.string.MES_END_WITH_ERROR);
    }
}
