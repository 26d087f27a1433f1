package app.task;

import app.browse.ArchivePath;

import java.util.ArrayList;

import task.LifecycleHelper;

/**
 * Task result holding a list of paths; getType always reports 20.
 */
public final class FileListSource implements LifecycleHelper.TaskResult {

    public final ArrayList<ArchivePath> items;

    @Override
    public final int getType() {
        return 20;
    }

    public FileListSource(ArrayList<ArchivePath> items) {
        this.items = items;
    }
}
