package app.dialog;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

/**
 * The "keep screen on" box of a ProgressDialog: while checked, the dialog's window keeps the
 * screen on.
 */
public final class KeepScreenOnListener implements View.OnClickListener {
	public final ProgressDialog dialog;
	public final CheckBox checkBox;

	public KeepScreenOnListener(ProgressDialog dialog, CheckBox checkBox) {
		this.dialog = dialog;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View v) {
		Window window = dialog.dialog == null ? null : dialog.dialog.getWindow();
		if (window == null)
			return;
		if (checkBox.isChecked())
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
