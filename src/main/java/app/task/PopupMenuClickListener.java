/*
 * Shows a modal drop-down of path entries under the owner's navigate view. Choosing an entry
 * reloads the owner's folder at that entry's path and closes the popup.
 */
package app.task;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import app.archiveinfo.PathItem;
import app.archiveinfo.PathListAdapter;
import app.browse.ArchivePath;

import ru.dornezo.zarchiver.ZSelectFile;

public final class PopupMenuClickListener implements View.OnClickListener {

    public final ZSelectFile owner;

    public final void onClick(View view) {
        ZSelectFile self = owner;
        DisplayMetrics metrics = self.getResources().getDisplayMetrics();
        final ListPopupWindow popup = new ListPopupWindow(self);
        popup.setAnchorView(self.navigateView);
        // Width is the larger screen dimension, so it stays the same in portrait and landscape.
        popup.setContentWidth(Math.max(metrics.widthPixels, metrics.heightPixels));
        popup.setAdapter(new PathListAdapter(self, true, true));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    PathItem item = (PathItem) parent.getItemAtPosition(position);
                    ArchivePath path = new ArchivePath(item.path);
                    int defaultFlags = ZSelectFile.defaultFlags;
                    owner.reloadFolder(null, path, false);
                }
                // Dismissed even when the adapter view is null, so every tap closes the popup.
                popup.dismiss();
            }
        });
        // A BadTokenException from show, thrown when the window token is no longer valid, is
        // swallowed and the popup is simply not shown.
        try {
            popup.setModal(true);
            popup.show();
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    public PopupMenuClickListener(ZSelectFile selectFile) {
        this.owner = selectFile;
    }
}
