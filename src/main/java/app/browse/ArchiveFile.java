/*
 * Wraps an ArchivePath as a file-like object whose operations depend on the kind of storage.
 * fileFor picks a concrete subclass from the path's kind, and the static exists answers the same
 * question without building an object. Identity rests only on the path, so equals and hashCode
 * compare and hash that field alone. Subclasses supply the abstract operations and may override
 * getErrorMessage, which mkdirOrThrow uses to turn a false mkdir result into an exception with a
 * message.
 */
package app.browse;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import app.archivefs.ArchiveBackedFile;
import app.fs.DiskFile;
import app.saf.SafFile;
import app.saf.UriFile;
import app.task.BitFlags;
import archive.cache.ArchiveCacheManager;
import io.norvania.IoUtils;
import plugin.provider.PluginFile;
import ru.dornezo.zarchiver.io.SAF;

public abstract class ArchiveFile {
    public final ArchivePath path;

    public ArchiveFile(ArchivePath path) {
        this.path = path;
    }

    /**
     * Checks whether path exists, tested by kind in this order: plain file,
     * SAF uri, archive entry. Any other kind gives false.
     */
    public static boolean exists(ArchivePath path) {
        if (path.isFile()) {
            return IoUtils.exists(path.path);
        }

        if (path.isSaf()) {
            // A path that does not resolve to a uri counts as missing, so SAF.exists is never
            // called with null.
            Uri uri = SAF.resolveUriSafe(0, path.path);
            return uri != null && SAF.exists(uri);
        }

        if (path.isArchive()) {
            // The cache is looked up by fragment only after matchesName accepts path.path; on a
            // mismatch the method returns false without consulting any entries.
            if (!ArchiveCacheManager.getInstance().matchesName(path.path)) {
                return false;
            }

            return ArchiveCacheManager.getInstance().getEntryInfo(path.fragment, null) != null;
        }

        return false;
    }

    /**
     * The checks run in the same order as in exists, then uri and the plugin scheme, and the first
     * match wins. An unrecognised path yields an EmptyArchiveFile rather than null, so callers
     * always get an object.
     */
    public static ArchiveFile fileFor(ArchivePath path) {
        if (path.isFile()) {
            return new DiskFile(path);
        }

        if (path.isSaf()) {
            return new SafFile(path);
        }

        if (path.isArchive()) {
            return new ArchiveBackedFile(path);
        }

        if (path.isUri()) {
            return new UriFile(path);
        }

        if ("plugin".equals(path.scheme)) {
            return new PluginFile(path);
        }

        return new EmptyArchiveFile();
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ArchiveFile)) {
            return false;
        }

        // Any exception from ArchivePath.equals, such as the one a null path causes, is reported
        // as inequality.
        try {
            return path.equals(((ArchiveFile) o).path);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, so hashCode stays defined for the same objects that equals can
        // compare.
        return path == null ? 0 : path.hashCode();
    }

    public final ArchivePath getParentFile() {
        return path.getParent();
    }

    public abstract ArchivePath createFile(String name);

    public abstract boolean delete() throws FileNotFoundException;

    public abstract boolean mkdir(String name);

    public abstract boolean exists();

    public abstract boolean childExists(String name);

    public abstract boolean mkdirs(String name);

    public abstract boolean moveTo(ArchivePath dest);

    public abstract ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException;

    public abstract InputStream openInputStream() throws FileNotFoundException;

    public abstract OutputStream openOutputStream(long size) throws FileNotFoundException;

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long lastModified();

    public abstract long length();

    public abstract ArchiveFile[] listFiles();

    /**
     * Returns the whole path string.
     */
    public String getPath() {
        return path.path;
    }

    public String getErrorMessage() {
        return null;
    }

    public final String getDisplayName() {
        return path.getDisplayName();
    }

    /**
     * For example, creating "docs" in a folder whose subclass reports no message throws
     * joinPath(folder, "docs") followed by ": Failed to create".
     */
    public void mkdirOrThrow(String name) throws Exception {
        if (!mkdir(name)) {
            String error = getErrorMessage();
            throw new Exception(BitFlags.joinPath(path.path, name) + ": " + (error == null ? "Failed to create" : error));
        }
    }

    public boolean copyFrom(ArchivePath src) {
        throw new UnsupportedOperationException();
    }

    public abstract boolean rename(String name) throws FileNotFoundException;

    public abstract boolean isSymlink();

    public abstract boolean setLastModified(long time, OutputStream out);
}
