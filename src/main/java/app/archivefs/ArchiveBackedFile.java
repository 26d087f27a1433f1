/*
 * Presents one entry of the archive that ArchiveCacheManager currently holds as a read-only
 * ArchiveFile. Each query first checks that the cache still holds the archive named by path.path,
 * then looks the entry up by path.fragment, so answers follow whatever the cache holds at call
 * time and turn into null, false or 0 once it holds another archive. Reads go to the cache's open
 * NArc, passing the suffix through BitFlags.parseInt with -1 and the fragment. Listing wraps each
 * child row from the cache in a new ArchiveBackedFile, and every create, delete, rename, move or
 * time change reports failure.
 */
package app.archivefs;

import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.filelist.FileItem;
import app.task.BitFlags;
import archive.cache.ArchiveCacheManager;
import ru.dornezo.zarchiver.archiver.NArc;

/**
 * An entry of the archive the panel has open (arch paths): answered from the archive cache and
 * read through the cache's open NArc. Entries are changed only by the service's archive tasks,
 * so every change here fails.
 */
public final class ArchiveBackedFile extends ArchiveFile {

    public ArchiveBackedFile(ArchivePath path) {
        super(path);
    }

    /** The entry's listing info, or null when the cache doesn't hold this archive or entry. */
    private Archives.FileInfo info() {
        // Without the name check, a fragment could be looked up in a different archive the cache
        // switched to and return that archive's entry.
        ArchiveCacheManager manager = ArchiveCacheManager.getInstance();
        if (!manager.matchesName(path.path))
            return null;
        return manager.getEntryInfo(path.fragment, null);
    }

    private NArc archive() throws FileNotFoundException {
        // Same name guard as info(); a mismatch or a cache with no open archive both end as
        // FileNotFoundException, so callers never get a null NArc.
        NArc arc = ArchiveCacheManager.getInstance().matchesName(path.path) ? ArchiveCacheManager.getInstance().getArchive() : null;
        if (arc == null)
            throw new FileNotFoundException(path.toString());
        return arc;
    }

    @Override
    public ArchivePath createFile(String name) {
        // Null signals that no file was created, as archive entries can't be added here.
        return null;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean mkdir(String name) {
        return false;
    }

    @Override
    public boolean exists() {
        return info() != null;
    }

    @Override
    public boolean childExists(String name) {
        ArchiveCacheManager manager = ArchiveCacheManager.getInstance();
        // The child is looked up by its full path inside the archive, the fragment and name joined
        // by BitFlags.joinPath.
        return manager.matchesName(path.path) && manager.getEntryInfo(BitFlags.joinPath(path.fragment, name), null) != null;
    }

    @Override
    public boolean mkdirs(String name) {
        return false;
    }

    @Override
    public boolean moveTo(ArchivePath dest) {
        return false;
    }

    /** Read-only: the entry's bytes through the archive's pipe. */
    @Override
    public ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        // Any write bit, alone or with read, is refused before the archive is touched.
        if ((mode & (ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_READ_WRITE)) != 0)
            throw new FileNotFoundException("Read only: " + path);
        // A null descriptor from the archive is turned into the exception, so the caller gets
        // either a descriptor or an exception.
        ParcelFileDescriptor fd = archive().openDescriptor(BitFlags.parseInt(-1, path.suffix), path.fragment, 0);
        if (fd == null)
            throw new FileNotFoundException(path.toString());
        return fd;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        // The stream is read by the same suffix number and fragment as openFileDescriptor.
        InputStream in = archive().getStream(BitFlags.parseInt(-1, path.suffix), path.fragment);
        if (in == null)
            throw new FileNotFoundException(path.toString());
        return in;
    }

    @Override
    public OutputStream openOutputStream(long size) throws FileNotFoundException {
        throw new FileNotFoundException("Read only: " + path);
    }

    @Override
    public boolean isDirectory() {
        Archives.FileInfo info = info();
        // Any entry the cache holds that isn't a file counts as a folder; a missing entry is
        // neither folder nor file.
        return info != null && !info.isFile;
    }

    @Override
    public boolean isFile() {
        Archives.FileInfo info = info();
        return info != null && info.isFile;
    }

    /** The entry's time in milliseconds. */
    @Override
    public long lastModified() {
        Archives.FileInfo info = info();
        // A missing entry reads as time 0.
        return info == null ? 0 : info.modifiedTime;
    }

    /** The entry's size; a folder's is the size of all its files. */
    @Override
    public long length() {
        Archives.FileInfo info = info();
        // A missing entry reads as size 0.
        return info == null ? 0 : info.size;
    }

    @Override
    public ArchiveFile[] listFiles() {
        ArrayList<FileItem> items = new ArrayList<>();
        // When the cache holds another archive, items stays empty and an empty array is returned
        // rather than null.
        if (ArchiveCacheManager.getInstance().matchesName(path.path))
            ArchiveCacheManager.getInstance().fillChildren(path.fragment, items);
        ArchiveFile[] children = new ArchiveFile[items.size()];
        for (int i = 0; i < children.length; i++)
            children[i] = new ArchiveBackedFile(new ArchivePath(items.get(i).name, path, items.get(i).linkTarget));
        return children;
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public boolean setLastModified(long time, OutputStream out) {
        return false;
    }
}
