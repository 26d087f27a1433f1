/*
 * Follows the floating action menu's open state through the background view ibActionBg.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ZSelectFile;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;

import xx.helldevs.hellarchiver.R;

public final class MenuStateListener implements FloatingActionMenu.FabListener {

    public final ZSelectFile owner;

    @Override
    public final void onMenuStateChanged(boolean state) {
        View bg = owner.findViewById(R.id.ibActionBg);
        // While the menu is open, the background is shown, and tapping it closes the menu using
        // the menu's own animate setting. On close the background is hidden and its listener
        // removed.
        if (state) {
            bg.setVisibility(View.VISIBLE);
            bg.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    owner.actionMenu.setOpened(false, owner.actionMenu.animate);
                }
            });
        } else {
            bg.setVisibility(View.GONE);
            bg.setOnClickListener(null);
        }
    }

    public MenuStateListener(ZSelectFile selectFile) {
        this.owner = selectFile;
    }
}
