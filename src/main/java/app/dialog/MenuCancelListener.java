/*
 * Handles the menu's cancel button by cancelling rather than dismissing, so the dialog's cancel
 * listener reports the cancel.
 */
package app.dialog;

import android.content.DialogInterface;

public final class MenuCancelListener implements DialogInterface.OnClickListener {

    public final BottomMenuDialog menu;

    public MenuCancelListener(BottomMenuDialog menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (menu.dialog != null) menu.dialog.cancel();
    }
}
