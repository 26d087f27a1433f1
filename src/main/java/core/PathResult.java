package core;

import app.browse.ArchivePath;

import task.LifecycleHelper;

/**
 * Task result carrying one path (a renamed document's new location); getType reports 21.
 */
public final class PathResult implements LifecycleHelper.TaskResult {

    public final ArchivePath path;

    public PathResult(ArchivePath path) {
        this.path = path;
    }

    @Override
    public final int getType() {
        return 21;
    }
}
