/*
 * Background task that looks up the archive entry for a path through Archives.getSpace and wraps
 * it in an ArchiveTask with the same mode. It returns null when no entry is found, and its mode
 * also serves as its group.
 */
package app.task;

import app.browse.ArchivePath;
import app.browse.Archives;

import task.BackgroundTask;
import task.LifecycleHelper;

public final class ArchiveOpenTask extends BackgroundTask {
    public final int mode;
    public final ArchivePath path;

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        Archives.ArchiveEntry entry = Archives.getSpace(path);
        if (entry != null) {
            return new ArchiveTask(mode, entry);
        }
        return null;
    }

    @Override
    public final int getTaskId() {
        return 4;
    }

    public ArchiveOpenTask(ArchivePath path, int mode) {
        this.mode = mode;
        this.path = path;
    }

    @Override
    public final int getGroup() {
        return mode;
    }
}
