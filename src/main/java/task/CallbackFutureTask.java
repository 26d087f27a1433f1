/*
 * Future that, once its task completes, hands a non-null result to the task's owner.
 */
package task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class CallbackFutureTask extends FutureTask<LifecycleHelper.TaskResult> {

    public final BackgroundTask task;

    public CallbackFutureTask(BackgroundTask task, Callable<LifecycleHelper.TaskResult> c) {
        super(c);
        this.task = task;
    }

    @Override
    public final void done() {
        try {
            // get throws when the task was cancelled or failed, so only a normal completion with a
            // non-null result reaches onTaskResult.
            LifecycleHelper.TaskResult result = get();
            LifecycleHelper owner = task.owner;
            if (owner != null && result != null) {
                owner.onTaskResult(result, false);
            }
        } catch (Exception ex) {
            // Silently ignore
        }
    }
}
