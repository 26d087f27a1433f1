/*
 * Handles taps in the open-as list with a select-then-confirm rule: a tap on the row already
 * selected confirms through the dialog's button listener, and a tap on any other row only selects
 * it and enables the buttons. When the dialog has no fileName, the first tap both selects and
 * confirms.
 */
package app.activity;

import android.view.View;
import android.widget.AdapterView;

import ru.dornezo.zarchiver.activity.OpenAsDlg;

public final class OpenAsItemClickListener implements AdapterView.OnItemClickListener {
    public final OpenAsDlg dialog;

    public OpenAsItemClickListener(OpenAsDlg dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final OpenAsDlg dlg = dialog;
        if (dlg.fileName == null) {
            dlg.selectedPosition = position;
        }
        if (dlg.selectedPosition == position) {
            dlg.buttonListener.onClick(null);
        } else {
            dlg.selectedPosition = position;
            dlg.setButtonsEnabled(true);
        }
    }
}
