/*
 * Adds one new empty file or directory to an archive. The entry is first created under
 * IoUtils.getTempDir(), then added to the archive at item.path under extractDir. The add goes
 * through OperationTracker.runTracked in a shell session, or through C2JBridge.cAddFiles on a temp
 * copy when one can be made. The temporary entry is deleted afterwards and the result is reported
 * once.
 */
package app.archive.task;

import java.io.File;
import java.util.ArrayList;

import app.archive.TaskRegistry;
import app.browse.ArchivePath;
import app.fileops.OperationTracker;
import app.fileops.TempDirectory;
import app.task.BitFlags;
import io.norvania.IoUtils;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;

/**
 * Creates a new empty file or directory inside an archive.
 */
public final class ArchiveMkdirTask extends ArchiveTask {
    public ArchivePath item;
    public String dirName;
    public boolean isDir;
    public String extractDir;

    public ArchiveMkdirTask(ZArchiverService service, int taskId) {
        super(service, (byte) 12, taskId);
    }

    @Override
    public final void execute() {
        if (!processSingle(item, true)) {
            return;
        }

        String tempDir = IoUtils.getTempDir();
        File tempFile = new File(tempDir, dirName);

        // If dirName already exists in the temp directory or cannot be created there, nothing is
        // added and the task reports failure.
        boolean ok = false;
        boolean created = false;
        if (!isDir) {
            try {
                created = tempFile.createNewFile();
            } catch (Exception e) {
            }
        }
        if (created || (isDir && tempFile.mkdir())) {
            TaskRegistry.createTask(taskId, false, item.path);
            if (!isCancelled()) {
                if (hasFlag(1)) {
                    ok = OperationTracker.runTracked(getSession(),
                            item.path, extractDir, dirName, tempDir);
                } else if (initLibrary()) {
                    TempDirectory temp = TempDirectory.createTempDir(new ArchivePath(item.path), true);
                    if (temp != null) {
                        BitFlags.taskFlags[taskId] |= 0xFFFFFF80;
                        // When the temp copy cannot be filled, the task writes to item.path
                        // directly instead.
                        if (!temp.moveIn(this)) {
                            TaskRegistry.addMessage(taskId, 0, "Failed to write to archive");
                            temp = null;
                        }
                    }
                    String archivePath = (temp != null) ? temp.tempPath : item.path;
                    ok = C2JBridge.cAddFiles(taskId, archivePath, extractDir, dirName, tempDir);
                    if (temp != null) {
                        // The moveBack result is not checked, so ok reflects only cAddFiles.
                        temp.moveBack(this);
                    }
                }
            }
            finishProgress();
            tempFile.delete();
        }

        updateStatus(ok ? 1179648 : 1114112);
        ArrayList<TaskRegistry.Task> msgs = messages;
        ZArchiverService svc = service;
        svc.reportResult(this, ok, msgs, null);
        // A path change is signalled only on success.
        if (ok) {
            svc.notifyPathChanged(taskId, 1, null);
        }
    }
}
