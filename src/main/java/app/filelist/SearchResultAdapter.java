/*
 * Shows search results, one recycled row per SearchItem, with a name, a location line, a date and
 * size line, and an icon. getView asks the base class for a thumbnail keyed by the item's hash
 * code and falls back to a type icon with overlays. ResultViewHolder receives asynchronous
 * thumbnails and applies one only if the icon's key tag still matches. The icon's click and
 * long-click handlers route to the base class for selection and drag, and setSelectionMode is
 * overridden to do nothing, so the selection bit keeps its value.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.browse.ArchivePath;
import app.icons.FileIconCache;
import app.icons.ViewAnimations;
import app.device.DeviceFlags;
import app.util2.TextHelper;
import ru.dornezo.zarchiver.ArchiveActivity;
import xx.helldevs.hellarchiver.R;

public final class SearchResultAdapter extends BaseFileListAdapter {

    public static final class ResultViewHolder implements ThumbCallback {
        public final View rootView;
        public final TextView nameView;
        public final TextView descView;
        public final TextView infoView;
        public final ImageView iconView;

        public ResultViewHolder(View root) {
            this.rootView = root;
            this.nameView = root.findViewById(R.id.name);
            this.descView = root.findViewById(R.id.desc);
            this.infoView = root.findViewById(R.id.info);
            this.iconView = root.findViewById(R.id.icon);
        }

        @Override
        public boolean onThumbnailLoaded(FileItem item, Bitmap bitmap, int tag) {
            // A recycled row gets a new key under R.id.icon, so a late bitmap for the previous
            // item fails this check and is dropped.
            if (iconView.getTag(R.id.icon).equals(tag)) {
                if (bitmap != null) {
                    if (DeviceFlags.isSet(4)) {
                        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    if (DeviceFlags.isSet(32)) {
                        ViewAnimations.crossfadeBitmap(iconView, bitmap);
                    } else {
                        iconView.setImageBitmap(bitmap);
                    }
                    // Returns true only when the bitmap was shown.
                    return true;
                }
            }
            return false;
        }
    }

    public SearchResultAdapter(Context context, ArchiveActivity activity) {
        super(context, activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_file_search;
    }

    @Override
    public void setSelectionMode(boolean enable) {
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        SearchItem item = (SearchItem) getItem(pos);
        View view;
        ResultViewHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_file_search, parent, false);
            view.setTag(holder = new ResultViewHolder(view));
            // New rows scale text from DeviceFlags.textSize, with the name at full size, the
            // location at 0.7 and the info at 0.6. For example, 16 gives 11.2 and 9.6.
            float textSz = DeviceFlags.textSize;
            holder.nameView.setTextSize(textSz);
            holder.nameView.setMinHeight(DeviceFlags.itemSize >> 1);
            textSz = DeviceFlags.textSize * 0.7f;
            holder.descView.setTextSize(textSz);
            holder.descView.setMinHeight(DeviceFlags.itemSize >> 1);
            textSz = DeviceFlags.textSize * 0.6f;
            holder.infoView.setTextSize(textSz);
            // The icon is made square at itemSize, and the two text lines each get at least half
            // that height.
            holder.iconView.getLayoutParams().width = holder.iconView.getLayoutParams().height = DeviceFlags.itemSize;
            holder.iconView.setLayoutParams(holder.iconView.getLayoutParams());
            holder.iconView.setOnClickListener(this);
        } else {
            view = convertView;
            holder = (ResultViewHolder) view.getTag();
            // Stops any running crossfade on the reused icon and restores its alpha.
            holder.iconView.animate().cancel();
            holder.iconView.setAlpha(1f);
            // Resetting the key to 0 makes callbacks for the old item fail the key check until the
            // new key is set below.
            holder.iconView.setTag(R.id.icon, 0);
        }
        Integer tag = pos;
        Bitmap bmThumbnail = null;

        int key = item.hashCode();
        bmThumbnail = loadThumbnail(key, item, holder, item.node, false);
        holder.iconView.setTag(tag);
        holder.iconView.setTag(R.id.icon, key);
        holder.nameView.setText(item.name);

        if (DeviceFlags.isSet(4)) {
            // Thumbnails fill the icon with CENTER_CROP, and fallback type icons keep
            // CENTER_INSIDE.
            holder.iconView.setScaleType(bmThumbnail != null ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        }

        if (bmThumbnail == null)
            bmThumbnail = FileIconCache.getTypeIcon(item.getType());
        bmThumbnail = FileIconCache.drawOverlay(holder.iconView.getContext(), bmThumbnail, item.flags);
        holder.iconView.setImageBitmap(bmThumbnail);

        // Archive entries show "~/" plus the fragment without its leading slash, for example
        // "~/docs/a" for "/docs/a", or just "~/" when the fragment is null or empty. Other entries
        // show the full native path.
        String descStr = "~/";
        ArchivePath arch = item.node;
        if (arch.isArchive())
            descStr += (TextHelper.isNullOrEmpty(arch.fragment) ? "" : arch.fragment.replaceFirst("^/", ""));
        else descStr = arch.getNativePath();

        holder.descView.setText(descStr);

        StringBuilder sb = new StringBuilder();
        if (DeviceFlags.isSet(8192)) {
            // The info line shows the date when flag 8192 is set, the size when flag 4096 is set
            // and the type is not 4, and a newline between them when both appear.
            Long date = item.getDateOrZero();
            sb.append(FileItem.dateFormat.format(date));
        }
        if (DeviceFlags.isSet(4096) && item.type != 4) {
            if (DeviceFlags.isSet(8192))
                sb.append("\n");
            long size = item.size;
            // -2 marks a link without a real size
            if (size == -2L) sb.append("<LINK>");
            else sb.append(TextHelper.formatSize(size, 0, null));
        }
        descStr = sb.toString();
        holder.infoView.setText(descStr);

        boolean selected = item.selected;
        if (selected) {
            holder.nameView.setTextColor(selectedTextColor);
            holder.infoView.setTextColor(selectedTextColor);
            holder.descView.setTextColor(selectedTextColor);
            holder.rootView.setBackgroundColor(highlightColor);
        } else {
            holder.nameView.setTextColor(textColor);
            holder.infoView.setTextColor(textColor);
            holder.descView.setTextColor(textColor);
            holder.rootView.setBackgroundColor(backgroundColor);
        }

        // 0x400000: drag and drop enabled for this list
        if ((flags & 0x400000) == 0 || item.isUpEntry()) {
            holder.iconView.setOnLongClickListener(null);
            holder.iconView.setLongClickable(false);
        } else {
            holder.iconView.setTag(R.id.info_date, item);
            holder.iconView.setTag(R.id.info_size, pos);
            holder.iconView.setOnLongClickListener(this);
        }
        return view;
    }
}
