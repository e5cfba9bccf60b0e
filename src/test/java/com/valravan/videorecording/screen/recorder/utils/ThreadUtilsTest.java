/*
 * Checks ThreadUtils on the main looper, which Robolectric advances by hand, and on its worker
 * threads. Posted work runs after inline work, and cancelTask keeps a delayed Runnable from
 * running on either side. cancelTask is given the same Runnable instance that was scheduled.
 */
package com.valravan.videorecording.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Where ThreadUtils runs work, and that a cancelled task never runs. */
@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void mainTasksRunInOrderAndCancelledOnesNever() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        StringBuilder order = new StringBuilder();
        ThreadUtils.post(() -> order.append("posted "));
        // On the main thread runOnUiThread runs at once, ahead of what was posted.
        ThreadUtils.runOnUiThread(() -> order.append("inline "));
        Runnable delayed = runs::incrementAndGet;
        ThreadUtils.postDelayed(delayed, 1000);
        ThreadUtils.cancelTask(delayed);
        // Advancing the main looper by 2 seconds runs everything due, which would include the
        // 1-second delayed task had it not been cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("inline posted ", order.toString());
        assertEquals(0, runs.get());

        // Background work runs off the main thread; a delayed worker task is dropped by cancelTask.
        CountDownLatch done = new CountDownLatch(1);
        boolean[] onMain = {true};
        ThreadUtils.execute(() -> {
            // isMainThread is read on the thread that execute picked; the array hands the answer
            // back, and the latch makes that read visible to the test thread.
            onMain[0] = ThreadUtils.isMainThread();
            done.countDown();
        });
        Runnable worker = runs::incrementAndGet;
        ThreadUtils.runOnWorkerThreadDelayed(worker, 200);
        ThreadUtils.cancelTask(worker);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(false, onMain[0]);
        // Waits twice the 200 ms delay, so a worker task that wasn't cancelled would already have
        // run.
        Thread.sleep(400);
        assertEquals(0, runs.get());
    }
}
