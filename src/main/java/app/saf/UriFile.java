package app.saf;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dornezo.zarchiver.io.ZAIO;

/**
 * An {@link ArchiveFile} backed by an arbitrary content-provider {@link Uri}.
 *
 * <p>Most mutating operations are unsupported; this file type is intended
 * for read access only.</p>
 */
public final class UriFile extends ArchiveFile {
    /** Content URI that backs this file, produced by {@link ZAIO#toUri(String)}. */
    public final Uri uri;
    /** Lazily computed file size, or {@code -1} if not yet fetched. */
    public long cachedSize;

    /**
     * Constructs a {@code UriFile} from an existing {@link ArchivePath}.
     *
     * @param path the virtual path whose string is converted to a content Uri
     */
    public UriFile(ArchivePath path) {
        super(path);
        // The uri is derived once; cachedSize -1 marks a value not yet fetched.
        uri = ZAIO.toUri(path.path);
        cachedSize = -1;
    }

    @Override
    public final boolean isSymlink() {
        return false;
    }

    @Override
    public final ArchivePath createFile(String name) {
        return null;
    }

    @Override
    public final boolean delete() {
        return false;
    }

    @Override
    public final boolean exists() {
        return true;
    }

    @Override
    public final boolean childExists(String name) {
        return false;
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final boolean isFile() {
        return true;
    }

    @Override
    public final long lastModified() {
        return 0;
    }

    @Override
    public final long length() {
        // The value is fetched once and cached; a fetch that yields -1 is retried on the next
        // call.
        if (cachedSize == -1) {
            cachedSize = ZAIO.getSize(uri);
        }
        return cachedSize;
    }

    @Override
    public final ArchiveFile[] listFiles() {
        return new ArchiveFile[0];
    }

    @Override
    public final boolean mkdir(String name) {
        return false;
    }

    @Override
    public final boolean mkdirs(String name) {
        return false;
    }

    @Override
    public final boolean moveTo(ArchivePath file) {
        return false;
    }

    @Override
    public final ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        // Only the create bit is kept. Create is rejected, and every other mode opens read-only.
        mode &= 0x20000000;
        if (mode == 0x20000000) // Not supported
            throw new FileNotFoundException("Create file not supported");
        ParcelFileDescriptor pfd = ZAIO.openDescriptor(uri, "r");
        if (pfd == null)
            throw new FileNotFoundException();
        return pfd;
    }

    @Override
    public final InputStream openInputStream() throws FileNotFoundException {
        // Any open failure surfaces as FileNotFoundException from openFileDescriptor.
        return new FileInputStream(openFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY).getFileDescriptor());
    }

    @Override
    public final OutputStream openOutputStream(long size) {
        return null;
    }

    @Override
    public final boolean rename(String name) {
        return false;
    }

    @Override
    public final boolean setLastModified(long time, OutputStream out) {
        return false;
    }
}
