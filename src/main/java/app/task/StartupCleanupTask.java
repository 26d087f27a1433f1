/*
 * Runs once as background task 1001, raising the thread priority by 3 above normal and restoring
 * it afterwards. It loads and refreshes the storage list and, on Android 8.0 and later, rebuilds
 * launcher shortcuts from it. If the temp directory is still unset it initialises it, and below
 * Android 12 it also adds a .nomedia marker. No result is returned.
 */
package app.task;

import android.os.Build;

import java.io.File;

import device.StorageList;
import io.norvania.IoUtils;
import task.BackgroundTask;
import task.LifecycleHelper;

import app.util2.ShortcutUpdater;

import ru.dornezo.zarchiver.ZApp;

public final class StartupCleanupTask extends BackgroundTask {

    public StartupCleanupTask() {
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        Thread thread = Thread.currentThread();
        int priority = thread.getPriority();
        thread.setPriority(Thread.NORM_PRIORITY + 3);
        // load comes before update so the refresh starts from the stored list; the shortcut step
        // then reads the refreshed list.
        StorageList.load();
        StorageList.update();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ZApp app = ZApp.instance;
            // Shortcuts are skipped when the application instance is not yet set.
            if (app != null) {
                ShortcutUpdater.updateShortcuts(app, StorageList.getList(true));
            }
        }
        if (IoUtils.tempDir == null) {
            // Initialise cache dir
            IoUtils.getTempDir();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    (new File(IoUtils.tempDir, ".nomedia")).createNewFile();
                } catch (Exception ignore) {
                }
            }
        }
        thread.setPriority(priority);
        return null;
    }

    @Override
    public final int getTaskId() {
        return 1001;
    }
}
