/*
 * Installs a package in the background and then tidies up the ArchiveView that started it. There
 * are two paths: the given entries of extraArchive, or a single archive file whose type picks
 * installApk or installXapk. A permission prompt raised by the installer is forwarded to the
 * current activity. Afterwards the task clears itself from the view's extra slot and closes the
 * view on failure.
 */
package app.task;

import android.app.Activity;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import app.apk.ApkInstaller;
import app.browse.ArchivePath;
import app.dialog.ArchiveView;
import ru.dornezo.zarchiver.ZArchiver;
import task.BackgroundTask;
import task.LifecycleHelper;

public final class ArchiveCheckTask extends BackgroundTask {
    public final WeakReference<ArchiveView> ownerRef;
    public final ArchivePath archive, extraArchive;
    public final String[] arguments;

    public ArchiveCheckTask(ArchiveView owner, ArchivePath archive,
                            ArchivePath extraArchive,
                            String[] arguments) {
        // Held weakly so a view that goes away during a long install is not kept alive; the
        // clean-up step then simply skips it.
        ownerRef = new WeakReference<>(owner);
        this.archive = archive;
        this.extraArchive = extraArchive;
        this.arguments = arguments;
        NullSafeLog.logPath(archive);
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        ArchivePath entry = archive;
        boolean success;
        try {
            if (arguments != null) {
                success = ApkInstaller.installFiles(extraArchive, arguments);
            } else {
                int fileInfo = BitFlags.getFileType(entry.path);
                // File type code 6 goes to installApk; every other type goes to installXapk.
                if (fileInfo == 6) {
                    success = ApkInstaller.installApk(entry);
                } else {
                    success = ApkInstaller.installXapk(entry, ZArchiver.class);
                }
            }
        } catch (ApkInstaller.PermissionPromptException pe) {
            // The prompt's answer returns to the activity under request code 1203; without a
            // current activity the prompt is dropped, and either way this run counts as failed.
            Activity a = ZArchiver.getCurrentActivity();
            if (null != a) {
                a.startActivityForResult(pe.intent, 1203);
            }
            success = false;
        }
        ArchiveView view = ownerRef.get();
        if (view != null) {
            SparseArray<Object> extras = view.extras;
            // Slot 0 is cleared only while it still holds this task, so a newer task stored there
            // in the meantime is left alone.
            if ((extras == null ? null : extras.get(0)) == this) {
                view.putExtra(0, null);
            }
            if (!success) {
                view.closeOnUiThread();
            }
        }
        // The outcome reaches the user only through the view; no result object is produced.
        return null;
    }
}
