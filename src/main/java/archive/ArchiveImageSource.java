package archive;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.browse.ArchivePath;
import app.browse.ImageSource;
import app.filelist.FileItem;
import app.input.ContentSource;
import app.task.BitFlags;

import java.util.ArrayList;

import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.provider.ArchiveFileProvider;

/**
 * ImageSource implementation for reading images directly from an opened archive.
 * Provides streams for image data located within the archive entries.
 */
public final class ArchiveImageSource implements ImageSource {
    public final NArc arc;
    public final ArrayList<FileItem> entries;
    public final int mode;
    public final String path;
    public final ArchiveFileProvider.ArchiveTarget origin;

    /**
     * The entries list is kept by reference, not copied. This source takes ownership of arc and
     * closes it in finalize.
     */
    public ArchiveImageSource(NArc arc, ArrayList<FileItem> nodes, int mode, String path, ArchiveFileProvider.ArchiveTarget origin) {
        this.arc = arc;
        this.entries = nodes;
        this.mode = mode;
        this.path = path;
        this.origin = origin;
    }

    /**
     * Generates a URI that can be used to launch an external viewer for an image
     * located at the specified index within the archive.
     *
     * @param context The Android context
     * @param index   The index of the image entry
     * @return A Uri pointing to the specific file inside the archive
     */
    @Override
    public final Uri getUri(Context context, int index) {
        // The result is a sibling of the origin entry: the origin's parent folder joined with the
        // name at index.
        ArchivePath destrPaht = new ArchivePath(origin.info);
        destrPaht.moveToParent();
        destrPaht.appendPath(getName(index));
        return ArchiveFileProvider.buildUri(context, destrPaht, destrPaht.host, -2L, origin.password, origin.offset);
    }

    /**
     * Returns the total number of image entries available in this source.
     */
    @Override
    public final int getCount() {
        return entries.size();
    }

    /**
     * Returns the filename for the image at the specified index.
     */
    @Override
    public final String getName(int index) {
        return entries.get(index).name;
    }

    /**
     * Attempts to remove an item from the source.
     * Archive-based sources are read-only, so this always returns false.
     */
    @Override
    public final boolean remove(int index) {
        return false;
    }

    /**
     * Opens the specified image entry through the archive as a file descriptor.
     *
     * @param index The index of the image to open
     * @return ContentSource containing the descriptor or an error message
     */
    @Override
    public final ContentSource openImage(int index) {
        try {
            FileItem item = entries.get(index);
            // The link target is resolved first, then the entry path is built from this source's
            // folder and the item name. Any failure is turned into an error ContentSource below.
            ParcelFileDescriptor pfd = arc.openDescriptor(
                    BitFlags.parseInt(-1, item.linkTarget),
                    BitFlags.joinPath(path, item.name),
                    2097152);
            // The size comes from the listing entry, not from the opened descriptor.
            long fileLen = item.size;
            ContentSource source;

            // Below API 21 the exception is caught by the handler below and returned as an error
            // source carrying this message.
            if (Build.VERSION.SDK_INT >= 21) {
                source = new ContentSource(null, null, pfd);
            } else {
                if (pfd != null)
                    pfd.close();
                throw new RuntimeException("Unsupported use PFD");
            }
            source.size = fileLen;
            return source;
        } catch (Exception e) {
            // A null message is replaced so the returned error source always has text.
            String msg = e.getMessage();
            if (msg == null)
                msg = "Failed to open image from archive";
            return new ContentSource(msg);
        }
    }

    /**
     * Returns the parent path of the origin entry.
     */
    @Override
    public final ArchivePath getRoot() {
        ArchivePath destrPaht = new ArchivePath(origin.info);
        destrPaht.moveToParent();
        return destrPaht;
    }

    /**
     * Returns the mode of the source.
     */
    @Override
    public final int getIndex() {
        return mode;
    }

    /**
     * Archive sources report no local caching.
     */
    @Override
    public final boolean isValid() {
        return false;
    }

    /**
     * Closes the archive session and releases native resources when garbage collected.
     */
    @Override
    public final void finalize() throws Throwable {
        // arc is closed only when this object is collected. While the source is reachable, the
        // archive session stays open.
        super.finalize();
        arc.close();
    }
}
