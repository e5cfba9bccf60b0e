/*
 * Keeps one ongoing notification under the fixed id 201, whose content comes from a swappable
 * provider: a recording-style controller for type 0 and a live-style controller for type 1. A
 * NotificationSwitcher listening to live state flips the type, rebuilds the provider and reposts.
 * The provider's own callback, a locale change in onConfigurationChanged, or a local language
 * broadcast also call refreshNotification. start must run before getNotificationPair returns
 * anything. stop cancels the notification, detaches the receiver, switcher and provider, and
 * clears the singleton so the next getInstance builds a fresh one.
 */
package com.valravan.videorecording.screen.recorder.main.foreground;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.livenotification.LiveNotificationController;
import com.valravan.videorecording.screen.recorder.main.notification.RecordNotificationController;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.Locale;

public class GlobalNotificationManager {

    /**
     * Always the application context, since the private constructor is only reached through
     * getInstance, which passes context.getApplicationContext().
     */
    protected Context appContext;

    // 通知样式，默认 0 = 录屏样式，1 = 直播样式
    private int notificationType = 0;

    /**
     * Current content source; initProvider replaces it whenever the style changes, and it is never
     * null after construction.
     */
    private BaseNotificationProvider provider;

    /**
     * Last notification built by refreshNotification; null if the provider returned null.
     */
    private Notification notification;

    private static GlobalNotificationManager instance;

    /**
     * Locale the text was last built for; onConfigurationChanged compares against it to skip
     * refreshes when only other configuration fields change.
     */
    private static Locale currentLocale;

    private boolean started;

    private NotificationSwitcher switcher;

    private BaseNotificationProvider.NotificationCallback providerCallback = new BaseNotificationProvider.NotificationCallback() {
        @Override
        public void onChanged() {
            refreshNotification();
        }
    };

    private GlobalNotificationManager(Context context) {
        appContext = context;
        initProvider();
        initSwitcher();
        currentLocale = appContext.getResources().getConfiguration().locale;
        registerLanguageReceiver();
    }

    public static GlobalNotificationManager getInstance(Context context) {
        // Checked again inside the lock so two threads racing here create only one manager.
        if (instance == null) {
            synchronized (GlobalNotificationManager.class) {
                if (instance == null) {
                    instance = new GlobalNotificationManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void initSwitcher() {
        switcher = new NotificationSwitcher();
        switcher.setListener(new NotificationSwitcher.SwitchListener() {
            @Override
            public void onRecordStyleSelected() {
                // Only the live provider is stopped when leaving live mode; initProvider then
                // replaces the provider with a new instance.
                if (provider != null && notificationType == 1) {
                    provider.onStop();
                }
                notificationType = 0;
                initProvider();
                refreshNotification();
            }

            @Override
            public void onLiveStyleSelected() {
                notificationType = 1;
                initProvider();
                refreshNotification();
            }
        });
    }

    private void initProvider() {
        if (notificationType == 1) {
            provider = new LiveNotificationController(appContext);
        } else {
            provider = new RecordNotificationController(appContext);
        }
        provider.setCallback(providerCallback);
    }

    public void start() {
        if (!started) {
            started = true;
            refreshNotification();
        }
    }

    public void refreshNotification() {
        Logger.info("GlobalNotificationManager", "refreshNotification type:" + notificationType);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Rebuilt on every call so the provider's current state and language appear; if the
            // provider returns null nothing is posted and any earlier post stays.
            notification = provider.createNotification();

            if (manager != null && notification != null) {
                // Notification channels exist only on Android 8.0 (API 26) and later; creating a
                // channel that already exists is allowed by the platform, so this runs on every
                // refresh.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(provider.createChannel());
                }
                manager.notify(201, notification);
            }
        } catch (Exception e) {
            // Any failure from the provider or the system is reported and swallowed, leaving the
            // last posted notification in place.
            ReportUtils.logError("创建录制通知时异常", e);
        }
    }

    public void stop() {
        cancelNotification();
        started = false;
        unregisterLanguageReceiver();
        provider.onStop();
        switcher.unregister();
        // Clearing the singleton makes isRunning return false and forces a new manager, with a new
        // provider and receivers, on the next getInstance.
        instance = null;
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(201);
        }
    }

    /**
     * Sends the action to whichever provider is current, so the same action can be handled
     * differently in the record and live styles.
     */
    public void sendToProvider(Context context, String action, Bundle extra) {
        provider.handleAction(context, action, extra);
    }

    /**
     * 监听语言切换事件。语言切换时通知修改通知文案
     */
    private BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instance == null) {
                return;
            }
            if ("com.capturerecorder.receditor.screen.recorder.LANGUAGE_CHANGED".equals(intent.getAction())) {
                instance.refreshNotification();
            }
        }
    };

    private void registerLanguageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.capturerecorder.receditor.screen.recorder.LANGUAGE_CHANGED");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(languageReceiver, intentFilter);
    }

    private void unregisterLanguageReceiver() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(languageReceiver);
    }

    /**
     * 返回当前通知 id 和 通知实例
     *
     * @return null 意味这当前没有通知，或者通知管理者已经停止工作了
     */
    public Pair<Integer, Notification> getNotificationPair() {
        // Example: before start, or after stop, this returns null even if a notification was built
        // earlier.
        if (!started) {
            return null;
        }
        if (notification == null) {
            return null;
        }
        return new Pair<>(201, notification);
    }

    /**
     * 语言变化时刷新通知
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (instance == null) {
            return;
        }
        Locale locale = null;
        // API 24 added a locale list, whose first entry is the primary locale; an empty list
        // leaves locale null and skips the refresh.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (newConfig.getLocales().size() > 0) {
                locale = newConfig.getLocales().get(0);
            }
        } else {
            locale = newConfig.locale;
        }
        if (locale != null && !locale.equals(currentLocale)) {
            currentLocale = locale;
            instance.refreshNotification();
        }
    }

    public static boolean isRunning() {
        return instance != null && instance.started;
    }
}
