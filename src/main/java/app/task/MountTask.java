package app.task;

import io.norvania.Logger;

import task.BackgroundTask;
import task.LifecycleHelper;

/**
 * Enables Logger in the background and always returns ConstantLimitSource(0), under task id 104.
 */
public final class MountTask extends BackgroundTask {

    @Override
    public final int getTaskId() {
        return 104;
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        Logger.setEnabled(true);
        return new ConstantLimitSource(0);
    }

    public MountTask() {
    }
}
