/*
 * Binds FileItem rows from the shared ItemList to detail, compact or grid views, chosen by the
 * activity's layout id, and serves fast-scroll sections from a SectionIndex. getView fills each
 * row through a ViewHolder. It asks loadThumbnail for a bitmap and falls back to a type icon with
 * an overlay. The holder's icon tag records the item's hashKey, so a late result reaching
 * onThumbnailLoaded only lands on a row still showing that item. setVisibleRange prefetches
 * thumbnails by queueing requests, keyed the same way, on the loader's worker thread.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import app.apk.ImageLoader;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;
import app.icons.ViewAnimations;
import app.task.BitFlags;
import ru.dornezo.zarchiver.ArchiveActivity;
import xx.helldevs.hellarchiver.R;

public final class FileListAdapter extends BaseFileListAdapter implements SectionIndexer {
    public static final Object[] EMPTY_SECTIONS;

    static {
        EMPTY_SECTIONS = new Object[0];
    }

    public final int layoutId;
    public int itemSize;
    public final boolean showsInfo;
    public SectionIndex sectionIndex;
    public ArchivePath thumbKey;

    public FileListAdapter(Context context, ArchiveActivity activity, BaseFileListAdapter src) {
        super(context, activity);
        // Keeps the previous adapter's thumbKey when replacing a FileListAdapter; otherwise it
        // starts a new one.
        if (src instanceof FileListAdapter) {
            this.thumbKey = ((FileListAdapter) src).thumbKey;
        } else {
            this.thumbKey = new ArchivePath("");
        }
        this.sectionIndex = null;
        this.layoutId = activity.viewMode;
        this.itemSize = DeviceFlags.itemSize;
        // Grid cells get icons 1.6 times the device item size, so 60 px becomes 96.
        if (this.layoutId == R.layout.item_file_grid) {
            this.itemSize = (int) (this.itemSize * 1.6f);
        }
        // Detail rows always show info. Compact rows show it when the item size is below
        // (int)(textSize * 2.2) + 2 passed through ThemeUtils.dpToPx; text size 16 gives 35 + 2 =
        // 37. The result becomes each ViewHolder's multiLine, which picks the separator between
        // date and time.
        this.showsInfo = this.layoutId == R.layout.item_file_detail || (this.layoutId == R.layout.item_file_compact && this.itemSize < ThemeUtils.dpToPx(((int) (DeviceFlags.textSize * 2.2f)) + 2));
    }

    @Override
    public final void setVisibleRange(int firstVisibleItem, int visibleItemCount) {
        super.setVisibleRange(firstVisibleItem, visibleItemCount);
        if (firstVisibleItem >= 0 && this.thumbLoader != null) {
            int step = 1;
            // With state bit 4 set, the scan walks backwards from the first visible item instead
            // of forwards.
            if (BitFlags.hasFlag(this.state, 4)) {
                step = -1;
            }
            ArrayList<FileItem> list = null;
            // Nothing is prefetched when flags is 0 or every remaining item is already on screen.
            if (!(this.thumbLoader == null || this.flags == 0 || firstVisibleItem + visibleItemCount >= getCount())) {
                ItemList itemList = this.items;
                // The list is locked so the size and the items read in the scan stay consistent.
                synchronized (itemList) {
                    int size = itemList.size();
                    // Loads at most half the loader capacity, and no more than the items left in
                    // the walking direction. For example, maxEntries 40, 100 items and first
                    // visible 90 going forwards gives min(20, 10) = 10. The scan starts at the
                    // first visible item, so on-screen rows are queued too. Only items that pass
                    // shouldLoadThumbnail count against the limit.
                    int maxLoad = Math.min(this.thumbLoader.maxEntries / 2, step > 0 ? size - firstVisibleItem : firstVisibleItem);
                    list = new ArrayList<>(maxLoad);
                    for (; firstVisibleItem >= 0 && firstVisibleItem < size && maxLoad > 0; firstVisibleItem += step) {
                        FileItem item = itemList.get(firstVisibleItem);
                        if (shouldLoadThumbnail(item.getType(), item.flags, item.size)) {
                            list.add(item);
                            maxLoad--;
                        }
                    }
                }
            }
            if (list != null) {
                ImageLoader loader = this.thumbLoader;
                ArchivePath key = this.currentPath;
                ImageLoader.LoaderThread worker = loader.loaderThread;
                if (worker != null) {
                    try {
                        // The worker thread is started on first use.
                        if (worker.getState() == Thread.State.NEW) {
                            worker.start();
                        }
                        ArrayList<ImageLoader.LoadRequest> requests = new ArrayList<>(list.size());
                        for (FileItem item : list) {
                            // The same key and hashKey as getView, so onThumbnailLoaded can match
                            // results to views.
                            requests.add(new ImageLoader.LoadRequest(item, key, 5, null, item.hashKey(key)));
                        }
                        worker.enqueueAll(requests);
                    } catch (Exception e) {
                        // thumbnails are optional; failures to queue them are ignored
                    }
                }
            }
        }
    }

    @Override
    public final int getLayoutId() {
        return this.layoutId;
    }

    @Override
    public final boolean isSelectionAllowed() {
        return this.layoutId == R.layout.item_file_grid;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = getItem(position);
        ViewHolder holder;
        // For a new row, inflate it once, set the square icon size and set the text sizes for the
        // layout. Grid icons are not clickable; in other layouts icon clicks go to this adapter.
        if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, parent, false);
            holder = new ViewHolder(convertView, this.layoutId, this.showsInfo);
            ViewGroup.LayoutParams params = holder.iconView.getLayoutParams();
            params.height = this.itemSize;
            params.width = this.itemSize;
            if (this.layoutId == R.layout.item_file_grid) {
                holder.nameView.setTextSize(DeviceFlags.textSize * 0.8f);
                holder.iconView.setClickable(false);
            } else {
                holder.nameView.setTextSize(DeviceFlags.textSize);
                if (this.layoutId == R.layout.item_file_detail) {
                    // In detail rows the name's minimum height is one text size shorter than the
                    // item size; other rows use the full item size.
                    holder.nameView.setMinHeight(DeviceFlags.itemSize - ThemeUtils.dpToPx(DeviceFlags.textSize));
                } else {
                    holder.nameView.setMinHeight(DeviceFlags.itemSize);
                }
                if (holder.sizeView != null) {
                    holder.sizeView.setTextSize(DeviceFlags.textSize * 0.62f);
                }
                if (holder.dateView != null) {
                    holder.dateView.setTextSize(DeviceFlags.textSize * 0.6f);
                }
                holder.iconView.setOnClickListener(this);
            }
            holder.iconView.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // For a recycled row, stop any running icon animation, restore full opacity and reset
            // the hash tag to 0, so a thumbnail still arriving for the previous item fails the
            // check in onThumbnailLoaded.
            holder.iconView.animate().cancel();
            holder.iconView.setAlpha(1.0f);
            holder.iconView.setTag(R.id.icon, 0);
        }
        int passedItemHash = item.hashKey(this.currentPath);
        // loadThumbnail gets the hash and this holder. A null result draws the type icon with its
        // flag overlay instead.
        Bitmap bitmap = loadThumbnail(passedItemHash, item, holder, this.currentPath, true);
        ImageView iconView = holder.iconView;
        // The plain tag holds the position. The R.id.icon tag holds the hash that
        // onThumbnailLoaded compares.
        iconView.setTag(position);
        iconView.setTag(R.id.icon, passedItemHash);
        holder.nameView.setText(item.name);
        // With DeviceFlags bit 4, thumbnails fill the icon cropped while type icons stay centered
        // inside.
        if (DeviceFlags.isSet(4)) {
            iconView.setScaleType(bitmap == null ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        }
        if (bitmap == null) {
            Bitmap typeIcon = FileIconCache.getTypeIcon(item.getType());
            iconView.setImageBitmap(FileIconCache.drawOverlay(iconView.getContext(), typeIcon, item.flags));
        } else {
            iconView.setImageBitmap(bitmap);
        }
        // Grid cells show only the icon and name. Other layouts also set icon clickability, the
        // date and the info text, each only if the holder kept that view.
        if (holder.layoutIdValue != R.layout.item_file_grid) {
            iconView.setClickable(item.isSelectable());
            if (holder.dateView != null) {
                boolean showTime = DeviceFlags.isSet(16384);
                String strDateTime;
                long dt;
                // Up entries and dates of -1 show an empty date. With DeviceFlags bit 16384 the
                // time is appended, after a space on multiLine rows and after a line break
                // otherwise.
                if (!item.isUpEntry() && (dt = item.date) != -1) {
                    String strDate = FileItem.dateFormat.format(Long.valueOf(dt));
                    if (showTime) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(strDate);
                        sb.append(holder.multiLine ? " " : "\n");
                        sb.append(FileItem.timeFormat.format(Long.valueOf(dt)));
                        strDateTime = sb.toString();
                    } else {
                        strDateTime = strDate;
                    }
                } else {
                    strDateTime = "";
                }
                holder.dateView.setText(strDateTime);
            }
            if (holder.sizeView != null) {
                // Only detail rows ask for date info, and getInfoText shows it only when the item
                // has a tag.
                holder.sizeView.setText(item.getInfoText(holder.layoutIdValue == R.layout.item_file_detail));
            }
        }
        if (item.selected) {
            holder.nameView.setTextColor(this.selectedTextColor);
            holder.root.setBackgroundColor(this.highlightColor);
            if (holder.dateView != null) {
                holder.dateView.setTextColor(this.selectedTextColor);
            }
            if (holder.sizeView != null) {
                holder.sizeView.setTextColor(this.selectedTextColor);
            }
        } else {
            holder.nameView.setTextColor(this.textColor);
            holder.root.setBackgroundColor(this.backgroundColor);
            if (holder.dateView != null) {
                holder.dateView.setTextColor(this.textColorSub);
            }
            if (holder.sizeView != null) {
                holder.sizeView.setTextColor(this.textColorSub);
            }
        }
        // Long press is enabled only when adapter flag bit 4194304 is set, and never on the up
        // entry. The item and its position are stored under the info_date and info_size tag keys
        // for the listener.
        if ((this.flags & 4194304) == 0 || item.isUpEntry()) {
            iconView.setOnLongClickListener(null);
            iconView.setLongClickable(false);
        } else {
            iconView.setTag(R.id.info_date, item);
            iconView.setTag(R.id.info_size, position);
            iconView.setOnLongClickListener(this);
        }
        return convertView;
    }

    @Override
    public final int getPositionForSection(int sectionIndex) {
        SectionIndex index = this.sectionIndex;
        // Sections with no entry, or past the end, map to position 0.
        if (index != null && sectionIndex < index.positions.length) {
            Integer position = index.positions[sectionIndex];
            if (position != null) {
                return position;
            }
        }
        return 0;
    }

    @Override
    public final int getSectionForPosition(int position) {
        if (this.sectionIndex == null) {
            return 0;
        }
        // Linear scan for the last section that starts at or before position. With starts [0, 5,
        // 12] and position 7, the scan stops at i = 2 and returns 1. Positions past the last start
        // return the last section.
        for (int i = 1; i < this.sectionIndex.positions.length; i++) {
            if (this.sectionIndex.positions[i].intValue() > position) {
                return i - 1;
            }
        }
        return Math.max(0, this.sectionIndex.positions.length - 1);
    }

    @Override
    public final Object[] getSections() {
        return this.sectionIndex == null ? EMPTY_SECTIONS : this.sectionIndex.sections;
    }

    /**
     * Holds one row's views. sizeView and dateView stay null when the layout hides them, and every
     * use checks for that.
     */
    public static final class ViewHolder implements ThumbCallback {
        public final View root;
        public final TextView nameView;
        public final TextView sizeView;
        public final TextView dateView;
        public final ImageView iconView;
        public final int layoutIdValue;
        public final boolean multiLine;

        public ViewHolder(View view, int layoutId, boolean multiLine) {
            this.root = view;
            this.nameView = (TextView) view.findViewById(R.id.label);
            ViewAnimations.disableHyphenation(this.nameView);
            TextView size = (TextView) view.findViewById(R.id.info_size);
            ViewAnimations.disableHyphenation(size);
            // Outside the detail layout, the size line is kept only with DeviceFlags bit 4096 and
            // the date line only with bit 8192. A hidden view is set GONE and not stored.
            if (size != null && layoutId != R.layout.item_file_detail && !DeviceFlags.isSet(4096)) {
                size.setVisibility(View.GONE);
                this.sizeView = null;
            } else {
                this.sizeView = size;
            }
            TextView date = (TextView) view.findViewById(R.id.info_date);
            ViewAnimations.disableHyphenation(date);
            if (date != null && layoutId != R.layout.item_file_detail && !DeviceFlags.isSet(8192)) {
                date.setVisibility(View.GONE);
                this.dateView = null;
            } else {
                this.dateView = date;
            }
            this.iconView = (ImageView) view.findViewById(R.id.icon);
            this.layoutIdValue = layoutId;
            this.multiLine = multiLine;
        }

        @Override
        public final boolean onThumbnailLoaded(FileItem item, Bitmap bitmap, int hash) {
            ImageView icon = this.iconView;
            // the view may have been recycled for another item meanwhile
            if (((Integer) icon.getTag(R.id.icon)).intValue() == hash) {
                if (bitmap != null) {
                    if (DeviceFlags.isSet(4)) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    // Folders, and all items when DeviceFlags bit 32 is off, get the bitmap set
                    // directly instead of crossfaded.
                    if (item.getType() != 4 && DeviceFlags.isSet(32)) {
                        ViewAnimations.crossfadeBitmap(icon, bitmap);
                    } else {
                        icon.setImageBitmap(bitmap);
                    }
                }
                if (this.sizeView != null && this.layoutIdValue == R.layout.item_file_detail) {
                    this.sizeView.setText(item.getInfoText(true));
                }
                return true;
            }
            return false;
        }
    }
}
