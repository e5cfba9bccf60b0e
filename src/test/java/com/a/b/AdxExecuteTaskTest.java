/*
 * Runs one AdxExecuteTask for a message with a null payload and checks that no error reaches
 * RxJava's global handler. The io scheduler is swapped for the trampoline so that io work runs on
 * the calling thread, and idling the main looper runs whatever the task posts back. resetRx clears
 * both hooks after each test.
 */
package com.a.b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.android.messaging.MessagePayload;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task that an activity message runs, as the messaging SDK runs it. */
@RunWith(RobolectricTestRunner.class)
public class AdxExecuteTaskTest {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void messageWithoutCipherPayloadLeavesNoUnhandledError() {
        // An error that reaches RxJava's global handler crashes the app on a device.
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());

        new AdxExecuteTask(RuntimeEnvironment.getApplication(), new MessagePayload(null)).execute();
        shadowOf(Looper.getMainLooper()).idle();

        // An empty list means every error was handled inside the task's own chain.
        assertEquals(Collections.emptyList(), unhandled);
    }
}
