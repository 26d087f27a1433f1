/*
 * Shows a warning with OK and Cancel that back and outside touches cannot dismiss. Either button
 * notifies the validator or the cancel listener, stores the "don't show" checkbox through
 * DeviceFlags when it is ticked, and then closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import ru.dornezo.zarchiver.TaskManager;

import app.device.DeviceFlags;

import xx.helldevs.hellarchiver.R;

public final class RootWarningDialog
extends BaseDialog
implements DialogInterface.OnClickListener {
	public AlertDialog dialog;

	public RootWarningDialog(TaskManager manager, Context context) {
		this.manager = manager;

		// create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// set dialog title
		builder.setTitle(R.string.RTW_TTL_WARNING);
		// set dialog view
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.dlg_root_wrn, null, false);
		builder.setView(view);
		// set buttons
		builder.setPositiveButton(R.string.BTN_OK, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		// don't cancel on back pressed
		builder.setCancelable(false);

		// create dialog
		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(false);
		applyLegacyStyleOnShow(this.dialog);

		// register dialog
		this.register();
	}

	@Override
	public void close() {
		if(this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		this.unregister();
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE
		&& validator != null)
			validator.validate(this);

		if(which == DialogInterface.BUTTON_NEGATIVE
		&& cancelListener != null)
			cancelListener.onCancelled(this);

		if(this.dialog != null) {
			// The checkbox is read before close nulls the dialog, and it counts for both OK and
			// Cancel.
			CheckBox cb = (CheckBox)this.dialog.findViewById(R.id.cbDontShow);
			// remember not to show the warning again
			if(cb != null && cb.isChecked())
				DeviceFlags.setDontShow(this.dialog.getContext(), 32);
		}

		this.close();
	}

	@Override
	public int getType() {
		return 15;
	}
}
