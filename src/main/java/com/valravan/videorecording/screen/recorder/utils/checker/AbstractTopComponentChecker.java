/*
 * Runs a self-rescheduling poll on the looper passed to the constructor. Each message of what 1
 * asks the subclass for the current top component, and when a non-null result differs from the
 * last one reported, posts it to every listener. Adding a listener registers a screen on/off
 * receiver and starts polling, and removing the last one stops both. The checking flag, the queued
 * poll message and the listener list are shared by the caller's thread, the receiver and the
 * handler thread.
 */
package com.valravan.videorecording.screen.recorder.utils.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the current top component on the handler's thread and notifies listeners when it changes.
 * Polling pauses while the screen is off.
 */
public abstract class AbstractTopComponentChecker extends Handler {

    public interface TopComponentListener {
        void onTopComponentChanged(String name);
    }

    /**
     * Called on the handler's thread once per poll; a null return is ignored and keeps the last
     * reported component.
     */
    protected abstract String getTopComponent(Context context);

    /**
     * Delay between polls in milliseconds, so with 2000 a change is seen about two seconds after
     * the previous poll at most.
     */
    private int checkIntervalMs = 2000;

    private Context context;
    private volatile boolean checking = false;
    /**
     * Last value sent to listeners, read and written only in checkTopComponent on the handler's
     * thread.
     */
    private String lastComponent = null;

    private final List<TopComponentListener> listeners = new ArrayList<>();

    public AbstractTopComponentChecker(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    private void startChecking() {
        if (checking) {
            return;
        }
        checking = true;
        // Clears any queued poll so that exactly one is pending, and it runs at once rather than
        // after the interval.
        removeMessages(1);
        sendEmptyMessage(1);
        onStart();
    }

    private void stopChecking() {
        if (!checking) {
            return;
        }
        checking = false;
        // Dropping the queued poll ends the loop; a poll already running does not reschedule
        // because handleMessage tests the flag afterwards.
        removeMessages(1);
        onStop();
    }

    public boolean isChecking() {
        return checking;
    }

    // Receiver

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean hasListener;
                synchronized (listeners) {
                    hasListener = listeners.size() > 0;
                    Logger.info("TopComponentChecker", "[screen on] listener.size: " + listeners.size());
                }
                // Screen-on restarts polling only while someone listens, so a checker with no
                // listeners stays idle.
                if (hasListener) {
                    startChecking();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.info("TopComponentChecker", "[screen off]");
                stopChecking();
            }
        }
    };

    private boolean receiverRegistered = false;

    private void registerScreenReceiver() {
        final IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, mFilter);
        receiverRegistered = true;
    }

    private void unregisterScreenReceiver() {
        // Android throws when unregistering a receiver that is not registered, so the error is
        // swallowed and the flag is reset either way.
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            // Nothing
        }
        receiverRegistered = false;
    }

    // Thread handle

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            checkTopComponent();
            // Removing queued polls before rescheduling keeps a single pending message even if
            // startChecking queued one while this poll ran.
            removeMessages(1);
            if (checking) {
                this.sendEmptyMessageDelayed(1, checkIntervalMs);
            }
        }
    }

    private void checkTopComponent() {
        String component = getTopComponent(context);
        Logger.info("TopComponentChecker", "checkTopComponent:" + component);

        // Last "a" then "a" again sends nothing, then "b" sends "b"; TextUtils.equals also treats
        // two nulls as equal.
        if (component != null && !TextUtils.equals(lastComponent, component)) {
            notifyComponentChanged(component);
        }
    }

    protected void onStart() {

    }

    protected void onStop() {

    }

    private void notifyComponentChanged(String component) {
        dispatchToListeners(component);
        this.lastComponent = component;
    }

    private void dispatchToListeners(final String component) {
        synchronized (listeners) {
            for (final TopComponentListener listener : listeners) {
                // Each listener gets its own Runnable through ThreadUtils.post rather than being
                // called on the polling thread.
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTopComponentChanged(component);
                    }
                });
            }
        }
    }

    public void addListener(TopComponentListener listener) {
        synchronized (listeners) {
            // Remove then add keeps one entry per listener and moves a repeated listener to the
            // end of the dispatch order.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
            listeners.add(listener);
        }
        if (!receiverRegistered) {
            registerScreenReceiver();
        }
        if (!isChecking()) {
            startChecking();
        }
    }

    public void removeListener(TopComponentListener listener) {
        boolean stopChecking;
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.size() <= 0) {
                Logger.info("TopComponentChecker", "[unregisterCheckListener] stop checking running app");
                stopChecking = true;
            } else {
                stopChecking = false;
            }
        }
        if (stopChecking) {
            stopChecking();
            unregisterScreenReceiver();
        }
    }
}
