package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.dornezo.zarchiver.TaskManager;

import xx.helldevs.hellarchiver.R;

/**
 * A progress window for work the screen runs itself (installing packages): the caption and a bar
 * that stays indeterminate until ProgressUpdater sets a value. It can't be cancelled; the work
 * closes it.
 */
public final class ArchiveView extends BaseDialog {
	public AlertDialog dialog;
	public ProgressBar progressBar;

	public ArchiveView(TaskManager manager, Activity activity, int captionRes, int index) {
		this.manager = manager;
		this.index = index;
		View view = LayoutInflater.from(activity).inflate(R.layout.dlg_progress, null, false);
		((TextView) view.findViewById(R.id.tvProgress)).setText(captionRes);
		view.findViewById(R.id.tvProgressCaption).setVisibility(View.GONE);
		view.findViewById(R.id.cbKeepScreenOn).setVisibility(View.GONE);
		progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
		progressBar.setIndeterminate(true);
		dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
		dialog.setCanceledOnTouchOutside(false);
		applyLegacyStyleOnShow(dialog);
		register();
	}

	public final void show() {
		if (dialog != null)
			showSafely(dialog);
	}

	public final void dismiss() {
		close();
	}

	@Override
	public void close() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ignored) {
			}
			dialog = null;
		}
		progressBar = null;
		unregister();
	}
}
