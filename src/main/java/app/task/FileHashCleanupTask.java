/*
 * Background task under id 1002 that acts on one file path according to op and always returns
 * null. Op 1 sets the file's modification time to now, and any other value besides 0 does nothing.
 */
package app.task;

import java.io.File;

import task.BackgroundTask;
import task.LifecycleHelper;

public final class FileHashCleanupTask extends BackgroundTask {

    public final int op;
    public final String path;

    @Override
    public final int getTaskId() {
        return 1002;
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        String path = this.path;
        int op = this.op;
        // Op 0 deletes the companion path plus .hash (for a.zip that is a.zip.hash). It deletes
        // the file itself only when that companion existed and was removed.
        if (op == 0) {
            File md5 = new File(path + ".hash");
            if (md5.exists() && md5.delete()) {
                File file = new File(path);
                if (!file.delete()) {
                    file.getAbsolutePath();
                }
            }
        } else if (op == 1) {
            new File(path).setLastModified(System.currentTimeMillis());
        }
        return null;
    }

    public FileHashCleanupTask(int op, String filePath) {
        this.path = filePath;
        this.op = op;
    }
}
