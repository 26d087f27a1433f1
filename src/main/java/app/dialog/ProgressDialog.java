/*
 * Shows a progress window with a percent and speed line, a keep-screen-on checkbox, and Hide and
 * Cancel buttons. The show listener reroutes both buttons through onClick(View), which forwards
 * the button's tag to onClick(DialogInterface, int). This bypasses AlertDialog's automatic
 * dismissal, so the window stays open unless close is called. Hide closes it only when
 * notification permission is present; otherwise, on API 33+, it requests that permission and keeps
 * the window. Cancel and back-key cancel only notify the cancel listener, and updateProgress turns
 * a percent and a speed into the bar state and text.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZArchiver;

import app.icons.ViewAnimations;
import app.util.PermissionUtils;
import app.util2.TextHelper;

import xx.helldevs.hellarchiver.R;

public final class ProgressDialog
extends BaseDialog
implements DialogInterface.OnCancelListener,
DialogInterface.OnClickListener,
View.OnClickListener {
	/**
	 * Nulled by close. updateProgress checks only dialog before using them.
	 */
	public TextView captionView,
					percentView;
	public TextView nameView;
	public ProgressBar progressBar;
	public AlertDialog dialog;

	public ProgressDialog(TaskManager tm, ZArchiver activity, int caption_res) {
		manager = tm;

		// create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// set dialog view
		LayoutInflater factory = LayoutInflater.from(activity);
		View view = factory.inflate(R.layout.dlg_progress, null, false);
		builder.setView(view);
		// initialize ui components
		TextView progressTitle = (TextView)view.findViewById(R.id.tvProgress);
		if(progressTitle != null)
			progressTitle.setText(activity.getResources().getString(caption_res));

		this.progressBar = (ProgressBar)view.findViewById(R.id.pbProgress);
		this.percentView = (TextView)view.findViewById(R.id.tvProgressPercent);
		this.nameView = (TextView)view.findViewById(R.id.tvProgressName);
		this.captionView = (TextView)view.findViewById(R.id.tvProgressCaption);
		this.captionView.setVisibility(View.GONE);

		ViewAnimations.disableHyphenation(this.percentView);
		ViewAnimations.disableHyphenation(this.nameView);
		ViewAnimations.disableHyphenation(this.captionView);

		builder.setPositiveButton(R.string.BTN_HIDE, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		builder.setOnCancelListener(this);

		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(false);
		// The buttons go through onClick(View), so that Hide keeps the window while it asks.
		this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				applyLegacyTitleStyle((AlertDialog)d);
				for(int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
					View button = ((AlertDialog)d).getButton(which);
					// The tag records which button this is, so onClick(View) can map a click back
					// to BUTTON_POSITIVE or BUTTON_NEGATIVE.
					button.setTag(which);
					button.setOnClickListener(ProgressDialog.this);
				}
			}
		});

		// Indeterminate until updateProgress receives a positive percent.
		this.progressBar.setIndeterminate(true);

		CheckBox cbKeepScreenOn = (CheckBox)view.findViewById(R.id.cbKeepScreenOn);
		cbKeepScreenOn.setOnClickListener(new KeepScreenOnListener(this, cbKeepScreenOn));

		// register dialog
		this.register();
	}

	@Override
	public void close() {
		// Any exception from dismiss is ignored, so the views are still cleared and unregister
		// still runs.
		if(this.dialog != null) {
			try {
				this.dialog.dismiss();
			} catch(Exception ignored) {}

			this.dialog = null;
		}

		// forget ui components
		this.progressBar = null;
		this.percentView = null;
		this.nameView = null;
		this.captionView = null;
		this.unregister();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling only notifies and does not close.
		if(cancelListener != null)
			cancelListener.onCancelled(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			// If the permission check fails below API 33, Hide does nothing.
			if(PermissionUtils.hasNotificationPermission()) {
				if(validator != null)
					validator.validate(this);

				this.close();
			} else if(Build.VERSION.SDK_INT >= 33) {
				Activity activity = ZArchiver.getCurrentActivity();
				if(activity != null)
					activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			}
		}

		// The window stays until the listener or owner calls close.
		if(which == DialogInterface.BUTTON_NEGATIVE
		&& cancelListener != null)
			cancelListener.onCancelled(this);
	}

	/**
	 * progress is a percent, where zero or less means unknown. speed is in hundredths of a
	 * kilobyte-scaled unit, and a negative value means no speed is shown.
	 */
	public void updateProgress(int progress, int speed) {
		if(this.dialog != null) {
			String percent = null;

			if(progress > 0) {
				this.progressBar.setIndeterminate(false);

				if(speed >= 0) {
					float dvspeed;
					String spprefix;

					// speed is given in hundredths of the unit
					if(speed > 1024 * 100) {
						dvspeed = (float)speed / (1024.0f * 100.0f);
						spprefix = TextHelper.speedMb;
					} else {
						dvspeed = (float)speed / (100.0f);
						spprefix = TextHelper.speedKb;
					}

					// Decimals depend on the raw speed, not the scaled value. For example, speed 5
					// gives "0.05" and speed 50 gives "0.5". Anything in the megabyte branch is at
					// least 100 and prints with no decimals.
					String format =
						speed < 10
							? "%d%%\n%.2f%s"
							: speed < 100
							? "%d%%\n%.1f%s"
							: "%d%%\n%.0f%s";

					// The English locale keeps '.' as the decimal separator. For example, progress
					// 42 and speed 5000 give "42%", a newline, "50" and speedKb.
					percent = String.format(Locale.ENGLISH, format, progress, dvspeed, spprefix);
				} else {
					percent = String.format(Locale.ENGLISH, "%d%%", progress);
				}
			} else {
				// Zero or negative progress clears the percent text and leaves the bar
				// indeterminate.
				this.progressBar.setIndeterminate(true);
				percent = "";
			}

			// setProgress runs even while indeterminate, so the stored value tracks the last call.
			this.progressBar.setProgress(progress);
			this.progressBar.postInvalidate();
			this.percentView.setText(percent);
			this.percentView.postInvalidate();
		}
	}

	@Override
	public void onClick(View view) {
		// Views without a tag are ignored, and the tag holds the button constant set in onShow.
		if(view.getTag() != null)
			this.onClick(this.dialog, ((Integer)view.getTag()).intValue());
	}

	@Override
	public int getType() {
		return 2;
	}
}
