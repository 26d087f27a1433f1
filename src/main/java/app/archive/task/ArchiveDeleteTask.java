/*
 * Runs one engine delete on a single archive, registering the task first and reporting the result
 * to the service.
 */
package app.archive.task;

import app.archive.TaskRegistry;
import app.browse.ArchivePath;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;

/**
 * Deletes entries from an archive: files holds their full inner paths, each after a backslash.
 */
public final class ArchiveDeleteTask extends ArchiveTask {
    public ArchivePath item;
    public String options;
    public String files;

    public ArchiveDeleteTask(ZArchiverService service, int taskId) {
        super(service, (byte) 8, taskId);
    }

    @Override
    public final void execute() {
        // When processSingle refuses the item, the task ends here without a status or result.
        if (!processSingle(item, true)) {
            return;
        }
        boolean ok = false;
        TaskRegistry.createTask(taskId, false, item.path);
        // The engine runs only if the task was not cancelled and the library initialised;
        // otherwise ok stays false.
        if (!isCancelled() && initLibrary()) {
            ok = C2JBridge.cDelete(taskId, item.path, options, files);
        }
        finishProgress();
        updateStatus(ok ? 1179648 : 1114112);
        service.reportResult(this, ok, messages, null);
        if (ok) {
            // Listeners learn of the changed path only after a successful delete.
            service.notifyPathChanged(taskId, 1, null);
        }
    }
}
