package app.task;

import task.LifecycleHelper;

/**
 * Task result carrying a type code; getCount always reports 3.
 */
public final class ConstantLimitSource implements LifecycleHelper.TaskResult {

    public final int type;

    @Override
    public final int getCount() {
        return 3;
    }

    public ConstantLimitSource(int type) {
        this.type = type;
    }
}
