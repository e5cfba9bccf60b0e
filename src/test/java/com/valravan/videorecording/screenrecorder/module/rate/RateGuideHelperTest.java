/*
 * Checks RateGuideHelper's rating prompt. The prompt needs the Play Store package installed and is
 * shown at most once a day. It opens DuRateActivity after a short delay on the main looper.
 * Pressing the rate button opens the store page for this app, finishes the activity, and stores
 * the answer. After that, showIfEligible refuses even when the daily timestamp is reset.
 */
package com.valravan.videorecording.screenrecorder.module.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateGuideHelperTest {
    private Application app;

    @Before
    public void installStore() {
        app = RuntimeEnvironment.getApplication();
        // showIfEligible returns false unless this package is installed, as the second test shows.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    @Test
    public void promptOpensOncePerDayAndRatingStoresTheAnswer() {
        // The first call on a day returns true; a second call on the same day returns false.
        assertTrue(RateGuideHelper.showIfEligible(app));
        // Not twice on one day.
        assertFalse(RateGuideHelper.showIfEligible(app));
        // The activity start is posted with a delay; idling 500 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRateActivity.class.getName(), started.getComponent().getClassName());

        // setup() takes the activity through its start, which shows the rating dialog.
        DuRateActivity activity = Robolectric.buildActivity(DuRateActivity.class, started).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.durec_rate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store page is the market details URL for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
        // Rated: the prompt never comes back, even on another day.
        AppPrefs.setLastSyncTime(0);
        assertFalse(RateGuideHelper.showIfEligible(app));
    }

    @Test
    public void noPromptWithoutTheStore() {
        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        assertFalse(RateGuideHelper.showIfEligible(app));
    }
}
