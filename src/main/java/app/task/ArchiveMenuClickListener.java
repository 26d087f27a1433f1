/*
 * Opens a modal drop-down of path entries under the owner's title bar when the anchor is clicked.
 * Short taps go to ZArchiver.onPathItemClick. Long presses go to onPathItemLongClick. Either kind
 * closes the popup once it is handled.
 */
package app.task;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.lang.reflect.Field;

import app.archiveinfo.PathListAdapter;

import ru.dornezo.zarchiver.ZArchiver;

import xx.helldevs.hellarchiver.R;

public final class ArchiveMenuClickListener implements View.OnClickListener {

    public final View anchor;
    public final ZArchiver owner;

    @Override
    public final void onClick(final View view) {
        // The anchor stays unclickable while the popup is built, and is re-enabled on the
        // show-failure path and at the end.
        anchor.setClickable(false);
        final ZArchiver self = owner;
        PathListAdapter adapter = new PathListAdapter(self, false, true);
        adapter.setCurrentPath(self.taskManager.getCurrentPath());
        DisplayMetrics metrics = self.getResources().getDisplayMetrics();
        final ListPopupWindow popup = new ListPopupWindow(self);
        popup.setAnchorView(self.titleView);
        // Width is the larger screen dimension, e.g. 1920 on a 1080x1920 display, in either
        // orientation.
        popup.setContentWidth(Math.max(metrics.widthPixels, metrics.heightPixels));
        popup.setAdapter(adapter);
        // Context.getDrawable exists only from API 21, so older devices keep the default
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setBackgroundDrawable(self.getDrawable(R.drawable.bg_title_menu));
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ZArchiver.onPathItemClick(owner, parent, position);
                popup.dismiss();
            }
        });
        // If show fails, the anchor is re-enabled and the long-press wiring is skipped.
        try {
            popup.setModal(true);
            popup.show();
        } catch (Exception ignored) {
            anchor.setClickable(true);
            return;
        }
        final AdapterView.OnItemLongClickListener listener = new AdapterView.OnItemLongClickListener() {
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (ZArchiver.onPathItemLongClick(owner, parent, position)) {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        };
        // ListPopupWindow has no public long-press hook, so its internal list field is read by
        // reflection. The list is created by show, which is why this runs afterwards. If the field
        // is missing or can't be read, long presses are not handled.
        Field dropdownField = BitFlags.findField(ListPopupWindow.class, "mDropDownList");
        if (dropdownField != null) {
            dropdownField.setAccessible(true);
            ListView dropdown = null;
            try {
                dropdown = (ListView) dropdownField.get(popup);
            } catch (Exception ignored) {
            }
            if (dropdown != null) {
                dropdown.setOnItemLongClickListener(listener);
            }
        }
        anchor.setClickable(true);
    }

    public ArchiveMenuClickListener(ZArchiver archiver, View view) {
        this.owner = archiver;
        this.anchor = view;
    }
}
