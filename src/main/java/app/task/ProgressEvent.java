package app.task;

import task.LifecycleHelper;

/**
 * Progress of a search in the panel with the given id.
 */
public final class ProgressEvent implements LifecycleHelper.TaskResult {
    public final int position;
    /** 0..100; 100 ends the progress. */
    public int progress;

    public ProgressEvent(int position) {
        this.position = position;
    }

    @Override
    public final int getType() {
        return 17;
    }
}
