package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import apkfile.FileSource;
import apkfile.PackageSource;
import app.apk.ApkInstaller;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.task.BitFlags;
import io.norvania.IoUtils;
import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZApp;
import task.BackgroundTask;

import xx.helldevs.hellarchiver.R;

/**
 * A progress window for work the screen runs itself (installing packages): the caption and a bar
 * that stays indeterminate until ProgressUpdater sets a value. It can't be cancelled; the work
 * closes it.
 */
public final class ArchiveView extends BaseDialog {
	public AlertDialog dialog;
	public ProgressBar progressBar;
	/** The package's label with its icon, and its name and version (showPackage). */
	public TextView nameView, infoView;

	public ArchiveView(TaskManager manager, Activity activity, int captionRes, int index) {
		this.manager = manager;
		this.index = index;
		View view = LayoutInflater.from(activity).inflate(R.layout.dlg_progress, null, false);
		((TextView) view.findViewById(R.id.tvProgress)).setText(captionRes);
		nameView = (TextView) view.findViewById(R.id.tvProgressName);
		infoView = (TextView) view.findViewById(R.id.tvProgressCaption);
		infoView.setVisibility(View.GONE);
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

	/**
	 * Reads the package (an APK, or the base APK of an .apks/.xapk) with the app's own parser in
	 * the background and shows its icon, label, package name and version.
	 */
	public final void showPackage(final ArchivePath apk) {
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				PackageSource source = null;
				ZipFile zip = null;
				try {
					String path = apk.getRealPath();
					if (BitFlags.getFileType(path) == 6) {
						source = new FileSource(path);
					} else {
						zip = new ZipFile(path);
						for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements() && source == null; ) {
							ZipEntry entry = e.nextElement();
							if (entry.getName().endsWith(".apk")) {
								source = new PackageSource(zip.getInputStream(entry), 1);
								if (source.manifest == null || source.manifest.splitName != null)
									source = null;
							}
						}
					}
					if (source == null || source.manifest == null)
						return;
					final Bitmap icon = ApkInstaller.loadIconBitmap(source, DeviceFlags.density);
					final String label = source.label;
					final String info = source.manifest.pkgName + "\n" + nameView.getContext().getString(R.string.FINFO_APK_VERSION)
							+ " " + source.manifest.versionName + " (" + source.manifest.verCode + ")";
					ZApp.getHandler().post(new Runnable() {
						@Override
						public void run() {
							nameView.setText(label);
							if (icon != null)
								nameView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(nameView.getResources(), icon), null, null, null);
							infoView.setText(info);
							infoView.setVisibility(View.VISIBLE);
						}
					});
				} catch (IOException | RuntimeException ignored) {
					// not a readable package: the view shows the caption alone
				} finally {
					IoUtils.closeQuietly(source);
					IoUtils.closeQuietly(zip);
				}
			}
		});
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
