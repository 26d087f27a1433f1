package app.task;

import task.LifecycleHelper;

/**
 * The end of a remount (RemountTask): status 0 done, -1 failed or the partition still in the other
 * mode, -2 a read-write request refused because the file system has shared_blocks.
 */
public final class MountResult implements LifecycleHelper.TaskResult {
    public final String path;
    public final String mountPoint;
    public final boolean readWrite;
    public final int status;
    public final String errorOutput;

    public MountResult(String path, String mountPoint, boolean readWrite, int status, String errorOutput) {
        this.path = path;
        this.mountPoint = mountPoint;
        this.readWrite = readWrite;
        this.status = status;
        this.errorOutput = errorOutput;
    }

    @Override
    public final int getType() {
        return 16;
    }
}
