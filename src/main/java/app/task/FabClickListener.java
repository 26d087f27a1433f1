/*
 * Handles clicks on the floating action button. In modes up to 2 it acts as a single button; in
 * higher modes it opens or closes the menu.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;

public final class FabClickListener implements View.OnClickListener {
    public final ZArchiver archiver;

    public FabClickListener(ZArchiver archiver) {
        this.archiver = archiver;
    }

    @Override
    public final void onClick(View v) {
        FloatingActionMenu fabMenu = archiver.fabMenu;
        if (fabMenu == null)
            return;
        if (fabMenu.mode <= 2) {
            if (null != archiver.actionMode) {
                // While an action mode is active and the task manager status is non-zero, the
                // click goes to opCallback only; the action mode ends if that returns true.
                if ('\0' != archiver.taskManager.status) {
                    if (archiver.taskManager.opCallback.apply(archiver, true)) {
                        archiver.actionMode.finish();
                    }
                    return;
                }
            }
            // Otherwise the Integer tag stored on the menu is dispatched as the action id; with no
            // tag nothing happens.
            if (fabMenu.getTag() != null) {
                archiver.onFabAction((Integer) archiver.fabMenu.getTag());
            }
        } else {
            boolean w = fabMenu.animate;
            // Toggles the menu using its own animate setting.
            fabMenu.setOpened(!fabMenu.isOpened(), w);
        }
    }
}
