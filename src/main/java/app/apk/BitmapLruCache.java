/*
 * Keeps thumbnail results in a LinkedHashMap and tracks their summed estimated byte size in
 * currentSize. put adds the new entry's size and subtracts any replaced entry's size, then
 * trimToSize evicts entries from the least recently used end until the total fits maxSize.
 * removeUnused drops every non-null entry whose orientation is not 1.
 */
package app.apk;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Bounded LRU cache of thumbnail results, limited by their estimated size in bytes.
 */
public final class BitmapLruCache {

    public int currentSize = 0;
    /**
     * Access order (true) moves a key to the tail on get and put, so iteration starts at the least
     * recently used key, which is the one the trim loops remove first.
     */
    public final LinkedHashMap<Integer, ThumbnailLoader.ThumbnailResult> entries = new LinkedHashMap<>(0, 0.75f, true);
    public final int maxSize;

    public BitmapLruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Estimated memory usage of one entry: fixed overhead (1024) plus the bitmap's allocation size.
     */
    public static int sizeOf(ThumbnailLoader.ThumbnailResult tr) {
        Bitmap bitmap = tr.bitmap;
        if (bitmap != null) {
            // Each entry is charged 1024 bytes on top of its pixels, so a 100x100 ARGB_8888 bitmap
            // counts as 40000 + 1024 = 41024. Below API 19 getByteCount is used.
            return ((Build.VERSION.SDK_INT < 19) ? bitmap.getByteCount() : bitmap.getAllocationByteCount()) + 1024;
        } else {
            return 0 + 1024;
        }
    }

    public final synchronized void clear() {
        this.entries.clear();
        this.currentSize = 0;
    }

    public final synchronized ThumbnailLoader.ThumbnailResult get(Integer key) {
        return (ThumbnailLoader.ThumbnailResult)entries.get(key);
    }

    /** Inserts an entry and evicts from the oldest end until the cache fits maxSize again. */
    public final void put(Integer key, ThumbnailLoader.ThumbnailResult result) {
        synchronized(this) {
            ThumbnailLoader.ThumbnailResult old = entries.put(key, result);
            // Adding the new size and subtracting the replaced entry's size keeps currentSize
            // equal to the sum of sizeOf over all entries.
            currentSize += BitmapLruCache.sizeOf(result);
            if (old != null) {
                currentSize -= BitmapLruCache.sizeOf(old);
            }
        }
        // Runs outside the lock, so other threads can use the cache between evictions.
        trimToSize(maxSize);
    }

    public final synchronized void remove(Integer key) {
        ThumbnailLoader.ThumbnailResult removed = this.entries.remove(key);
        if(removed != null)
            this.currentSize -= BitmapLruCache.sizeOf(removed);
    }

    public final void trimToSize(int limit) {
        // currentSize is read without the lock. Each eviction takes the lock again and goes
        // through remove, which subtracts the evicted entry's size.
        while (currentSize > limit) {
            synchronized(this) {
                Iterator<Integer> it = entries.keySet().iterator();
                if (it.hasNext()) {
                    remove(it.next());
                    continue;
                }
                // If the map is empty but the count still exceeds the limit, the count is reset to
                // 0 so the loop ends.
                currentSize = 0; // nothing left to evict
            }
            break;
        }
    }

    /** Removes every entry that has not been marked as in use. */
    public final void removeUnused() {
        ArrayList<Integer> keys = null;
        synchronized(this) {
            Iterator<Map.Entry<Integer, ThumbnailLoader.ThumbnailResult>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, ThumbnailLoader.ThumbnailResult> entry = it.next();
                ThumbnailLoader.ThumbnailResult tr = entry.getValue();
                // Keys are gathered first and removed after the loop, because removing while
                // iterating the map would throw ConcurrentModificationException.
                if (tr != null && tr.orientation != 1) {
                    if (keys == null) {
                        keys = new ArrayList<Integer>();
                    }
                    keys.add(entry.getKey());
                }
            }
        }
        if (keys == null) {
            return;
        }
        Iterator<Integer> it = keys.iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            this.remove(key);
        }
    }
}
