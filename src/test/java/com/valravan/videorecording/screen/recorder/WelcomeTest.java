/*
 * Walks the two-page welcome with the back key. The first back moves the pager to the second page
 * and keeps the activity open; the second finishes it and leaves the floating-window pref off. The
 * main looper is idled after each press, so the pager's change and the work posted on leaving are
 * done before the checks.
 */
package com.valravan.videorecording.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The welcome pages on a first start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DuRecorderApplication.class)
public class WelcomeTest {

    @Test
    public void backLeadsThroughBothPagesAndThenEndsTheWelcome() {
        // setup() takes the activity through create, start, resume and visible, so the pager
        // exists and has its adapter.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager pager = welcome.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(welcome.isFinishing());

        // On the last page, back no longer moves the pager; it ends the welcome.
        welcome.onBackPressed();
        // leaving the welcome shows the floating window, laid out before the test ends
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertFalse(AppPrefs.isShowWindow());
    }
}
