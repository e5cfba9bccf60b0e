/*
 * Base for the app's screens. Each activity reports daily activity, entry, resume events and
 * visible time under the alias its subclass supplies. It wraps its context in the saved app
 * language and finishes itself when a local quit-app broadcast arrives. onCreate checks the alias
 * before any report uses it, then registers the quit receiver that onDestroy unregisters. onStart
 * and onStop bracket the timed span through startTime.
 */
package com.valravan.videorecording.screenrecorder.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.valravan.videorecording.screen.recorder.TitleBar;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.KeyboardHider;
import com.valravan.videorecording.screenrecorder.base.util.LocaleContexts;

public abstract class BaseActivity extends AppCompatActivity implements TitleBar.BackListener {

    /**
     * Start time in ms of the current visible span, or -1 when no span is open; onStop reports
     * only when it differs from -1, so a stop without a start sends nothing.
     */
    private long startTime = -1;

    /**
     * Final, so subclasses cannot override the persistent-state variant; it only calls through to
     * the framework.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, so an empty or null alias throws before reportDau or the enter report can
        // use it.
        validateAlias();
        ReportUtils.reportDau();
        registerQuitReceiver();

        ReportUtils.reportKeyValue("category_base", "enter" + getActivityAlias(), null);
    }

    /**
     * The name that reports use for this screen.
     */
    public abstract String getActivityAlias();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the chosen app language applies to every resource this activity
        // loads.
        super.attachBaseContext(LocaleContexts.applyLocale(newBase, AppPrefs.getAppLanguage(null)));
    }

    private void validateAlias() {
        if (TextUtils.isEmpty(getActivityAlias())) {
            throw new IllegalStateException("Must not be return null or empty string for " +
                    "getActivityAlias()");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReportUtils.reportEvent(getActivityAlias());
    }


    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startTime != -1) {
            // For example, onStart at 1000 ms and onStop at 4500 ms reports 3500 ms; resetting to
            // -1 keeps a repeated onStop from reporting again.
            ReportUtils.reportDuration(getActivityAlias(), "停留时长", "label", System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    /**
     * Subclasses return false to leave the soft keyboard alone when the activity is destroyed.
     */
    protected boolean shouldHideKeyboardOnDestroy() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If touch dispatch throws IllegalArgumentException or IllegalStateException, the
        // exception is swallowed and the event is reported as not consumed instead of crashing the
        // activity.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public PackageManager getPackageManager() {
        // Always answers with the application context's package manager rather than the activity's
        // own.
        return getApplicationContext().getPackageManager();
    }

    @Override
    protected void onDestroy() {
        if (shouldHideKeyboardOnDestroy()) {
            KeyboardHider.hideSoftInput(this);
        }

        // Pairs with registerQuitReceiver in onCreate; it must pass the same receiver instance for
        // the unregister to match.
        unregisterQuitReceiver();
        super.onDestroy();
    }


    private void registerQuitReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, intentFilter);
    }

    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, although the filter admits only this one action.
            if (TextUtils.equals("com.capturerecorder.receditor.screen.recorder.action.QUIT_APP", intent.getAction())) {
                finish();
            }
        }
    };

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

}
