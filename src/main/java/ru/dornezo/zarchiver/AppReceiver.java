/*
 * Ties the main screen to the archive service: register listens for the service's task broadcasts
 * and starts and binds the service, unregister undoes both. On connect the binder is stored, the
 * settings are sent, and the menu's service client gets a weak reference to it; on disconnect that
 * reference is emptied. onReceive dispatches each broadcast on its iAction extra for the task in
 * iTaskID, finding that task's dialogs through the task manager.
 */
package ru.dornezo.zarchiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.archive.ArchiveInfo;
import app.archive.FileRecord;
import app.archive.TaskRegistry;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.dialog.BaseDialog;
import app.dialog.ErrorsDialog;
import app.dialog.OverwriteDialog;
import app.dialog.ProgressDialog;
import app.util.PermissionUtils;
import app.task.OpenArchiveTask;
import archive.cache.ArchiveCacheManager;

import ru.dornezo.zarchiver.service.ArchiverServiceConnect;
import ru.dornezo.zarchiver.service.ZArchiverService;

import xx.helldevs.hellarchiver.R;

/**
 * The main screen's end of ZArchiverService: binds to it (the binder goes to the menu's
 * ArchiveServiceClient) and receives its broadcasts, which show the tasks on the screen: a
 * ProgressDialog per task, the OverwriteDialog for its questions, the ErrorsDialog when it ends
 * with messages, and a reload of the panel whose folder it changed.
 */
public final class AppReceiver extends BroadcastReceiver implements ServiceConnection {
    /**
     * The activity whose task manager, panels and dialogs the broadcasts act on.
     */
    public final ZArchiver archiver;
    /**
     * The service's binder proxy, null while not connected; every call checks it and ignores
     * remote failures.
     */
    public ArchiverServiceConnect service;
    /**
     * Keeps register and unregister from running twice in a row.
     */
    public boolean registered;
    /** The retry of startAndBind, if the first try failed. */
    public Handler retry;

    public AppReceiver(ZArchiver archiver) {
        this.archiver = archiver;
    }

    /** Listens for the service's broadcasts, then starts the service and binds to it. */
    public final void register() {
        if (registered)
            return;
        registered = true;
        PermissionUtils.registerReceiverCompat(archiver, this, new IntentFilter(ZArchiverService.ACTION_TASK));
        // startAndBind gives back a Handler, kept so a pending retry can be dropped.
        retry = PermissionUtils.startAndBind(archiver, new Intent(archiver, ZArchiverService.class), this);
    }

    public final void unregister() {
        if (!registered)
            return;
        registered = false;
        // The pending retry is removed so the service isn't bound again after unregister.
        if (retry != null)
            retry.removeCallbacksAndMessages(null);
        // Each step is wrapped because the receiver or the binding may not be in place, for
        // example while a bind retry was still pending.
        try {
            archiver.unregisterReceiver(this);
        } catch (Exception ignored) {
        }
        try {
            archiver.unbindService(this);
        } catch (Exception ignored) {
        }
        // Android doesn't call onServiceDisconnected after unbindService, so it is called here to
        // clear the proxy and the shared reference.
        onServiceDisconnected(null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface gives null for a null binder; then nothing is shared or sent.
        service = ArchiverServiceConnect.Stub.asInterface(binder);
        if (service == null)
            return;
        sendSettings();
        // The menu's service client reaches the service through this reference; disconnecting
        // replaces it with an empty one.
        archiver.taskManager.opCallback.serviceClient.serviceRef = new WeakReference<>(service);
    }

    /** Hands the settings to the service: when it connects, and again when they change. */
    public final void sendSettings() {
        try {
            if (service != null)
                service.SetSettings(DeviceFlags.getFlags(), DeviceFlags.getServiceOptions(), DeviceFlags.archiveOptions);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        archiver.taskManager.opCallback.serviceClient.serviceRef = new WeakReference<>(null);
    }

    public final void cancel(int taskId) {
        try {
            if (service != null)
                service.CancelTask(taskId);
        } catch (Exception ignored) {
        }
    }

    public final void answer(int taskId, int answer) {
        try {
            if (service != null)
                service.SetAnswer(taskId, answer);
        } catch (Exception ignored) {
        }
    }

    public final ProgressDialog progressDialog(int taskId) {
        // Kind 2 finds this task's progress dialog; kind 9 below finds its overwrite question.
        return (ProgressDialog) archiver.taskManager.findListener(taskId, 2, -1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the broadcast carries no task id.
        final int taskId = intent.getIntExtra("iTaskID", -1);
        int value = intent.getIntExtra("iValue", 0);
        TaskManager tm = archiver.taskManager;
        ProgressDialog progress = progressDialog(taskId);
        switch (intent.getIntExtra("iAction", 0)) {
            case ZArchiverService.MSG_STATE:
                // Only the first state message of a task builds the dialog; later ones change
                // nothing while it exists.
                if (progress != null)
                    break;
                progress = new ProgressDialog(tm, archiver, ZArchiverService.getTaskCaption(intent.getIntExtra("iType", 0)));
                progress.index = taskId;
                progress.cancelListener = new BaseDialog.CancelListener() {
                    @Override
                    public void onCancelled(BaseDialog dialog) {
                        // Closing the progress dialog asks the service to cancel this task.
                        cancel(taskId);
                    }
                };
                BaseDialog.showSafely(progress.dialog);
                break;
            case ZArchiverService.MSG_TEXT:
                if (progress != null && progress.nameView != null)
                    progress.nameView.setText(intent.getStringExtra("sText"));
                break;
            case ZArchiverService.MSG_TITLE:
                if (progress != null && progress.captionView != null) {
                    progress.captionView.setText(intent.getStringExtra("sText"));
                    progress.captionView.setVisibility(View.VISIBLE);
                }
                break;
            case ZArchiverService.MSG_PROGRESS:
                if (progress != null)
                    progress.updateProgress(value, intent.getIntExtra("iSpeed", -1));
                break;
            case ZArchiverService.MSG_ASK: {
                FileRecord record = intent.getParcelableExtra("record");
                // A question is ignored while the same task already shows one.
                if (record == null || tm.findListener(taskId, 9, -1) != null)
                    break;
                final OverwriteDialog ask = new OverwriteDialog(tm, archiver, record);
                ask.index = taskId;
                // Replace and rename go to the validator, skip and cancel to the cancel listener.
                ask.validator = new BaseDialog.Validator() {
                    @Override
                    public boolean validate(BaseDialog dialog) {
                        // Answer bits: replace 1, rename 4, skip 2, cancel 8, and 16 for apply to
                        // all; renaming with apply to all sends 4 | 16 = 20.
                        answer(taskId, (ask.renamed ? 4 : 1) | (ask.applyToAll ? 16 : 0));
                        return true;
                    }
                };
                ask.cancelListener = new BaseDialog.CancelListener() {
                    @Override
                    public void onCancelled(BaseDialog dialog) {
                        answer(taskId, (ask.cancelled ? 8 : 2) | (ask.applyToAll ? 16 : 0));
                    }
                };
                BaseDialog.showSafely(ask.dialog);
                break;
            }
            case ZArchiverService.MSG_RESULT: {
                // The task is over, so its progress dialog and any open question are closed before
                // the result is shown.
                tm.stopMatching(taskId, 2, false);
                tm.stopMatching(taskId, 9, false);
                ArrayList<TaskRegistry.Task> messages = intent.getParcelableArrayListExtra("aMessages");
                if (messages != null && !messages.isEmpty()) {
                    ErrorsDialog errors = new ErrorsDialog(tm, archiver, messages.toArray(new TaskRegistry.Task[0]));
                    BaseDialog.showSafely(errors.alert);
                } else if (value == 0) {
                    // A value of 0 with no messages means the task didn't succeed; bCancel chooses
                    // between the cancelled and the error text.
                    ZApp.showMessage(intent.getBooleanExtra("bCancel", false) ? R.string.MES_CANCEL_PROCES : R.string.MES_END_WITH_ERROR);
                } else if (intent.getSerializableExtra("aInfo") instanceof ArchiveInfo[]) {
                    // a test that found no fault: what it found out about each archive
                    BaseDialog.showSafely(new ErrorsDialog(tm, archiver, (ArchiveInfo[]) intent.getSerializableExtra("aInfo")).alert);
                }
                break;
            }
            case ZArchiverService.MSG_REFRESH: {
                ArchivePath path = intent.getParcelableExtra("path");
                // A broadcast without a path always refreshes the current panel; one with a path
                // only when that panel shows it.
                if (path == null || path.equals(archiver.currentState().currentPath)) {
                    // an archive shown is listed again, as the task may have changed it
                    if (archiver.currentState().currentPath.isArchive())
                        ArchiveCacheManager.getInstance().clearCache();
                    archiver.onListRefresh(tm.index);
                }
                break;
            }
            case ZArchiverService.MSG_OPEN: {
                ArchivePath path = intent.getParcelableExtra("path");
                if (path == null)
                    break;
                // The fetched copy opens as a tap opens a file: with its remembered app, or the
                // chooser when asked for (8).
                ArchiveActivity state = archiver.currentState();
                // The copy opens with the current panel's sort order and mode; value carries the
                // open flags.
                new OpenArchiveTask(path, 0, false, value, state.sortBy, state.mode).start(archiver, archiver.helper);
                break;
            }
        }
    }
}
