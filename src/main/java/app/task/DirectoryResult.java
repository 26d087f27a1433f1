package app.task;

import task.LifecycleHelper;

/**
 * Size of a folder, computed by ActionTask.
 */
public final class DirectoryResult implements LifecycleHelper.TaskResult {
    public final int index;
    /** Size of the folder, -1 when unknown. */
    public final long size;

    public DirectoryResult(int index, long size) {
        this.index = index;
        this.size = size;
    }

    @Override
    public final int getType() {
        return 7;
    }
}
