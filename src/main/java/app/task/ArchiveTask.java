package app.task;

import app.browse.Archives;
import task.LifecycleHelper;

/**
 * Free and total space of the storage that holds a path.
 */
public final class ArchiveTask implements LifecycleHelper.TaskResult {
    public final int mode;
    /** Free (start) and total (end) space of the storage. */
    public final Archives.ArchiveEntry info;

    public ArchiveTask(int mode, Archives.ArchiveEntry info) {
        this.mode = mode;
        this.info = info;
    }

    @Override
    public final int getType() {
        return 6;
    }
}
