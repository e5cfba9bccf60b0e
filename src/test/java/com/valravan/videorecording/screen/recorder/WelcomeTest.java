package com.valravan.videorecording.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The welcome pages on a first start, and the what's-new page after an update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DuRecorderApplication.class)
public class WelcomeTest {

    @Test
    public void backLeadsThroughBothPagesAndThenEndsTheWelcome() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager pager = welcome.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(welcome.isFinishing());

        welcome.onBackPressed();
        // leaving the welcome shows the floating window, laid out before the test ends
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertFalse(AppPrefs.isShowWindow());
    }

    @Test
    public void whatIsNewShowsOnceAfterAnUpdate() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg);
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 1000;
        assertFalse(WhatIsNewActivity.isEnabled(RuntimeEnvironment.getApplication()));

        info.lastUpdateTime = 2000;
        assertTrue(WhatIsNewActivity.isEnabled(RuntimeEnvironment.getApplication()));
        AppPrefs.hideWindow();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WhatIsNewActivity.class.getName(),
                shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(WhatIsNewActivity.isEnabled(RuntimeEnvironment.getApplication()));

        WhatIsNewActivity page = Robolectric.buildActivity(WhatIsNewActivity.class).setup().get();
        String[] items = page.getResources().getStringArray(R.array.durec_what_is_new_items);
        TextView text = page.findViewById(R.id.durec_what_is_new_text);
        assertEquals(String.join("\n", items), text.getText().toString());
    }
}
