package app.task;

import app.browse.ArchivePath;
import task.LifecycleHelper;

/**
 * What an incoming intent asks to open: the path, a file name to show in it, read-only access.
 */
public final class IntentResult implements LifecycleHelper.TaskResult {
    public final int typeIndex;
    public final boolean showAll;
    public ArchivePath target;
    public String displayName;
    public boolean readOnly;

    public IntentResult(int typeIndex, boolean showAll) {
        this.typeIndex = typeIndex;
        this.showAll = showAll;
    }

    @Override
    public final int getType() {
        return 12;
    }
}
