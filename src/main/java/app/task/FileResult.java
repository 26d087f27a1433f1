package app.task;

import app.browse.ArchivePath;
import task.LifecycleHelper;

/**
 * The path of a folder or file just created.
 */
public final class FileResult implements LifecycleHelper.TaskResult {
    public final ArchivePath path;

    public FileResult(ArchivePath path) {
        this.path = path;
    }

    @Override
    public final int getType() {
        return 9;
    }
}
