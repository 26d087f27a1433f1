/*
 * On show, applies legacy title styling and routes the OK button to TextDialog.onClick(View), so
 * OK closes only when its validator allows it, not automatically.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class TextDialogShowListener implements DialogInterface.OnShowListener {
    public final TextDialog owner;

    public TextDialogShowListener(TextDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        BaseDialog.applyLegacyTitleStyle(owner.alert);

        View btn = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        if (btn != null) btn.setOnClickListener(owner);
    }
}
