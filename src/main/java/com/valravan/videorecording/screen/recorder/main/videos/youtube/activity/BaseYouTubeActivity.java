/*
 * Base for the YouTube player screens, adding app-wide lifecycle behaviour on top of the player
 * activity. Creation requires a non-empty page name, reports a daily-active event and registers a
 * local quit receiver. onStart and onStop bracket a visit whose length is reported once, onResume
 * reports a page event, and onDestroy optionally hides the soft keyboard and unregisters the
 * receiver. getPageName tags every report, and getAffinity decides which quit broadcasts close the
 * screen.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.KeyboardHider;
import com.valravan.videorecording.screenrecorder.base.util.LocaleContexts;

public abstract class BaseYouTubeActivity extends YouTubeBaseActivity {
    /**
     * Time of the last onStart in milliseconds, or -1 when no visit is open; the -1 check in
     * onStop keeps one start from being reported twice.
     */
    private long startTime = -1;
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // QUIT_APP always finishes. The exclude action finishes each screen whose affinity
            // differs from the key_affinity extra, and the include action finishes only matching
            // ones. With the default affinity youtube, an extra of youtube keeps this screen on
            // exclude and closes it on include, while a missing extra closes it on exclude only.
            if (TextUtils.equals("com.capturerecorder.receditor.screen.recorder.action.QUIT_APP", intent.getAction())) {
                finish();
            } else if ("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_EXCLUDE_ACTIVITY".equals(intent.getAction())) {
                String affinity = intent.getStringExtra("key_affinity");
                if (!TextUtils.equals(affinity, getAffinity())) {
                    finish();
                }
            } else if ("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_INCLUDE_ACTIVITY".equals(intent.getAction())) {
                String affinity = intent.getStringExtra("key_affinity");
                if (TextUtils.equals(affinity, getAffinity())) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        validateActivityAlias();
        ReportUtils.reportDau();
        registerQuitReceiver();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context with the saved app language before the framework attaches it,
        // so this screen's resources resolve in that locale.
        String lang = AppPrefs.getAppLanguage(null);
        newBase = LocaleContexts.applyLocale(newBase, lang);
        super.attachBaseContext(newBase);
    }

    private void validateActivityAlias()
    {
        // Runs right after super.onCreate, so a subclass returning null or an empty name fails at
        // creation rather than sending untagged reports.
        if (TextUtils.isEmpty(getPageName())) {
            throw new IllegalStateException("Must not be return null or empty string for getPageName()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReportUtils.reportEvent(getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startTime != -1) {
            // Reports the milliseconds since onStart (started at 10000 and stopped at 25000 gives
            // 15000), then clears the start so a later onStop without onStart reports nothing.
            ReportUtils.reportDuration(getPageName(), "\u505c\u7559\u65f6\u957f",
                    "label", System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    @Override
    protected void onDestroy() {
        if (shouldCleanOnDestroy()) {
            KeyboardHider.hideSoftInput(this);
        }
        unregisterQuitReceiver();
        super.onDestroy();
    }

    /**
     * Subclasses return false to skip hiding the soft keyboard in onDestroy; the quit receiver is
     * unregistered either way.
     */
    protected boolean shouldCleanOnDestroy() {
        return true;
    }

    /**
     * The report statistic information of this activity will use this name as tag.
     * @return The alias of activity.
     */
    abstract public String getPageName();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Any exception thrown while dispatching a touch is swallowed, and the event is
            // reported as not handled.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public PackageManager getPackageManager() {
        // Always use the application context's package manager
        return getApplicationContext().getPackageManager();
    }

    private void registerQuitReceiver() {
        IntentFilter filter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.QUIT_APP");
        filter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_EXCLUDE_ACTIVITY");
        filter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_INCLUDE_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, filter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Compared with the key_affinity extra of the exclude and include quit broadcasts; subclasses
     * may override it to join a different group.
     */
    protected String getAffinity() {
        return "youtube";
    }
}
