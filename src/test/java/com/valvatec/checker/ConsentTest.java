/*
 * Checks the consent flow of ConsentHelper. Under a German locale, ConsentRequirement says consent
 * is needed. The builder then starts ConsentActivity, and the answer reaches the callback only
 * when the user presses agree. The answer is stored, so a later non-forced request answers true
 * without a screen. Outside the rule, a non-forced request answers true at once without storing
 * consent, while a forced one still opens the screen. The last test checks that UserPlanActivity
 * saves its toggle state in ConsentPrefs when it pauses.
 */
package com.valvatec.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valvatec.checker.report.ConsentRequirement;
import com.valvatec.checker.ui.ConsentActivity;
import com.valvatec.checker.ui.PrivacyDetailActivity;
import com.valvatec.checker.ui.UserPlanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** GDPR consent: asked when the rule says, the answer stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * A one-slot array lets the callback lambda store the answer; null means no answer has arrived
     * yet.
     */
    private final Boolean[] result = new Boolean[1];

    /** The screen that asks, as an app's start screen would. */
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(boolean forced) {
        // The callback gets agreed, and setForced decides whether the screen opens even where the
        // rule does not require it.
        ConsentHelper.createBuilder(host).setForced(forced).show(agreed -> result[0] = agreed);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void agreeingOnTheConsentScreenIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ConsentRequirement.isRequired(app));
        show(true);
        // No answer yet: it arrives only after the user acts on the consent screen.
        assertNull(result[0]);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());

        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class, started).setup().get();
        // The screen shows the application's label from its manifest.
        assertEquals(app.getString(app.getApplicationInfo().labelRes),
                ((TextView) activity.findViewById(GdprResources.IdResources.tv_app_name)).getText().toString());
        activity.findViewById(GdprResources.IdResources.tv_terms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        PrivacyDetailActivity privacy = Robolectric.buildActivity(PrivacyDetailActivity.class, terms).setup().get();
        // The terms link opens PrivacyDetailActivity, which loads the privacy page from the app's
        // assets.
        assertEquals("file:///android_asset/default_privacy_content.html",
                shadowOf((WebView) privacy.findViewById(GdprResources.IdResources.wv_content)).getLastLoadedUrl());

        activity.findViewById(GdprResources.IdResources.btn_agree).performClick();
        // Agreeing finishes the screen, reports true, and stores the consent.
        assertTrue(activity.isFinishing());
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(ConsentHelper.isConsented(app));

        // Once agreed, the screen is not shown again.
        result[0] = null;
        show(false);
        assertEquals(Boolean.TRUE, result[0]);
        // A stored consent means no screen is started this time.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void consentOutsideTheRuleIsGrantedWithoutAskingUnlessForced() {
        // With the default locale the rule does not require consent.
        assertFalse(ConsentRequirement.isRequired(RuntimeEnvironment.getApplication()));
        show(false);
        assertEquals(Boolean.TRUE, result[0]);
        assertNull(shadowOf(host).getNextStartedActivity());
        // The answer is true, but nothing is stored, because the user was never asked.
        assertFalse(ConsentHelper.isConsented(RuntimeEnvironment.getApplication()));

        // Forced, the screen asks even where the rule does not require it.
        result[0] = null;
        show(true);
        assertNull(result[0]);
        assertEquals(ConsentActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userPlanSwitchIsStoredWhenLeft() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the plan screen with a custom layout that must still contain the ids the activity
        // looks up.
        UserPlanActivity.start(host, R.layout.gdpr_activity_user_plan_custom);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<UserPlanActivity> controller = Robolectric.buildActivity(UserPlanActivity.class, started).setup();
        UserPlanActivity activity = controller.get();
        // The plan starts out enabled, so the toggle is selected.
        assertTrue(activity.findViewById(GdprResources.IdResources.iv_toggle).isSelected());

        activity.findViewById(GdprResources.IdResources.iv_toggle).performClick();
        assertEquals(app.getString(R.string.gdpr_user_plan_content_deny),
                ((TextView) activity.findViewById(GdprResources.IdResources.tv_content)).getText().toString());
        // The new switch state is stored only when the activity pauses, so the pref is read after
        // pause().
        controller.pause();
        assertFalse(ConsentPrefs.isPlanEnabled(app));
    }
}
