/*
 * Keeps the ibActionBg backdrop in step with the floating menu: it is shown while the menu is
 * open, and a tap on it closes the menu.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;

import xx.helldevs.hellarchiver.R;

public final class FabStateListener implements FloatingActionMenu.FabListener {
    public final ZArchiver archiver;

    public FabStateListener(ZArchiver archiver) {
        this.archiver = archiver;
    }

    @Override
    public final void onMenuStateChanged(boolean shown) {
        View bg = archiver.findViewById(R.id.ibActionBg);
        if (shown) {
            bg.setVisibility(View.VISIBLE);
            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    archiver.fabMenu.setOpened(false, archiver.fabMenu.animate);
                }
            });
        } else {
            bg.setVisibility(View.GONE);
            // The listener is dropped together with hiding, so a hidden backdrop holds no
            // reference to the archiver.
            bg.setOnClickListener(null);
        }
    }
}
