/*
 * Creates an empty file (touch) or a folder called name inside the target directory, first through
 * the ArchiveFile storage layer. If that fails and the target is a file-scheme path that
 * DeviceFlags.isRootPath accepts, it retries with a shell touch or mkdir -p and checks the exit
 * code. A shell success then fixes the new entry's timestamp or owner. Failure yields an
 * OpenResult with a message, or null when there is none. Success yields ResultCode(-1) for touch,
 * or a FileResult pointing at the new folder.
 */
package app.task;

import android.os.Build;

import java.io.OutputStream;

import app.archive2.RemovableVolumes;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.device.DeviceFlags;
import app.shell.ShellSession;
import io.norvania.IoUtils;
import storage.StorageUtils;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

public final class CreateFileTask extends BackgroundTask {
    public final ArchivePath file;
    public final String name;
    public final boolean touch;

    public CreateFileTask(String name, ArchivePath file, boolean touch) {
        this.file = file;
        this.name = name;
        this.touch = touch;
    }

    @Override
    public final int getTaskId() {
        return 102;
    }

    @Override
    public final TaskResult doInBackground() {
        String message;
        boolean success = false;
        final ArchivePath target = this.file;
        // The storage object wraps the parent directory, and name is resolved relative to it.
        final ArchiveFile storage = ArchiveFile.fileFor(target);
        try {
            if (this.touch) {
                // an already existing entry counts as success
                success = storage.createFile(this.name) != null;
                // An empty file is written through storage only when the parent's capabilities have
                // flag 32. Otherwise touch fails here and can still reach the shell.
                if (!success && BitFlags.hasFlag(Archives.getCapabilities(storage.path), 32)) {
                    // ArchivePath(name, target) is the child path. Opening an output stream at
                    // offset 0 and closing it leaves an empty file, and a null stream counts as
                    // failure.
                    final OutputStream stream = ArchiveFile.fileFor(new ArchivePath(this.name, target)).openOutputStream(0L);
                    IoUtils.closeQuietly(stream);
                    success = (stream != null);
                }
            } else {
                try {
                    success = storage.mkdirs(this.name);
                } catch (UnsupportedOperationException ex) {
                    // Storage that cannot make the folders falls back to making one folder of that name.
                    success = storage.mkdir(this.name);
                }
            }
            if (success) {
                message = null;
            } else {
                // The storage message is kept, so a later shell failure that gives no output still
                // reports a reason.
                message = storage.getErrorMessage();
            }
        } catch (Exception ex) {
            message = ex.getMessage();
        }
        // The shell fallback is reached only after the storage attempt failed, and only for
        // file-scheme targets on a root path.
        if (!success && target.isFile() && DeviceFlags.isRootPath(target.getRealPath())) {
            ShellSession shell = ShellSession.create(DeviceFlags.shellMode);
            // If the session in the configured shell mode is not ready, a mode-0 session is used
            // instead.
            if (!shell.isReady()) {
                shell = ShellSession.create(0);
            }
            final String filePath = BitFlags.joinPath(target.getRealPath(), this.name);
            if (this.touch) {
                // Single quotes are escaped as '\'' (close quote, escaped quote, reopen), so a
                // path such as /x/a'b becomes '/x/a'\''b' and stays one shell argument.
                final String command = "touch '" + filePath.replace("'", "'\\''") + "'";
                success = shell.run(command);
            } else {
                // -p also creates missing parents and does not fail when the folder exists. The -m
                // 755 mode is only added on API 23 and later.
                final String command = "mkdir -p " + (
                    Build.VERSION.SDK_INT >= 23 ? "-m 755 " : ""
                ) + "'" + filePath.replace("'", "'\\''") + "'";
                success = shell.run(command);
            }
            // A command that was sent counts as done only after its output is read and the exit
            // code is 0.
            if (success) {
                shell.readLine(false);
                success = (shell.exitCode == 0);
            }
            if (success) {
                // After a shell success, a timestamp is set when the feature flag is on and the
                // target is on a removable volume. Otherwise, targets under the Android data path
                // get their owner set.
                if (DeviceFlags.hasFeature(33554432) && RemovableVolumes.contains(target)) {
                    BitFlags.setTimestamp(shell, target, this.name, null);
                } else if (StorageUtils.isAndroidDataPath(target.path)) {
                    BitFlags.setOwner(shell, target, this.name);
                }
            } else if (shell.getShellType() != 0 && shell.errorOutput != null) {
                message = shell.errorOutput;
            }
            shell.close();
        }
        if (!success) {
            if (message != null) {
                return new OpenResult(message);
            }
            return null;
        }
        // Touch reports only a code, while folder creation returns the new folder's path so the
        // caller can go to it.
        if (this.touch) {
            return new ResultCode(-1);
        }
        return new FileResult(new ArchivePath(this.name, target));
    }
}
