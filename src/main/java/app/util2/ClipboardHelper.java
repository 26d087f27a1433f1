/*
 * Puts plain text on the system clipboard under a label and confirms the copy to the user. A fixed
 * label is used when none is given.
 */
package app.util2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

public final class ClipboardHelper {

    public static void copyToClipboard(final Context context, final String disc, final String text) {
        // A null context or a missing clipboard service makes the call a silent no-op.
        if (context == null) return;
        final String label;
        if (disc == null) {
            label = "ZA";
        }
        else {
            label = disc;
        }
        final ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null)
            return;
        try {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text));
            // From API 33 the system shows its own copy confirmation, so the app's message appears
            // only on older versions.
            if (Build.VERSION.SDK_INT < 33) {
                ZApp.showMessage(R.string.MES_COPIED);
            }
        }
        catch (SecurityException ignored) {
            // A SecurityException is reported to the user by name rather than propagated.
            ZApp.showMessage("SecurityException");
        }
    }
}
