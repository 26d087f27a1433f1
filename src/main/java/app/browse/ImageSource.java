package app.browse;

import android.content.Context;
import android.net.Uri;

import app.input.ContentSource;

/**
 * A list of images to page through: local folder (app.fs.FileList), SAF folder or single Uri
 * (app.saf.SafEntryList) and entries of an open archive (archive.ArchiveImageSource).
 */
public interface ImageSource {
    int getCount();

    String getName(int index);

    /** Opens the image at index as a descriptor, a path or a Uri; an error text on failure. */
    ContentSource openImage(int index);

    /** A Uri that another app can open for the image at index. */
    Uri getUri(Context context, int index);

    /** The folder the images are in. */
    ArchivePath getRoot();

    /** The int the source was made with (SafEntryList: the index of the file it was opened at). */
    int getIndex();

    boolean isValid();

    boolean remove(int index);
}
