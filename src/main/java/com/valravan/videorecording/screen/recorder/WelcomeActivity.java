/*
 * Shows a two-page first-run guide in a pager with a spring indicator, then hands the user on to
 * the floating window and home guidance. Page 0 is WelcomeFloatFragment and page 1 is
 * GuideFragment. Reaching page 1 locks swiping, so back or nextPageOrFinish is how the guide ends.
 * finish holds the side effects: it marks the welcome as seen and reports the end. Unless the app
 * is stopped, it also starts the floating window, runs the notification gate and sends the home
 * guide broadcast at most once.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.HomeActivity;
import com.valravan.videorecording.screen.recorder.main.live.common.guide.indicator.SpringIndicator;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.NotificationPermissionGate;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuRecorderViewPager;

/**
 * Two-page welcome guide.
 */
public class WelcomeActivity extends QuitBroadcastActivity
        implements ViewPager.OnPageChangeListener {
    private DuRecorderViewPager pager;

    private SpringIndicator indicator;
    private GuidePagerAdapter pagerAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK lets this start from a non-Activity context, such as the plain Context that
        // StartupFlow passes in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_welcome_activity);
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        pager = (DuRecorderViewPager) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.container);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        indicator = (SpringIndicator) findViewById(
                com.screenshot.REC.screen.recorder.free.durecorder.R.id.welcome_guide_indicator);
        // Sets the indicator up for two dots starting at 0, matching getCount.
        indicator.setup(2, 0);
        // Reports the first page here; the second is reported from onPageSelected.
        ReportUtils.reportKeyValue("record_details", "guide_show", "1");
    }

    @Override
    public void finish() {
        super.finish();
        // The welcome is seen: later starts go straight to the home screen.
        AppPrefs.hideWindow();
        reportGuideEnd();
        overridePendingTransition(0, com.screenshot.REC.screen.recorder.free.durecorder.R.anim.durec_fade_out);
        // When the app is stopped, only the guide closes: no floating window, permission prompt or
        // broadcasts.
        if (!DuRecorderApplication.isStopped()) {
            DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
            app.startFloatingWindow(true, "launcher");
            new NotificationPermissionGate();
            NotificationPermissionGate.checkAndPrompt(this);
            HomeActivity.sendRecordButtonGuidance();
            // The home guide broadcast is sent at most once, because the pref is cleared right
            // after sending.
            if (AppPrefs.isNotifyShowHomeGuide()) {
                Intent homeGuideIntent = new Intent("com.capturerecorder.receditor.rec.notification.guide.heads.up");
                LocalBroadcastManager.getInstance(this).sendBroadcast(homeGuideIntent);
                AppPrefs.setNotifyShowHomeGuide(false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards the scroll progress so the indicator animates between the dots; positionOffset
        // runs from 0 toward 1 while moving to the next page.
        indicator.updateScroll(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Once page 1 is shown, swiping is disabled, so the user cannot drag back to page 0.
        if (position == 1) {
            pager.setScrollable(false);
            ReportUtils.reportKeyValue("record_details", "guide_show", "2");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public String getActivityAlias() {
        return "引导页";
    }

    @Override
    protected String getQuitAffinity() {
        return "welcome";
    }

    @Override
    public void onBackPressed() {
        // On page 0, back moves to page 1 instead of leaving; on page 1, it finishes.
        if (pager.getCurrentItem() == 0) {
            pager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    /**
     * Applies the same rule as onBackPressed, exposed for callers outside the activity.
     */
    public void nextPageOrFinish() {
        if (pager.getCurrentItem() == 0) {
            pager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    /**
     * Reports the guide end.
     */
    private void reportGuideEnd() {
        // The label is null; only the category and action are sent.
        ReportUtils.reportKeyValue("record_details", "guide_end", null);
    }

    /**
     * An empty TextView page, returned for any position other than 0 and 1.
     */
    public static class GuideTextFragment extends Fragment {
        public static GuideTextFragment create() {
            return new GuideTextFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                     Bundle savedInstanceState) {
            return new TextView(getContext());
        }
    }

    public class GuidePagerAdapter extends FragmentPagerAdapter {

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return WelcomeFloatFragment.newInstance();
            } else if (position == 1) {
                return GuideFragment.newInstance();
            } else {
                return GuideTextFragment.create();
            }
        }

        @Override
        public int getCount() {
            // Must agree with the two dots passed to indicator.setup in onCreate.
            return 2;
        }
    }

}
