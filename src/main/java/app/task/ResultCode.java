package app.task;

import task.LifecycleHelper;

/**
 * A plain result code: -1 after a new empty file was created.
 */
public final class ResultCode implements LifecycleHelper.TaskResult {
    public final int code;

    public ResultCode(int code) {
        this.code = code;
    }

    @Override
    public final int getType() {
        return 11;
    }
}
