/*
 * Backs a file list with an ItemList of FileItems and keeps that list's selection counters in step
 * with its items' selected flags. Subclasses build the rows. Each bulk selection change updates
 * the counters under the list's lock, may tell the SelectionListener, and then refreshes the
 * views. setData picks which thumbnail types and drag support apply for a path. loadThumbnail and
 * setScrollState together put off a refresh for thumbnails missed during a scroll. Long-pressing
 * an icon starts a global drag of one item or of the current selection, using view tags the
 * subclass sets in getView.
 */
package app.filelist;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.apk.ImageLoader;
import app.browse.ArchivePath;
import app.icons.ThemeUtils;
import app.device.DeviceFlags;
import app.task.BitFlags;
import app.util2.IntentHelper;
import ru.dornezo.zarchiver.ArchiveActivity;
import xx.helldevs.hellarchiver.R;

/**
 * State bits: 1 is selection mode, 2 means a thumbnail was missed while scrolling, and 4 is set by
 * setScrollState. The flags field holds per-type thumbnail bits 0x10000–0x100000 and drag bit
 * 0x400000.
 */
public abstract class BaseFileListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    public ItemList items;
    public ArchivePath currentPath;

    public final int mode;
    public int state;
    public int flags;

    public ImageLoader thumbLoader;
    public final LayoutInflater inflater;
    public SelectionListener listener;

    public boolean scrolling;
    public final int textColor, textColorSub;
    public final int highlightColor, backgroundColor;
    public final int selectedTextColor;

    @Override
    public final FileItem getItem(int pos) {
        // Item ids are plain positions, so they change whenever the list is replaced or reordered.
        return items.get(pos);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final long getItemId(int pos) {
        return pos;
    }

    abstract public int getLayoutId();

    public BaseFileListAdapter(Context context, ArchiveActivity activity) {
        super();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textColor = ThemeUtils.getColorAttr(context, R.attr.defaultTextColorFileList);
        textColorSub = ThemeUtils.getColorAttr(context, R.attr.defaultTextColorFileListSub);
        backgroundColor = ThemeUtils.getColorAttr(context, R.attr.backgroundColorFileListItem);
        highlightColor = ThemeUtils.getColorAttr(context, R.attr.colorSelectHighlight);
        // Otherwise the text colour is the highlight's contrast colour with its alpha forced to
        // 0xEE.
        if (DeviceFlags.hasFlag(1536))
            selectedTextColor = 0xFFFFFFFF;
        else
            selectedTextColor = 0xEE000000 | (ThemeUtils.getContrastColor(highlightColor) & 0x00FFFFFF);

        this.mode = activity.mode;
        this.items = new ItemList(0);
        this.currentPath = new ArchivePath("/");
        this.thumbLoader = null;
        this.flags = 0;
        // The state starts at 1, so selection mode is on before any setSelectionMode call.
        this.state = 1;
        this.scrolling = false;
    }

    private static final int MIN_QUEUE_SIZE = 6;

    /**
     * Returns null when no loader is set. A miss while scrolling sets state bit 2, so
     * setScrollState(false) refreshes the list later.
     */
    public final Bitmap loadThumbnail(int key, FileItem itemData, ThumbCallback caller, ArchivePath path, boolean disabled) {
        final byte type = itemData.getType();
        final byte flags = itemData.flags;
        final ImageLoader loader = this.thumbLoader;
        if (loader == null) return null;
        // Type 4 loads only when the item's own flags equal 126, whatever the adapter's thumbnail
        // bits are.
        if (type == 4) {
            if (flags == 126) {

                final Bitmap bitmap = loader.loadBitmap(itemData, path, caller, key, disabled, scrolling);
                // A miss is recorded only while scrolling, since only then does
                // setScrollState(false) come back to refresh the list.
                if (scrolling && bitmap == null) state |= 2;
                return bitmap;
            }
            return null;
        } else if (shouldLoadThumbnail(type, flags, itemData.size)) {

            final Bitmap bitmap = loader.loadBitmap(itemData, path, caller, key, disabled, scrolling);
            if (scrolling && bitmap == null) state |= 2;
            return bitmap;
        } else return null;
    }

    // Thumbnails only for item types enabled in the flags and above a minimal size
    public final boolean shouldLoadThumbnail(byte type, byte flags, long size) {
        // Each branch needs its type's adapter bit and a size floor. For example, type 14 with bit
        // 0x80000 and a size of 100 gives true, while a size of 5e9 or more gives false. Type 7
        // needs more than 512.
        if (type == 9 && (this.flags & 0x10000) != 0)
            return (size > 10);
        if (type == 14 && (this.flags & 0x80000) != 0)
            return !(size <= 10 || size >= 5e9);
        if (type == 7 && (this.flags & 0x100000) != 0)
            return (size > 512);
        if ((type == 13 || type == 15 || type == 5 || type == 8 || type == 10) && (this.flags & 0x40000) != 0)
            return (size > 10);
        if ((type == 6 || type == 20) && (this.flags & 0x20000) != 0)
            return (size > 10);
        // This last check ignores the adapter flags, matching the type 4 rule in loadThumbnail.
        return type == 4 && flags == 126;
    }

    public final void selectAll() {
        final ItemList entries = items;
        final boolean callListener;
        synchronized (entries) {
            // The listener fires only on the change from nothing selected to something selected,
            // and it gets a count of 1, not the real count.
            callListener = (entries.selectedCount <= 0);
            entries.selectedSize = 0;
            // The count starts at the list size and drops by one for each unselectable item. For
            // example, 5 items with 1 unselectable leave a count of 4.
            entries.selectedCount = entries.size();
            for (FileItem e : entries) {
                if (e.isSelectable()) {
                    e.selected = true;
                    // Negative sizes do not add to the selected total.
                    if (e.size > 0) entries.selectedSize += e.size;
                } else entries.selectedCount--;
            }
            // The cached index array is dropped with every bulk selection change in this class.
            entries.selectedIndices = null;
        }
        if (listener != null && callListener)
            listener.onSelectionChanged(mode, 1, true);
        notifyDataSetChanged();
    }

    public final void clearSelection() {
        final ItemList entries = items;
        final boolean callListener;
        synchronized (entries) {
            callListener = (entries.selectedCount > 0);
            for (FileItem e : entries)
                if (e.selected) e.selected = false;
            entries.selectedCount = 0;
            entries.selectedSize = 0;
            entries.selectedIndices = null;
        }
        if (listener != null && callListener)
            listener.onSelectionChanged(mode, 0, false);
        notifyDataSetChanged();
    }

    public final void toggleSelection() {
        final ItemList entries = items;
        final boolean changed;
        // This is read before the lock is taken and then negated below. It becomes true when the
        // list had no selection and false when it had one.
        boolean listenerResult = (entries.selectedCount > 0);
        synchronized (entries) {
            boolean prevState = (entries.selectedCount > 0);
            entries.selectedCount = 0;
            entries.selectedSize = 0;
            for (FileItem e : entries) {
                if (e.isSelectable()) {
                    e.selected = !e.selected;
                    if (e.selected) {
                        entries.selectedCount++;
                        if (e.size > 0)
                            entries.selectedSize += e.size;
                    }
                }
            }
            entries.selectedIndices = null;
            // Only a change between zero and non-zero counts as a change. For example, 3 of 5
            // selected become 2 with no callback, and 0 become 5 with a callback of (mode, 1,
            // true).
            changed = prevState != (entries.selectedCount > 0);
            listenerResult = !listenerResult;
        }
        if (listener != null && changed)
            listener.onSelectionChanged(mode, listenerResult ? 1 : 0, listenerResult);
        notifyDataSetChanged();
    }

    public final boolean selectRange(int start, int end) {
        final ItemList entries = items;
        final int prevCount = entries.selectedCount;
        // Returns false without notifying when ItemList.setSelected reports no change.
        if (!entries.setSelected(start, end))
            return false;
        if (listener != null) {
            boolean added = entries.selectedCount > prevCount;
            // Unlike selectAll and toggleSelection, this passes the real selected count.
            listener.onSelectionChanged(mode, entries.selectedCount, added);
        }
        notifyDataSetChanged();
        return true;
    }

    public boolean isSelectionAllowed() {
        return false;
    }

    public final void setScrollState(boolean scrolling, boolean scrollingDown) {
        this.scrolling = scrolling;
        if (scrolling) {
            // Bit 4 is set while scrolling up and cleared while scrolling down.
            if (scrollingDown)
                state &= ~4;
            else
                state |= 4;
        } else if (BitFlags.hasAnyFlag(state, 2)) {
            // When scrolling stops after a missed thumbnail, a single refresh asks for the missed
            // thumbnails again.
            state &= ~2;
            notifyDataSetChanged();
        }
    }

    public final void setData(ItemList list, ArchivePath path, boolean dragSupported) {
        items = list;
        currentPath = path;
        if (path.isLocal()) {
            // Local paths keep the view flag bits 0x10000–0x100000, plugin paths keep only
            // 0x10000, and archives keep 0x10000–0x40000, the last only if device feature 2097152
            // is on.
            flags = (DeviceFlags.viewFlags & 0x3f0000 & 0x1f0000);
            // The drag bit is set only for local paths on Android N or later when the caller
            // supports drag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dragSupported)
                flags |= 0x400000;
        } else if (path.isPlugin()) {
            flags = (DeviceFlags.viewFlags & 0x3f0000
                    & 0x10000);
        } else if (path.isArchive() && DeviceFlags.hasFeature(2097152)) {
            flags = (DeviceFlags.viewFlags & 0x3f0000
                    & 0x70000);
        } else flags = 0;

        scrolling = false;
        // Clears the scroll bits 2 and 4 but keeps the selection bit.
        state &= ~6;
    }

    public void setSelectionMode(boolean active) {
        if (active) state |= 1;
        else state &= ~1;
    }

    public void setVisibleRange(int firstVisible, int size) {
        ImageLoader loader = this.thumbLoader;
        if (loader != null) {
            // The queue holds at least 6 entries. Larger sizes are capped at maxEntries, so 4
            // gives 6 and 20 with maxEntries 12 gives 12.
            if (size >= MIN_QUEUE_SIZE) {
                size = Math.min(size, loader.maxEntries);
            } else {
                size = MIN_QUEUE_SIZE;
            }
            loader.maxQueueSize = size;
        }
    }

    @Override
    public final void onClick(View v) {
        // The plain tag holds the row position, as set in getView.
        if (v == null || v.getTag() == null) return;
        // Clicks select only when not scrolling and selection mode is on. The Integer tag is
        // passed as start with a fixed second argument of 2.
        if (!scrolling && (state & 1) != 0)
            selectRange((Integer) v.getTag(), 2);
    }

    @Override
    public final boolean onLongClick(View v) {
        ItemDragShadow shadow;
        CharSequence descClip = "";
        ImageView iconView = (ImageView) v;
        // getView stores the position under info_size and the FileItem under info_date before it
        // attaches this listener.
        int indexClip = (int) v.getTag(R.id.info_size);
        FileItem item = (FileItem) v.getTag(R.id.info_date);
        int arr[] = getSelectedPositions();
        if (arr.length > 0) {
            boolean isSelected = false;
            for (int p : arr)
                if (p == indexClip) {
                    isSelected = true;
                    break;
                }
            if (isSelected)
                descClip = v.getContext().getResources().getQuantityString(R.plurals.FINFO_ITEM_COUNT, arr.length, arr.length);
            else return false;
        } else {
            arr = new int[1];
            arr[0] = indexClip;
            descClip = item.name;
        }
        // Whether the pressed item is a SearchItem decides, for every dragged item, if its parent
        // path comes from the item's node or from currentPath.
        boolean isSearch = (item instanceof SearchItem);

        final String mimeTypes[] = new String[arr.length];
        ClipData.Item itemsClip[] = new ClipData.Item[arr.length];
        String name;
        for (int pos = 0; pos < arr.length; pos++) {
            item = getItem(arr[pos]);
            name = item.name;
            ArchivePath np = isSearch ? ((SearchItem) item).node : currentPath;
            np = new ArchivePath(name, np, item.linkTarget);
            Uri uri = IntentHelper.buildUri(v.getContext(), np, 0L, null);
            // Folders get the document-directory MIME type, and other items a type derived from
            // the name's extension.
            mimeTypes[pos] = item.isFolder() ? "vnd.android.document/directory" : BitFlags.getMimeType(BitFlags.getExtension(name));
            itemsClip[pos] = new ClipData.Item(uri);
        }
        // ClipData needs its first item in the constructor, and the rest are appended.
        ClipData dragData = new ClipData(new ClipDescription(descClip, mimeTypes), itemsClip[0]);
        for (int pos = 1; pos < itemsClip.length; pos++)
            dragData.addItem(itemsClip[pos]);
        shadow = new ItemDragShadow(iconView);
        // The global flags with URI read and write grants let other apps accept the drop and open
        // the URIs.
        iconView.startDrag(dragData, shadow, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ | View.DRAG_FLAG_GLOBAL_URI_WRITE);
        return true;
    }

    public static final class ItemDragShadow extends View.DragShadowBuilder {

        public final Drawable drawable;

        public ItemDragShadow(ImageView view) {
            super(view);
            drawable = view.getDrawable();
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            final int width, height;
            width = getView().getWidth();
            height = getView().getHeight();
            drawable.setBounds(0, 0, width, height);
            shadowSize.set(width, height);
            shadowTouchPoint.set(width, height);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            drawable.draw(canvas);
        }
    }

    public final int[] getSelectedPositions() {
        return items.getSelectedIndices();
    }

    public interface SelectionListener {
        /**
         * count is 1 or 0 from selectAll, clearSelection and toggleSelection, and the real
         * selected count from selectRange.
         */
        public void onSelectionChanged(int mode, int count, boolean added);
    }
}
