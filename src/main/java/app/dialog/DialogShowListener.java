/*
 * Restyles the storage-fix dialog's title when it appears and gives its help button a click
 * handler that opens a help web page. The handler picks the page and anchor from the dialog's
 * current mode, then its initial mode, then the running SDK level, and hands a VIEW intent for the
 * resulting address to the app's shared instance.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import ru.dornezo.zarchiver.ZArchiver;

import app.icons.ThemeUtils;
import app.util.PermissionUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    /**
     * Supplies the mode fields read on each help click and the underlying dialog restyled on show.
     */
    public final FixStorageDialog dialog;

    public DialogShowListener(FixStorageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        BaseDialog.applyLegacyTitleStyle(dialog.dialog);
        ThemeUtils.tintHelpButton((AlertDialog) dialogInterface, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Pick the help page and anchor matching the dialog mode and Android version
                String page;
                String anchor;
                FixStorageDialog fixDialog = dialog;
                int mode = fixDialog.mode;
                // Current modes 5 and 6 take priority over initialMode; mode 5 gives page
                // "sd_permissions.html#" with anchor "files12".
                if (mode == 5) {
                    anchor = "files12";
                    page = "sd_permissions.html#";
                } else if (mode == 6) {
                    page = "android_data_obb.html";
                    // An empty anchor leaves the address ending at the page name with no fragment.
                    anchor = "";
                } else {
                    int initialMode = fixDialog.initialMode;
                    // Initial modes 0 and 4 choose by SDK: 30 and up gives and11, exactly 29 gives
                    // and10, 26 to 28 give and7 (e.g. 28 lands here), below 26 gives and5.
                    if (initialMode == 4 || initialMode == 0) {
                        page = "sd_permissions.html#";
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt >= 30) {
                            anchor = "and11";
                        } else if (sdkInt == 29) {
                            anchor = "and10";
                        } else if (sdkInt >= 26) {
                            anchor = "and7";
                        } else {
                            anchor = "and5";
                        }
                    } else if (Build.VERSION.SDK_INT < 33) {
                        // Other initial modes below API 33 all share one anchor; from 33 on,
                        // initialMode 1 gets the obb anchor and any other the data anchor.
                        page = "sd_permissions.html#";
                        anchor = "and11data";
                    } else if (initialMode == 1) {
                        page = "sd_permissions.html#";
                        anchor = "and13obb";
                    } else {
                        page = "sd_permissions.html#";
                        anchor = "and13data";
                    }
                }
                // A null instance skips the launch silently, and any exception is printed and
                // swallowed so a failed launch does not escape the click handler.
                try {
                    ZArchiver archiver = ZArchiver.getInstance();
                    if (archiver != null) {
                        PermissionUtils.startActivitySafely(archiver, new Intent("android.intent.action.VIEW", Uri.parse("http://help.example/docs/" + page + anchor)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
