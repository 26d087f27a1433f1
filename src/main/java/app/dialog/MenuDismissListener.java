/*
 * Closes the menu whenever its popup is dismissed, which clears the popup and unregisters the
 * menu.
 */
package app.dialog;

import android.widget.PopupWindow;

public final class MenuDismissListener implements PopupWindow.OnDismissListener {

    public final BottomMenuDialog menu;

    public MenuDismissListener(BottomMenuDialog menu) {
        this.menu = menu;
    }

    @Override
    public void onDismiss() {
        menu.close();
    }
}
