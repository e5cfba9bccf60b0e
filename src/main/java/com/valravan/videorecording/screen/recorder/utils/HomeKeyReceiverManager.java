/*
 * Detects home-key presses through one shared broadcast receiver for ACTION_CLOSE_SYSTEM_DIALOGS,
 * registered on the application context when the first listener is added. Listeners sit in an
 * insertion-ordered static map under keys the callers choose; stop removes a key, and each home
 * press asks every listener whether it should be removed. Whenever the map becomes empty by either
 * route the receiver is unregistered, and the next start registers it again.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeKeyReceiverManager {

    private static Map<String, HomeKeyListener> listeners = new LinkedHashMap<>();

    private static BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        String SYSTEM_DIALOG_REASON_KEY = "reason";
        String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a close-dialogs broadcast whose reason extra equals homekey counts as a home
            // press; other reasons are ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (TextUtils.equals(reason, SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    notifyHomeKeyPressed(context);
                }
            }
        }
    };

    /**
     * 开始监听Home键
     */
    public static void start(Context context, String key, HomeKeyListener listener) {
        //这里只注册一个监听，避免事件被触发多次
        if (listeners.size() == 0) {
            registerReceiver(context.getApplicationContext());
        }
        // Adding a key that is already present replaces its listener and does not register the
        // receiver again.
        listeners.put(key, listener);
    }

    private static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, filter);
    }

    /**
     * 停止时要取消掉对应key的监听
     */
    public static void stop(Context context, String key) {
        // Unregistering is tried whenever the map ends up empty, even if the key was never added;
        // unregisterReceiver swallows the exception that follows.
        listeners.remove(key);
        if (listeners.size() == 0) {
            unregisterReceiver(context);
        }
    }

    private static void unregisterReceiver(Context context) {
        try {
            context.getApplicationContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * A home press only polls shouldRemove; listeners get no other call. Keys are gathered first
     * and removed after the loop, because removing during iteration over keySet would throw
     * ConcurrentModificationException.
     */
    private static void notifyHomeKeyPressed(Context context) {
        List<String> shouldRemove = new ArrayList<>();
        for (String key : listeners.keySet()) {
            if (listeners.get(key).shouldRemove()) {
                shouldRemove.add(key);
            }
        }

        for (String key : shouldRemove) {
            listeners.remove(key);
        }

        if (listeners.size() == 0) {
            unregisterReceiver(context);
        }
    }

    public interface HomeKeyListener {
        boolean shouldRemove();
    }
}
