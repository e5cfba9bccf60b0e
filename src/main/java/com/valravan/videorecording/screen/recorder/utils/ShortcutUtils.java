/*
 * Checks that the launcher can pin, builds a launch intent for the named activity and a shortcut
 * around it, and asks to pin it. The named receiver gets a broadcast as the pinned callback.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

/**
 * Puts a shortcut to one of the app's screens on the home screen.
 */
public class ShortcutUtils {

    /**
     * Asks the launcher to pin a shortcut that opens the activity with the extras; the launcher
     * tells the receiver once it is pinned. The title is the shortcut's id too, so one screen
     * is pinned once.
     *
     * @return false when the launcher can't pin shortcuts
     */
    public static boolean addShortcut(Context context, String title, int iconRes,
            String activityClassName, String receiverClassName, Bundle extras) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Logger.info("ShortcutUtils", "launcher can't pin " + title);
            return false;
        }
        // A shortcut intent must have an action, so ACTION_MAIN is set; NEW_TASK lets the launcher
        // start it outside any task of this app.
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setComponent(new ComponentName(context, activityClassName));
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            launch.putExtras(extras);
        }
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, title)
                .setShortLabel(title)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(launch)
                .build();
        Intent pinned = new Intent().setComponent(new ComponentName(context, receiverClassName));
        // Every call uses request code 0 and an intent with no extras, so the same receiver always
        // gets the same PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE keeps
        // the launcher from changing it.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, pinned,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // True means the request was sent; whether the user pinned the shortcut is only known
        // through the receiver.
        return ShortcutManagerCompat.requestPinShortcut(context, info, callback.getIntentSender());
    }
}
