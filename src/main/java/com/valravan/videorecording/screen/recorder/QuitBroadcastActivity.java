/*
 * Lets activities close one another through local broadcasts, matched by a quit key. Each subclass
 * instance registers one receiver in onCreate and removes it in onDestroy, so it reacts only
 * between those two callbacks. The receiver compares the key extra with the subclass's
 * getQuitAffinity value. The exclude action finishes every listener whose key differs, the include
 * action finishes those whose key matches, and the quit-all action finishes all of them. The
 * static helpers build and send the include and quit-all intents.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;

public abstract class QuitBroadcastActivity extends BaseActivity {
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra may be absent, giving null. TextUtils.equals treats two nulls as equal, so
            // a subclass that returns null matches a broadcast sent without a key.
            String affinity = intent.getStringExtra("key_affinity");
            String action = intent.getAction();
            if ("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_EXCLUDE_ACTIVITY".equals(action)) {
                if (!TextUtils.equals(affinity, getQuitAffinity())) {
                    finish();
                }
            } else if ("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_INCLUDE_ACTIVITY".equals(action)) {
                if (TextUtils.equals(affinity, getQuitAffinity())) {
                    finish();
                }
            } else if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_ALL_INCLUDE_ACTIVITY")) {
                finish();
            }
        }
    };

    /**
     * Key that the receiver compares against the broadcast extra to decide whether this activity
     * finishes.
     */
    protected abstract String getQuitAffinity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_EXCLUDE_ACTIVITY");
        intentFilter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_INCLUDE_ACTIVITY");
        intentFilter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_ALL_INCLUDE_ACTIVITY");
        // Registering with LocalBroadcastManager means only broadcasts sent through the same
        // in-process manager arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the manager keeps a reference to the
        // receiver and its destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Uses the application context so it can be called without an activity. Every registered
     * activity whose getQuitAffinity equals the argument finishes.
     */
    public static void sendQuitIncludeBroadcast(String currentActivityName) {
        Context context = DuRecorderApplication.getAppContext();
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_INCLUDE_ACTIVITY");
        intent.putExtra("key_affinity", currentActivityName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendQuitAllBroadcast(Context context) {
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.QUIT_ALL_INCLUDE_ACTIVITY");
        // Going through the application context reaches the same manager instance no matter which
        // context the caller passes.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
