/*
 * Dialog handler without a window of its own. Cancel and the negative button notify the cancel
 * listener and then unregister. An item click unregisters only when both a view and a manager are
 * present, and long clicks are never consumed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public final class ChoiceDialog
extends BaseDialog
implements DialogInterface.OnCancelListener,
DialogInterface.OnClickListener,
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener {
	@Override
	public void onCancel(DialogInterface dialog) {
		if(cancelListener != null)
			cancelListener.onCancelled(this);

		this.close();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_NEGATIVE
		&& cancelListener != null)
			cancelListener.onCancelled(this);
		this.close();
	}

	@Override
	public void close() {
		this.unregister();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// A click with no view or no manager leaves the dialog registered.
		if(view == null
		|| this.manager == null)
			return;

		this.unregister();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {return false;}

	@Override
	public int getType() {
		return 13;
	}
}
