package app.task;

import task.LifecycleHelper;

/**
 * Task result carrying a type code; getType always reports 3.
 */
public final class ConstantLimitSource implements LifecycleHelper.TaskResult {

    public final int type;

    @Override
    public final int getType() {
        return 3;
    }

    public ConstantLimitSource(int type) {
        this.type = type;
    }
}
