package app.saf;

import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.task.BitFlags;

import io.norvania.ParcelFileInputStream;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.io.SAF;

/**
 * An {@link ArchiveFile} backed by the Storage Access Framework.
 */
public final class SafFile extends ArchiveFile {
    /** The SAF document entry, or {@code null} if not yet loaded (lazy mode) or not found. */
    public ru.dornezo.zarchiver.io.SAF.DocEntry document;
    /** When {@code true}, {@link #document} is loaded on first access rather than eagerly. */
    public boolean lazy;
    /** Human-readable description of the last failed operation, or {@code null} on success. */
    public String errorMessage;

    /**
     * Creates a {@code SafFile} with a pre-fetched document entry.
     *
     * @param path     virtual path identifying this file in the virtual file system
     * @param document the pre-fetched {@link ru.dornezo.zarchiver.io.SAF.DocEntry}, or {@code null}
     */
    public SafFile(ArchivePath path, ru.dornezo.zarchiver.io.SAF.DocEntry document) {
        // Eager form: lazy is false, so ensureLoaded never queries, even when document is null.
        super(path);
        this.document = document;
        lazy = false;
        errorMessage = null;
    }

    /** Creates a {@code SafFile} that loads its document entry lazily on first access. */
    public SafFile(ArchivePath path) {
        super(path);
        document = null;
        lazy = true;
        errorMessage = null;
    }

    /**
     * Resolves {@link #document} from the backing provider if it was not provided at construction time.
     */
    public final void ensureLoaded() {
        // Loads at most once. A null result is kept and not retried, because lazy becomes false.
        if (lazy && document == null) {
            document = SAF.getEntry(path.path);
            lazy = false;
        }
    }

    @Override
    public final boolean isSymlink() {
        return false;
    }

    @Override
    public final ArchivePath createFile(String name) {
        ArchivePath superPath = new ArchivePath("saf", path.path + '/' + name);
        SAF.resolveUri(2, superPath.path);
        return superPath;
    }

    @Override
    public final boolean delete() throws FileNotFoundException {
        boolean ok;
        // Without a known uri, the path-based call is used and 0 means success.
        if (document == null || document.uri == null)
            ok = SAF.remove(path.path) == 0;
        else
            ok = SAF.deleteDocument(document.uri);
        // Once document is null, the getters below report 0 or false.
        if (ok)
            document = null;
        return ok;
    }

    @Override
    public final boolean exists() {
        ensureLoaded();
        return document != null;
    }

    @Override
    public final boolean childExists(String file) {
        ensureLoaded();
        if (document != null && document.isDirectory) {
            Uri uri = SAF.resolveUriSafe(0, BitFlags.joinPath(path.path, file));
            return uri != null && SAF.exists(uri);
        }
        return false;
    }

    @Override
    public final boolean isDirectory() {
        ensureLoaded();
        return document != null && document.isDirectory;
    }

    @Override
    public final boolean isFile() {
        ensureLoaded();
        return document != null && !document.isDirectory;
    }

    @Override
    public final long lastModified() {
        ensureLoaded();
        return document == null ? 0 : document.lastModified;
    }

    @Override
    public final long length() {
        ensureLoaded();
        return document == null ? 0 : document.size;
    }

    @Override
    public final ArchiveFile[] listFiles() {
        ensureLoaded();
        if (document == null)
            return new ArchiveFile[0];
        ArrayList<SAF.DocEntry> children = SAF.listChildren(document.uri, path.path);
        if (children == null)
            return new ArchiveFile[0];
        ArchiveFile[] files = new ArchiveFile[children.size()];
        int i = 0;
        // Children are wrapped together with their entries, so later calls on them need no lookup.
        for (SAF.DocEntry child : children)
            files[i++] = new SafFile(new ArchivePath(child.name, path), child);
        return files;
    }

    @Override
    public final boolean mkdir(String name) {
        return errno(SAF.mkdir(BitFlags.joinPath(path.path, name)));
    }

    @Override
    public final void mkdirOrThrow(String name) throws Exception {
        if (!errno(SAF.ensureDirectory(BitFlags.joinPath(path.path, name))))
            throw new Exception(BitFlags.joinPath(path.path, name) + ": " + (errorMessage == null ? "Failed to create" : errorMessage));
    }

    @Override
    public final boolean mkdirs(String name) {
        // A null name targets this path itself.
        return errno(SAF.mkdirs(name == null ? path.path : BitFlags.joinPath(path.path, name), 0));
    }

    @Override
    public final boolean moveTo(ArchivePath file) {
        if (!file.isLocal())
            return false;

        try {
            // The document is found by parent path and display name. It is cleared on success
            // because its uri no longer applies.
            boolean ok = SAF.moveDocument(BitFlags.getParentPath(path.path), path.getDisplayName(), file.path);
            if (ok)
                document = null;
            return ok;
        } catch (Exception e) {
            // errno() takes a negated errno, hence the minus.
            errno(-SAF.toErrno(e));
            return false;
        }
    }

    @Override
    public final ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        // A create request (MODE_CREATE) is rejected. Of the rest only the write bit 0x20000000
        // is kept, and it opens the document "w"; any other mode opens "r".
        if ((mode & ParcelFileDescriptor.MODE_CREATE) != 0)
            throw new FileNotFoundException("Create file not supported");
        mode &= 0x20000000;
        ensureLoaded();
        ParcelFileDescriptor pfd = null;
        if (document != null && document.uri != null)
            pfd = ZApp.getResolver().openFileDescriptor(document.uri, mode == 0x20000000 ? "w" : "r");
        if (pfd == null)
            throw new FileNotFoundException();
        return pfd;
    }

    @Override
    public final InputStream openInputStream() throws FileNotFoundException {
        ensureLoaded();
        InputStream stream = null;
        if (document != null && document.uri != null) {
            // The size is taken from the entry before opening and handed to the stream.
            long size = document.size;
            try {
                // Open failures are swallowed and surface as FileNotFoundException.
                ParcelFileDescriptor pfd = ZApp.getResolver().openFileDescriptor(document.uri, "r");
                if (pfd != null)
                    stream = new ParcelFileInputStream(pfd, size);
            } catch (Exception ignored) {
            }
        }
        if (stream == null)
            throw new FileNotFoundException();
        return stream;
    }

    @Override
    public final OutputStream openOutputStream(long size) throws FileNotFoundException {
        // A placeholder entry with no uri records the expected size for a document not yet known.
        if (document == null) {
            document = new ru.dornezo.zarchiver.io.SAF.DocEntry();
            document.name = null;
            document.isDirectory = false;
            document.lastModified = 0;
            document.size = size;
            document.uri = null;
        }
        // On API 30 and later, openOutputStream is told whether a uri is already known. Before
        // that, the uri is resolved once and cached in document.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ru.dornezo.zarchiver.io.SAF.openOutputStream(path.path, document.uri != null);
        } else {
            if (document.uri == null)
                document.uri = ru.dornezo.zarchiver.io.SAF.resolveUri(2, path.path);
            return ZApp.getResolver().openOutputStream(document.uri);
        }
    }

    @Override
    public final boolean rename(String name) {
        try {
            // The rename looks the document up by parent path and display name; document is
            // cleared on success.
            boolean ok = ru.dornezo.zarchiver.io.SAF.renameDocument(BitFlags.getParentPath(path.path), path.getDisplayName(), name);
            if (ok)
                document = null;
            return ok;
        } catch (Exception e) {
            errno(-ru.dornezo.zarchiver.io.SAF.toErrno(e));
            return false;
        }
    }

    @Override
    public final boolean setLastModified(long time, OutputStream out) {
        int fd = BitFlags.getFd(out);
        // The time is converted from milliseconds to seconds, e.g. 1,700,000,000,123 becomes
        // 1,700,000,000; values above Integer.MAX_VALUE seconds wrap on the int cast. The native
        // bridge is loaded on first use, and the fd must be positive.
        return fd > 0 && (C2JBridge.loaded || C2JBridge.load() ? C2JBridge.cSetMTime(fd, (int) (time / 1000)) : -1) == 0;
    }

    /**
     * Records the message for the result of a file operation; {@code -EPERM} leaves no message.
     *
     * @param ok zero on success, otherwise a negated errno value
     * @return true if operation was successful, false otherwise
     */
    public final boolean errno(int ok) {
        // -EPERM clears the message, so mkdirOrThrow falls back to its default text.
        if (ok != -OsConstants.EPERM)
            errorMessage = Os.strerror(-ok);
        else
            errorMessage = null;
        return ok == 0;
    }

    @Override
    public final String getErrorMessage() {
        return errorMessage;
    }
}
