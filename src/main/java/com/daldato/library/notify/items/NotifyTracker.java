/*
 * Records shown notify ids as true in the private "notify_tracker" preferences, and isShown reads
 * false for an id never marked. apply writes to disk later, but the in-memory value that isShown
 * reads changes at once.
 */
package com.daldato.library.notify.items;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldato.library.notify.AppContext;

/**
 * Remembers which notify items were shown, so each is offered once.
 */
public class NotifyTracker {

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("notify_tracker", Context.MODE_PRIVATE);
    }

    public static void markShown(String notifyId) {
        prefs().edit().putBoolean(notifyId, true).apply();
    }

    public static boolean isShown(String notifyId) {
        return prefs().getBoolean(notifyId, false);
    }
}
