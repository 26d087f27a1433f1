/*
 * Remounts the partition that holds a path as read-write or read-only through a root shell, then
 * reports the outcome as a MountResult. It looks up the volume, remounts by its device path, and,
 * when the shell says a recheck is needed, re-reads the mount options to confirm that the
 * requested mode took effect.
 */
package app.task;

import app.archive2.MountTool;
import app.device.DeviceFlags;
import app.shell.ShellSession;
import storage.VolumeTable;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

import xx.helldevs.hellarchiver.R;

public final class RemountTask extends BackgroundTask {
    public final String path;
    public final boolean readWrite;

    public RemountTask(String path, boolean readWrite) {
        this.path = path;
        this.readWrite = readWrite;
    }

    @Override
    public final int getTaskId() {
        return 100;
    }

    @Override
    public final TaskResult doInBackground() {
        final ShellSession shell = ShellSession.create(DeviceFlags.shellMode);
        if (!shell.isReady()) {
            // Without a ready shell nothing is tried, and the root-not-found message is returned.
            return new OpenResult(R.string.OPT_ROOT_NOT_FOUND);
        }
        String path = this.path;
        VolumeTable.Volume info = VolumeTable.find(path, true);
        if (info != null) {
            // When a volume is found, the remount targets its device path rather than the given
            // path.
            path = info.devicePath;
        }
        int mountStatus = MountTool.remountPartition(shell, path, info, this.readWrite);
        // re-read the mount options to verify the requested mode
        if (mountStatus == 0 && info != null && VolumeTable.needsRemount(shell)) {
            info = VolumeTable.find(path, true);
            if (info != null) {
                final String options = info.options;
                // A plain substring test: options "rw,relatime" read as read-write. A mismatch
                // with the requested mode turns the status into -1.
                final boolean readWrite = options != null && options.contains("rw");
                if (readWrite != this.readWrite) {
                    mountStatus = -1;
                }
            }
        }
        shell.close();
        // The original path and requested mode are reported. The mount point comes from the
        // refreshed lookup and is null when that failed.
        return new MountResult(this.path, info == null ? null : info.mountPoint,
            this.readWrite, mountStatus, shell.errorOutput);
    }
}
