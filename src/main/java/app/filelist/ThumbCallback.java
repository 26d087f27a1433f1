package app.filelist;

import android.graphics.Bitmap;

/**
 * Receives a thumbnail from ImageLoader on the main thread. The key is the one the request was
 * made with; returning true means the view took the bitmap, which marks its cache entry in use.
 */
public interface ThumbCallback {
    boolean onThumbnailLoaded(FileItem item, Bitmap bitmap, int key);
}
