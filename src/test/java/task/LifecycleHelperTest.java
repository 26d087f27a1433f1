package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleHelperTest {

    static final class Result implements LifecycleHelper.TaskResult {
        @Override
        public int getType() {
            return 5;
        }
    }

    /** Returns its result, after the gate opens when it has one. */
    static final class GatedTask extends BackgroundTask {
        final int id, group;
        final CountDownLatch gate;
        final Result result = new Result();

        GatedTask(int id, int group, CountDownLatch gate) {
            this.id = id;
            this.group = group;
            this.gate = gate;
        }

        @Override
        public LifecycleHelper.TaskResult doInBackground() {
            try {
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                return null;
            }
            return result;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public int getGroup() {
            return group;
        }
    }

    final ArrayList<LifecycleHelper.TaskResult> got = new ArrayList<>();
    final ArrayList<Thread> threads = new ArrayList<>();
    final LifecycleHelper.LifecycleListener listener = r -> {
        got.add(r);
        threads.add(Thread.currentThread());
    };

    private void runFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(GatedTask t) throws InterruptedException {
        for (int i = 0; i < 500 && !t.future.isDone(); i++) Thread.sleep(10);
        runFor(100);
    }

    @Test
    public void resultReachesListenerOnMainThreadAndIsHeldWhileDetached() throws Exception {
        LifecycleHelper helper = new LifecycleHelper();
        Object owner = new Object();
        helper.attach(owner, listener);
        GatedTask first = new GatedTask(1, 0, null);
        first.start(RuntimeEnvironment.getApplication(), helper);
        waitFor(first);
        assertEquals(1, got.size());
        assertSame(first.result, got.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertTrue(helper.tasks.isEmpty());

        // A detach by someone else leaves the listener; the owner's detach holds later results.
        helper.detach(new Object());
        helper.detach(owner);
        GatedTask second = new GatedTask(1, 0, null);
        second.start(RuntimeEnvironment.getApplication(), helper);
        waitFor(second);
        assertEquals(1, got.size());

        helper.attach(owner, listener);
        runFor(50);
        assertEquals(2, got.size());
        assertSame(second.result, got.get(1));
    }

    @Test
    public void cancelTasksByIdRangeAndGroup() throws Exception {
        LifecycleHelper helper = new LifecycleHelper();
        helper.attach(this, listener);
        CountDownLatch gate = new CountDownLatch(1);
        GatedTask listing = new GatedTask(1, 0, gate);
        GatedTask otherPanel = new GatedTask(3, 1, gate);
        GatedTask cleanup = new GatedTask(1001, -1, gate);
        for (GatedTask t : new GatedTask[] {listing, otherPanel, cleanup})
            t.start(RuntimeEnvironment.getApplication(), helper);

        helper.cancelTasks(3, 0, 0);    // id 3 of panel 0: none
        assertFalse(otherPanel.isCancelled());
        helper.cancelTasks(10, 1, 0);   // ids up to 10 of panel 0
        assertTrue(listing.isCancelled());
        assertFalse(otherPanel.isCancelled());
        helper.cancelTasks(1000, 1, -1); // ids up to 1000 of any panel
        assertTrue(otherPanel.isCancelled());
        assertFalse(cleanup.isCancelled());

        gate.countDown();
        waitFor(cleanup);
        assertEquals(1, got.size());
        assertSame(cleanup.result, got.get(0));
    }
}
