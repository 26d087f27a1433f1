package app.task;

import app.browse.ArchivePath;
import task.LifecycleHelper;

/**
 * The end of an extraction: its result code, error text and target folder.
 */
public final class ExtractResult implements LifecycleHelper.TaskResult {
    public final int result;
    public final String error;
    public final ArchivePath destination;

    public ExtractResult(int result, String error, ArchivePath destination) {
        this.result = result;
        this.error = error;
        this.destination = destination;
    }

    @Override
    public final int getType() {
        return 15;
    }
}
