/*
 * Asks the user to grant storage access and, on OK, starts the matching settings screen or access
 * request. The constructor picks the text, the buttons and the working mode from preMode, the
 * storage state and the API level, then registers; the static show may skip the dialog and send
 * the request at once. onClick acts on the positive button according to mode, saves the don't-show
 * checkbox choice, and always closes, which dismisses the dialog and unregisters.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.icons.ThemeUtils;
import app.task.BitFlags;
import app.util.ActivityIntentStarter;
import app.util.PermissionUtils;
import app.device.DeviceFlags;
import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.activity.SettingsDlg;
import storage.FilePicker;
import storage.ApkInfoReader.VolumeInfo;
import task.BackgroundTask;

import xx.helldevs.hellarchiver.R;

public final class FixStorageDialog extends BaseDialog implements DialogInterface.OnClickListener {

	public final VolumeInfo volume;
	/**
	 * Keeps preMode as passed, while mode may be replaced by 5 or 6 and is what onClick acts on.
	 */
	public final int initialMode;
	public final String path;
	public final int requestCode;

	public int mode;
	public AlertDialog dialog;
	/**
	 * Set only from API 24, when the volume wraps a platform StorageVolume.
	 */
	public StorageVolume storageVolume;

	@Override
	public final int getType() {
		return 4;
	}

	public FixStorageDialog(TaskManager manager, Context context, int requestCode, int mode, VolumeInfo volume, int preMode, String path) {
		this.manager = manager;
		this.mode = preMode;
		initialMode = preMode;
		this.volume = volume;
		this.path = path;
		// The mode argument only picks the default request code: 0 gives 105 and anything else
		// gives 106. A nonzero requestCode is kept as it is.
		this.requestCode = requestCode != 0 ? requestCode : (mode == 0 ? 105 : 106);
		storageVolume = null;

		AlertDialog.Builder b = new AlertDialog.Builder(context);

		View v = LayoutInflater.from(context).inflate(R.layout.dlg_fix_sd, null, false);
		b.setView(v);
		CheckBox cb = v.findViewById(R.id.cbDontShow);
		TextView tv = v.findViewById(R.id.text);
		
		b.setPositiveButton(R.string.BTN_OK, this);
		// Holds the device API level, which is compared against platform thresholds below.
		int target = Build.VERSION.SDK_INT;

		if (preMode == 1 || preMode == 2 || preMode == 3) {
			b.setNegativeButton(R.string.BTN_CANCEL, this);
			b.setTitle(R.string.app_name);
			if (preMode == 1) {
				tv.setText(context.getString(R.string.FSD_ACCESS_TO_OBB_FOLDER));
			} else {
				int state = FilePicker.getStorageState(context);

				// A nonzero storage state switches to a fix mode: state 2 gives mode 5, which
				// opens the app's settings page, and any other nonzero state gives mode 6, which
				// opens the root options.
				if (state != 0) {
					boolean update = state == 2;
					tv.setText(context.getString(R.string.FSD_ACCESS_FILES_DENIED) + " " + context.getString(update ? R.string.FSD_REMOVE_FILES_UPDATE : R.string.FSD_USE_ROOT));
					this.mode = update ? 5 : 6;
				} else {
					String s = (volume != null && BitFlags.hasFlag(volume.flags, 2)) ? "SD/" : "PHONE/";
					tv.setText(context.getString(R.string.FSD_SELECT_PATH_TO_EXT_SD).replace("%1", s + path));
				}

			}
			// The checkbox stays only for preMode 3 with storage state 0, the same case that show
			// can skip later.
			if (this.mode != 3) cb.setVisibility(View.GONE);
		} else {
			if (target >= 30 && preMode == 4) {
				cb.setVisibility(View.GONE);
				b.setTitle(R.string.app_name);
				tv.setText(context.getString(R.string.FSD_ACCESS_TO_ALL_STORAGE));
			} else {
				if (preMode == 0 && target >= 21) {
					b.setNegativeButton(R.string.BTN_CANCEL, this);
					b.setTitle(R.string.FSD_TTL_FIX_SD);

					// Without a volume no dialog is created, so the dialog field stays null and
					// show displays nothing.
					if (volume == null) {
						close();
						register();
						return;
					}

					if (target >= 24 && volume.platformVolume instanceof StorageVolume) {
						storageVolume = (StorageVolume) volume.platformVolume;
					}

					String s = "";

					if (volume.name != null) {
						s = "[" + volume.name + "]";
					}
					// From API 29, and whenever no StorageVolume is known, the text asks for a
					// path to be picked; otherwise it asks to allow access.
					if (storageVolume == null || target >= 29) {
						tv.setText(context.getString(R.string.FSD_SELECT_PATH_TO_EXT_SD).replace("%1", s));
					} else {
						tv.setText(context.getString(R.string.FSD_ALLOW_ACCESS_TO_EXT_SD).replace("%1", s));
					}
				}
			}
		}

		if (target >= 30 && (preMode == 2 || preMode == 3)) {
			MenuItem b2 = ThemeUtils.createTitleMenu(b, R.string.FSD_TTL_FIX_SD, R.menu.menu_sd_fix, new ForceSelectMenuListener(this)).findItem(R.id.bForceSelect);
			// The force-select item is visible only when the storage state turned the dialog into
			// mode 5 or 6.
			b2.setVisible(this.mode == 6 || this.mode == 5);
		}
	
		b.setView(v);
        // The dialog is not cancelable and ignores outside touches, so it ends only through a
        // button.
        b.setCancelable(false);

		if (target >= 21) b.setNeutralButton("help", null);
		dialog = b.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogShowListener(this));

		register();
    }

	public static void show(TaskManager manager, Context context, int requestCode, int mode, VolumeInfo volume, int preMode, String path) {
		// This applies to preMode 3 with storage state 0 and device flag 256 set. The access
		// request goes out directly and no dialog is built. Without a running activity it falls
		// back to the dialog.
		if (preMode == 3 && DeviceFlags.isDontShow(256) && FilePicker.getStorageState(context) == 0) {
			ZArchiver za = ZArchiver.getInstance();
			if (za != null) {
				int code = requestCode == 0 ? (mode == 0 ? 105 : 106) : requestCode;
				FilePicker.requestVolumeAccess(za, volume, path, code);
				return;
			}
		}

		AlertDialog dlg = new FixStorageDialog(manager, context, requestCode, mode, volume, preMode, path).dialog;
		if (dlg != null) showSafely(dlg);
	}

	@Override
	public final void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		unregister();
	}

	@Override
	public final void onClick(DialogInterface intf, int which) {
		// false when no button action was started (negative button or unsupported mode)
		boolean customAction = false;

		if (which == AlertDialog.BUTTON_POSITIVE) {
			customAction = true;
			// When no instance exists nothing is started, but customAction stays true.
			ZArchiver context = ZArchiver.getInstance();
			if (context != null) {
				int target = Build.VERSION.SDK_INT;
				// Modes 1 to 3 on API 26 and up go to the else branch below; every other case
				// passes through the checks that follow.
				if (!(target >= 26 && (mode == 2 || mode == 1 || mode == 3))) {
					if (target < 30 || mode != 4) {
						if (mode == 5) {
							PackageInfo pi = FilePicker.getPackageInfo(context);
							if (pi != null) {
								Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								i.setData(Uri.parse("package:" + pi.packageName));
								FilePicker.startIntent(context, i, 113);
							}
						} else if (mode == 6) {
							Intent in = new Intent(context, SettingsDlg.class);
							in.putExtra("settings", "root");
							in.putExtra("title", context.getString(R.string.OPT_SECTION_ROOT));
							PermissionUtils.startActivitySafely(context, in);
						} else if (target >= 21) {
							if (storageVolume != null) {
								// Reached only from API 24, because storageVolume is set only
								// there, so the legacy request covers API 24 to 28.
								if (Build.VERSION.SDK_INT < 29) {
									FilePicker.requestStorageAccessLegacy(context, storageVolume, requestCode);
								} else {
									FilePicker.requestStorageAccess(context, storageVolume, requestCode);
								}
							} else {
								FilePicker.requestVolumeAccess(context, volume, null, requestCode);
							}
						} else customAction = false;
					} else {
						// Opens the all-files access page for the fixed package with result code
						// 107, falls back to the general list if that fails, and logs when neither
						// opens.
						try {
							Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", "ru.dornezo.zarchiver", null));
							context.startActivityForResult(i, 107);
						} catch(Exception e){
							try {
								context.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
							} catch (ActivityNotFoundException e2) { 
								ZApp.logError("Failed to request the ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION");
							}
						}
					}
				} else {
					if (mode == 1) {
						Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", "ru.dornezo.zarchiver", null));
						BackgroundTask.execute(new ActivityIntentStarter(context, i, 111, null));
					} else {
						FilePicker.requestVolumeAccess(context, volume, path, requestCode);
					}
				}
			}
		}

		if (dialog != null) {
			CheckBox cb = dialog.findViewById(R.id.cbDontShow);
			if (cb != null && cb.isChecked()) {
				// After a started action in preMode 3 the device flag is set, which lets show skip
				// this dialog later. After a cancel or an unsupported mode, the volume id is
				// instead added to a preference string in which each id is wrapped in ~!@ markers.
				if (initialMode == 3 && customAction) {
					DeviceFlags.setDontShow(dialog.getContext(), 256);
				} else if (volume != null && !customAction) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ZApp.instance);

					String pm = "~!@";
					String cp = sp.getString("sNonRequestPermission", null);
					if (cp != null) pm = cp;

					// Checking with markers on both sides matches only whole ids and stops
					// duplicates: with no stored value and id a, the string becomes ~!@a~!@, and a
					// later id ab is not mistaken for a.
					if (!pm.contains("~!@" + volume.getId() + "~!@")){
						SharedPreferences.Editor se = sp.edit();
						se.putString("sNonRequestPermission", pm + volume.getId() + "~!@");
						se.apply();
					}
				}
			}
		}

		close();
	}
}
