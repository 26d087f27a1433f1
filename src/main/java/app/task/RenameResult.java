/*
 * Carries the new name for the list entry at a given position, delivered to the listener as task
 * result type 10.
 */
package app.task;

import task.LifecycleHelper;

/**
 * A list entry renamed in place.
 */
public final class RenameResult implements LifecycleHelper.TaskResult {
    public final int position;
    public final String newName;

    public RenameResult(int position, String newName) {
        this.position = position;
        this.newName = newName;
    }

    @Override
    public final int getType() {
        return 10;
    }
}
