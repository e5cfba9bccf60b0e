/*
 * Watches the system auto-rotate setting and tells the listener whether it is on, once when
 * register is called and again on each change. unregister stops the change reports; both use the
 * content resolver taken from the activity at construction.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.valravan.videorecording.screen.recorder.utils.SettingsPrefs;

/**
 * Content observer, used for getting value of auto rotation
 */
public class RotationObserver extends ContentObserver {
    private Context context;
    private ContentResolver resolver;
    private Listener listener;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public RotationObserver(Handler handler, Activity activity) {
        super(handler);
        this.context = activity;
        this.resolver = activity.getContentResolver();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (listener != null) {
            listener.onAutoRotateChanged(isAutoRotateEnabled(context));
        }
    }

    public void register() {
        // The false argument watches only this exact setting URI, not its descendants.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this);
        // Reports the current state at once, so the listener does not wait for the first change.
        if (listener != null) {
            listener.onAutoRotateChanged(isAutoRotateEnabled(context));
        }
    }

    public void unregister() {
        resolver.unregisterContentObserver(this);
    }

    private boolean isAutoRotateEnabled(Context context) {
        // A missing setting reads as 0 and counts as off; only the value 1 counts as on.
        return SettingsPrefs.getSystemInt(context, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public interface Listener {
        void onAutoRotateChanged(boolean enabled);
    }
}
