/*
 * Base for background jobs run on a small shared pool. start wraps the task in a
 * CallbackFutureTask, submits it and tells the owning LifecycleHelper it started. call renames the
 * worker thread, runs doInBackground and reports completion to the owner. Cancelling sets a flag,
 * interrupts the future and drops the task from the owner's list.
 */
package task;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.Cancellable;

public abstract class BackgroundTask implements Callable<LifecycleHelper.TaskResult>, Cancellable {

  public static final ThreadPoolExecutor EXECUTOR;

  public final AtomicBoolean cancelled = new AtomicBoolean();

  public CallbackFutureTask future;

  public LifecycleHelper owner;

  static {
    // The pool has no core threads and at most five, and idle threads end after three seconds; the
    // SynchronousQueue holds nothing, so a sixth concurrent submission is rejected.
    EXECUTOR = new ThreadPoolExecutor(0, 5, 3, TimeUnit.SECONDS, new SynchronousQueue<>());
  }

  /** Runs the command on the shared pool, or on the calling thread if the pool rejects it. */
  public static void execute(Runnable command) {
    try {
      EXECUTOR.execute(command);
    } catch (RejectedExecutionException e) {
      command.run();
    }
  }

  @Override
  public final boolean isCancelled() {
    return cancelled.get();
  }

  public int getTaskId() {
    return -1;
  }

  public int getGroup() {
    return -1;
  }

  @Override
  public final LifecycleHelper.TaskResult call() {
    final LifecycleHelper.TaskResult taskResult;
    Thread thread = Thread.currentThread();
    String s = thread.getName();
    try {
      thread.setName("ZAsyncTask[" + getTaskId() + "]");
      taskResult = doInBackground();
    } catch (Throwable e) {
      // On failure the thread name is restored and the task is removed from the owner's list
      // without onTaskFinished, then the exception is rethrown into the future.
      thread.setName(s);
      var lh = owner;
      if (lh != null) {
        synchronized (lh.tasks) {
          lh.tasks.remove(this);
        }
      }
      throw e;
    }
    thread.setName(s);
    var lh = owner;
    if (lh != null) lh.onTaskFinished(this);
    return taskResult;
  }

  public void onRejected() {
  }

  public void onPrepare(Context context) {
  }

  public abstract LifecycleHelper.TaskResult doInBackground();

  public void cancel() {
    cancelled.set(true);
    if (future != null)
      future.cancel(true);
    var lh = owner;
    if (lh != null) {
      synchronized (lh.tasks) {
        lh.tasks.remove(this);
      }
    }
  }

  public final void start(Context context, LifecycleHelper owner) {
    try {
      this.owner = owner;
      // The task is passed both as the callable and as the back-reference, so the future's done
      // callback can reach the owner.
      future = new CallbackFutureTask(this, this);
      onPrepare(context);
      EXECUTOR.execute(future);
      LifecycleHelper lh = this.owner;
      if (lh != null)
        lh.onTaskStarted(this);
    } catch (RejectedExecutionException e) {
      onRejected();
    }
  }
}
