/*
 * Installs the expansion content of the given archive into the destination in the background.
 * ApkInstaller's return value, plus any XapkException message, is wrapped in an ExtractResult
 * together with the destination.
 */
package app.task;

import ru.dornezo.zarchiver.ArchiveServiceClient;

import app.apk.ApkInstaller;
import app.browse.ArchivePath;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

public final class ExtractTask extends BackgroundTask {
    public final ArchivePath destination;
    public final ArchiveServiceClient archive;

    public ExtractTask(ArchiveServiceClient archive, ArchivePath destination) {
        this.archive = archive;
        this.destination = destination;
    }

    @Override
    public final int getTaskId() {
        return 110;
    }

    @Override
    public final TaskResult doInBackground() {
        String error = null;
        final ArchivePath destination = this.destination;
        int result = 0;
        try {
            result = ApkInstaller.installExpansions(this.archive, destination);
        } catch (final ApkInstaller.XapkException ex) {
            error = ex.getMessage();
        }
        return new ExtractResult(result, error, destination);
    }
}
