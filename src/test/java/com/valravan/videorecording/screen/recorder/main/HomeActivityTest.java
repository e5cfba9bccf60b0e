/*
 * Drives the home screen's four-tab pager through each way of choosing a tab and checks the pager
 * position after each. The tab name travels under key_tab in three ways: in the starting intent,
 * in a local broadcast and in a new intent. A direct tab selection is checked as well. From the
 * assertions, localVideos is page 0, screenShot page 1 and settings page 3.
 */
package com.valravan.videorecording.screen.recorder.main;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The home screen opens on the tab its intent names, and moves to another tab on the change-tab
     * broadcast, on a new intent and on a tap.
     */
    @Test
    public void opensOnTheNamedTabAndSwitchesTabs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("key_tab", "settings");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.durec_view_pager);
        TabLayout tabs = activity.findViewById(R.id.durec_home_tab_bar);
        // Pages and tabs have the same count, so a tab index is also a page index.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, tabs.getTabCount());
        assertEquals(3, pager.getCurrentItem());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.capturerecorder.receditor.screen.recorder.action.change_home_tab")
                        .putExtra("key_tab", "screenShot"));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // No idle follows, so the tab named in the new intent is expected to be applied at once.
        controller.newIntent(new Intent().putExtra("key_tab", "localVideos"));
        assertEquals(0, pager.getCurrentItem());

        // Selecting tab 2 moves the pager only after the main looper runs.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }
}
