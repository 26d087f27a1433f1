/*
 * Presents a list of file names under one base path as an ImageSource. Indexes address the names
 * list, and each entry becomes a full path by joining basePath and the name, both for opening and
 * for a FileProvider URI. remove deletes from that same list, so later indexes shift down by one.
 */
package app.fs;

import android.content.Context;
import android.net.Uri;

import app.browse.ArchivePath;
import app.browse.ImageSource;
import app.input.ContentSource;
import app.task.BitFlags;

import java.util.ArrayList;

import ru.dornezo.zarchiver.provider.FileProvider;

public final class FileList implements ImageSource {
    /**
     * Stored as passed in, so removals here show in the caller's list.
     */
    public final ArrayList<String> names;
    /**
     * Returned as is by getIndex.
     */
    public final int flags;
    public final String basePath;

    public FileList(ArrayList<String> names, String basePath, int flags) {
        this.names = names;
        this.flags = flags;
        this.basePath = basePath;
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final ArchivePath getRoot() {
        return new ArchivePath(this.basePath);
    }

    @Override
    public final int getCount() {
        return this.names.size();
    }

    @Override
    public final String getName(int i) {
        return this.names.get(i);
    }

    @Override
    public final ContentSource openImage(int i) {
        String path = BitFlags.joinPath(this.basePath, this.names.get(i));
        if (path == null) {
            throw new NullPointerException("Path must not be null");
        }
        return new ContentSource(null, path, null);
    }

    @Override
    public final int getIndex() {
        return this.flags;
    }

    @Override
    public final Uri getUri(Context context, int i) {
        return FileProvider.buildFileUri(BitFlags.joinPath(this.basePath, this.names.get(i)));
    }

    @Override
    public final boolean remove(int i) {
        this.names.remove(i);
        return true;
    }
}
