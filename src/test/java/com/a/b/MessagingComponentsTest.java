/*
 * Builds the task activities with Robolectric and checks whether create leaves them finishing. It
 * then feeds an install referrer intent straight to the receiver and checks that
 * Firelytic.instance() reports the referrer as recorded.
 */
package com.a.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.a.b.c.FinishTaskActivity;
import com.a.b.c.TaskActivity;

import app.firelytics.Firelytic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messaging components of the manifest: the task activities and the referrer receiver. */
@RunWith(RobolectricTestRunner.class)
public class MessagingComponentsTest {

    @Test
    public void taskActivityClosesTheTaskOnlyWithoutAnId() {
        // A TaskActivity started without an id extra finishes during create. With id 42 it stays
        // open, and FinishTaskActivity finishes even without extras.
        assertTrue(Robolectric.buildActivity(TaskActivity.class, new Intent()).create().get().isFinishing());
        Intent withId = new Intent().putExtra("id", "42");
        assertFalse(Robolectric.buildActivity(TaskActivity.class, withId).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(FinishTaskActivity.class).create().get().isFinishing());
    }

    @Test
    public void installReferrerIsRecorded() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        // onReceive is called directly, so the test does not depend on broadcast delivery.
        new AppInstallReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
        assertTrue(Firelytic.instance().isInstallReferrerRecorded());
    }
}
