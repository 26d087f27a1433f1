package app.task;

import java.io.File;
import java.util.ArrayList;

import task.LifecycleHelper;

/**
 * CacheCleanTask's result: temp copies of opened entries that changed since they were extracted
 * (their ".hash" record no longer matches).
 */
public final class ArchiveListResult implements LifecycleHelper.TaskResult {
    public final ArrayList<File> files;

    public ArchiveListResult(ArrayList<File> files) {
        this.files = files;
    }

    @Override
    public final int getType() {
        return 19;
    }
}
