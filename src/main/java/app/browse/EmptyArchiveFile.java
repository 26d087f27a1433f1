/*
 * Null-object ArchiveFile that fileFor returns for unrecognised paths. Every query reports
 * absence, every mutator returns false, and the open methods throw FileNotFoundException, so
 * callers can treat it as a missing file instead of checking for null.
 */
package app.browse;

import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EmptyArchiveFile extends ArchiveFile {
    public EmptyArchiveFile() {
        // Passing "/" gives the inherited path field a non-null value for equals, hashCode and
        // getPath; as a result two instances are equal to each other and to any ArchiveFile whose
        // path equals ArchivePath("/").
        super(new ArchivePath("/"));
    }

    @Override
    public ArchivePath createFile(String name) {
        return null;
    }

    @Override
    public boolean mkdir(String name) {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean childExists(String name) {
        return false;
    }

    @Override
    public boolean mkdirs(String name) {
        // Like the other mutators, mkdirs refuses by returning false.
        return false;
    }

    @Override
    public boolean moveTo(ArchivePath dest) {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        // Throwing here instead of returning null sends callers down the same path as a file that
        // does not exist.
        throw new FileNotFoundException();
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        throw new FileNotFoundException();
    }

    @Override
    public OutputStream openOutputStream(long size) throws FileNotFoundException {
        throw new FileNotFoundException();
    }

    @Override
    public long lastModified() {
        return 0;
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public ArchiveFile[] listFiles() {
        // An empty array, not null, lets callers iterate over the result without a check.
        return new ArchiveFile[0];
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public boolean setLastModified(long time, OutputStream out) {
        return false;
    }
}
