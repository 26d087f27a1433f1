package task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Owns the BackgroundTasks of one activity or dialog. Each result reaches the attached listener
 * on the main thread; while no listener is attached, results are held in order and handed over
 * after the next attach.
 */
public final class LifecycleHelper {

    /** A task's result; getType tells the listener which kind of result it is. */
    public interface TaskResult {
        int getType();
    }

    public interface LifecycleListener {
        void onTaskResult(TaskResult result);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Running tasks, locked by BackgroundTask too when a task fails or is cancelled. */
    public final ArrayList<BackgroundTask> tasks = new ArrayList<>();

    /** Results not yet handed to a listener; also the lock for owner and listener. */
    private final ArrayList<TaskResult> held = new ArrayList<>();
    private Object owner;
    private LifecycleListener listener;

    public void attach(Object owner, LifecycleListener listener) {
        synchronized (held) {
            this.owner = owner;
            this.listener = listener;
        }
        MAIN.post(this::flush);
    }

    /** Detaches only when owner is the one attached, so a late detach can't drop a newer owner. */
    public void detach(Object owner) {
        synchronized (held) {
            if (this.owner == owner) {
                this.owner = null;
                this.listener = null;
            }
        }
    }

    public void onTaskStarted(BackgroundTask task) {
        synchronized (tasks) {
            // Tasks that already ran to their end are not kept.
            tasks.removeIf(t -> t.future != null && t.future.isDone());
            if (task.future == null || !task.future.isDone())
                tasks.add(task);
        }
    }

    public void onTaskFinished(BackgroundTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /**
     * Queues a result for the main thread. With once set, a result object that is still waiting
     * is not queued again (a progress object the task keeps updating).
     */
    public void onTaskResult(TaskResult result, boolean once) {
        synchronized (held) {
            if (once && held.contains(result))
                return;
            held.add(result);
        }
        MAIN.post(this::flush);
    }

    private void flush() {
        while (true) {
            LifecycleListener l;
            TaskResult r;
            synchronized (held) {
                l = listener;
                if (l == null || held.isEmpty())
                    return;
                r = held.remove(0);
            }
            l.onTaskResult(r);
        }
    }

    /**
     * Cancels the running tasks whose id is taskId (range 0) or at most taskId (range 1), and
     * whose group equals the given one; group -1 matches any.
     */
    public void cancelTasks(int taskId, int range, int group) {
        ArrayList<BackgroundTask> hit = new ArrayList<>();
        synchronized (tasks) {
            for (BackgroundTask t : tasks) {
                int id = t.getTaskId();
                if ((range == 0 ? id == taskId : id <= taskId)
                        && (group == -1 || t.getGroup() == group)
                        && (t.future == null || !t.future.isDone()))
                    hit.add(t);
            }
        }
        // cancel() takes the task out of tasks itself.
        for (BackgroundTask t : hit)
            t.cancel();
    }
}
