/*
 * Installs an APKS or XAPK archive opened through an intent, while an ArchiveView dialog stays on
 * screen. onCreate resolves the intent's URI to a file path on the background executor, loads
 * device flags, and calls ApkInstaller.installXapk. If installXapk throws a permission prompt, the
 * prompt is started with request code 1203, and onActivityResult retries the install once.
 * Package-installer status comes back through onNewIntent with the APP_INSTALL_RESULT action:
 * confirm intents are checked and then started, XAPK success runs InstallApksTask, and every other
 * status ends in finishInstall. ServiceLink is the other route to InstallApksTask: once the
 * archiver service connects, it pushes settings and starts the task for pendingPath.
 */
package ru.dornezo.zarchiver.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import app.activity.InstallApksTask;

import app.dialog.ArchiveView;

import app.browse.ArchivePath;

import app.util.ActivityIntentStarter;

import app.apk.ApkInstaller;

import app.task.BitFlags;

import task.BackgroundTask;

import app.util2.UriPathResolver;

import app.device.DeviceFlags;

import ru.dornezo.zarchiver.ArchiveServiceClient;

import ru.dornezo.zarchiver.service.ArchiverServiceConnect;

import xx.helldevs.hellarchiver.R;

import java.lang.ref.WeakReference;

//*****************************************************************************************************************************
// Activity
//*****************************************************************************************************************************
public class InstallApksDlg extends Activity {
    public static final int ERROR_CODE = 0;
    /**
     * Archive path that ServiceLink hands to InstallApksTask once the service connects.
     */
    public ArchivePath pendingPath;

    /**
     * Progress dialog shown from onCreate; it is dismissed whenever the activity closes through
     * finishAndRemoveTask.
     */
    public ArchiveView archiveView;
    public Handler handler;
    /**
     * Becomes true only in onServiceConnected; onStop reads it so that unbindService is only
     * called after a connection.
     */
    public boolean bound;

    public final ServiceLink serviceLink = new ServiceLink();
	
    @Override
    public final void finishAndRemoveTask() {
    	// The dialog is dismissed before finishing, so its window does not outlive the activity.
    	if (archiveView != null)
    		archiveView.dismiss();
    	if (android.os.Build.VERSION.SDK_INT < 21)
    		finish();
    	else
            super.finishAndRemoveTask();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1203 is the request code used when onCreate launches the permission prompt. The retry
        // again runs on the background executor, and a second permission prompt ends in failure
        // instead of prompting again.
        if (requestCode == 1203) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArchivePath apkPath = data.getParcelableExtra("apk_path");
                if (apkPath != null) {
                    BackgroundTask.EXECUTOR.execute(new Runnable() {
                        public void run() {
                            try {
                                if (!ApkInstaller.installXapk(apkPath, InstallApksDlg.class))
                                    finishInstall(null, false);
                            } catch (ApkInstaller.PermissionPromptException ppe) {
                                finishInstall(null, false);
                            }
                        }
                    });
                    // Returning here keeps the activity open while the retry runs; a cancelled
                    // prompt, missing data or missing apk_path instead falls through to failure.
                    return;
                }
            }
            finishInstall(null, false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null){
            finishAndRemoveTask();
            return;
        }

        archiveView = new ArchiveView(null, this, R.string.MENU_INSTALL, 0);
        archiveView.show();

        BackgroundTask.EXECUTOR.execute(new Runnable() {
            public void run() {
                Uri uri = intent.getData();
                // Resolution can yield null for a URI with no usable file path, which ends with
                // the explicit error toast.
                String path = UriPathResolver.getPathFromUri(InstallApksDlg.this, uri);
                if (path != null) {
                    DeviceFlags.load(InstallApksDlg.this, false, null);
                    try {
                        // A false return ends with the generic failure message. On true nothing
                        // happens here, so the activity stays open until onNewIntent or
                        // onActivityResult closes it.
                        if (!ApkInstaller.installXapk(new ArchivePath(path), InstallApksDlg.class))
                            finishInstall(null, false);
                    } catch (ApkInstaller.PermissionPromptException ppe) {
                        // Need special permissions; launch enable intent
                        startActivityForResult(ppe.intent, 1203);
                    }
                } else
                    finishInstall("Failed to get path to the APKS/XAPK file", false);
            }
        });
    }
    
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;   
        // PackageInstaller is only available from API 21. A missing EXTRA_STATUS reads as -1 and
        // lands in the default branch.
        if ("ru.dornezo.zarchiver.APP_INSTALL_RESULT".equals(intent.getAction()) && android.os.Build.VERSION.SDK_INT >= 21)
        {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            int status = bundle.getInt(PackageInstaller.EXTRA_STATUS, -1);

            String statusMessage = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);

            Uri uri = intent.getData();

            ArchivePath archivePath = uri != null ? new ArchivePath(uri) : null;
            // The XAPK check is a case-insensitive suffix test on the URI's path, so "Game.XAPK"
            // gives true.
            boolean xapk = archivePath != null ? archivePath.path.toLowerCase().endsWith(".xapk") : false;
        
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmIntent = (Intent)bundle.get(Intent.EXTRA_INTENT);
                // A missing confirm intent does nothing, leaving the dialog open.
                if (confirmIntent != null) {
                    ComponentName component = confirmIntent.resolveActivity(getPackageManager());
                    // Confirm intents are refused if they resolve to a component whose package or
                    // class name starts with "ru.dornezo", or if they carry URI grant flags. Only
                    // other confirm intents are started.
                    if (component != null && (component.getPackageName().startsWith("ru.dornezo") || component.getClassName().startsWith("ru.dornezo"))) {
                        finishInstall("Incorrect confirm pending", false);
                    } else if (BitFlags.hasFlag(confirmIntent.getFlags(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                        finishInstall("Incorrect confirm pending", false);
                    } else {
                        // An accepted confirm intent is started through ActivityIntentStarter on a
                        // background task, with request code 112.
                        BackgroundTask.execute(new ActivityIntentStarter(this, confirmIntent, 112, null));
                    }
                }
            } else if (xapk && status == PackageInstaller.STATUS_SUCCESS)
                BackgroundTask.EXECUTOR.execute(new InstallApksTask(this, null, archivePath));
            else {
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION)
                    if (archiveView != null)
                        archiveView.dismiss();
                // STATUS_SUCCESS for a plain APKS shows the done message, and
                // STATUS_FAILURE_ABORTED shows the generic failure. Any other status, including
                // the -1 default, abandons sessions off the UI thread and then shows the
                // installer's status message. If that message is null, the failure text is shown
                // instead.
                switch (status) {
                    case PackageInstaller.STATUS_SUCCESS:
                        finishInstall(null, true);
                        break;
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                        finishInstall(null, false);
                        break;
                    default:
                        BackgroundTask.execute(new Runnable() {
                            public void run() {
                                ApkInstaller.abandonSessions(InstallApksDlg.this);

                                finishInstall(statusMessage, false);
                            }
                        });
                        break;
                }
            }
        }
    }
    
    @Override   
    public final void onStop() {
        super.onStop();
        // Pending callbacks are dropped so nothing posted to the handler runs after the activity
        // stops.
        if (handler != null) {
        	handler.removeCallbacksAndMessages(null);
        	handler = null;
        }
        try {
            // unbindService throws if nothing is bound, and any exception here is ignored.
            if (bound) {
            	unbindService(serviceLink);
            }
        } catch(Exception t) {}
    }

    /**
     * Safe to call from any thread, since the toast and the finish are posted to the UI thread. An
     * explicit message wins; otherwise done selects the done or failed string, so
     * finishInstall(null, true) shows MES_INSTALL_APP_DONE. The activity always closes afterwards.
     */
    public final void finishInstall(final String message, final boolean done) {
        runOnUiThread(new Runnable() {
            public void run() {
        		String msg = message != null ? message : getString(done ? R.string.MES_INSTALL_APP_DONE : R.string.MES_INSTALL_APP_FAILED);

        		if (msg != null)
        			Toast.makeText(InstallApksDlg.this, msg, Toast.LENGTH_LONG).show();
        		finishAndRemoveTask();
            }
        });
    }
    
    final class ServiceLink implements ServiceConnection {	
		/**
		 * Marks the connection bound and turns the binder into the service interface. It then
		 * pushes the current device flags, service options and archive options, ignoring any
		 * failure. The service is wrapped in an ArchiveServiceClient that holds it only through a
		 * WeakReference, and InstallApksTask is queued with that client and pendingPath.
		 */
		public final void onServiceConnected(ComponentName name, IBinder service) {
			bound = true;
			handler = null;
			ArchiverServiceConnect serviceConnect = ArchiverServiceConnect.Stub.asInterface(service);
			try {
				serviceConnect.SetSettings(DeviceFlags.getFlags(), DeviceFlags.getServiceOptions(), DeviceFlags.archiveOptions);
			} catch(Exception t) {
			}
			ArchiveServiceClient client = new ArchiveServiceClient();
			client.serviceRef = new WeakReference<ArchiverServiceConnect>(serviceConnect);
			BackgroundTask.EXECUTOR.execute(new InstallApksTask(InstallApksDlg.this, client, pendingPath));				
		}

		public final void onServiceDisconnected(ComponentName name) {}    
    };

}
