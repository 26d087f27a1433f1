/*
 * Handles the storage-fix dialog's popup menu: the force-select item restores the initial mode,
 * logs the storage info and re-runs the dialog's positive-button action, while any other item
 * copies that info plus the OS security patch level to the clipboard.
 */
package app.dialog;

import android.os.Build;
import android.view.MenuItem;
import android.widget.PopupMenu;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

import app.util2.ClipboardHelper;
import storage.FilePicker;

public final class ForceSelectMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final FixStorageDialog dialog;

    public ForceSelectMenuListener(FixStorageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Read before branching; when null, force-select still proceeds without logging and other
        // items do nothing.
        String path = FilePicker.getStorageInfo(dialog.dialog.getContext());
        if (menuItem.getItemId() == R.id.bForceSelect) {
            dialog.mode = dialog.initialMode;
            if (path != null) {
                ZApp.log(path);
            }
            // -1 equals DialogInterface.BUTTON_POSITIVE, so the positive action runs with the
            // restored mode.
            dialog.onClick(dialog.dialog, -1);
        } else if (path != null) {
            ClipboardHelper.copyToClipboard(dialog.dialog.getContext(), null, path + "\nOS SECURITY_PATCH:" + Build.VERSION.SECURITY_PATCH);
        }
        // Every item is reported as handled.
        return true;
    }
}
