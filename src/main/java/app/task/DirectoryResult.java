package app.task;

import task.LifecycleHelper;

/**
 * Size and file count of a folder, computed by ActionTask.
 */
public final class DirectoryResult implements LifecycleHelper.TaskResult {
    public final int index;
    /** Size of the folder, -1 when unknown. */
    public final long size;
    /** Files in it (FileInfo.fileCount). */
    public final int count;

    public DirectoryResult(int index, long size, int count) {
        this.index = index;
        this.size = size;
        this.count = count;
    }

    @Override
    public final int getType() {
        return 7;
    }
}
