/*
 * Broadcasts a toolbox click inside the app process through LocalBroadcastManager, carrying a
 * package tag, a fixed "tsplash" tag and the target URL.
 */
package com.daldato.notify.ui.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.daldato.library.notify.AppContext;

public final class ClickIntentSender {
    public static void sendClick(String notifyId, String pkg, String url) {
        // With an empty pkg the tag becomes "splash." plus the id, e.g. notifyId "42" gives
        // "splash.42".
        String tag = TextUtils.isEmpty(pkg) ? "splash" + "." + notifyId : pkg;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppContext.getContext());
        Intent intent = new Intent("com.daldato.action.ACTION_TOOLBOX_HANDLE_CLICK");
        intent.putExtra("pkg", tag);
        intent.putExtra("tag", "tsplash");
        intent.putExtra("url", url);

        manager.sendBroadcast(intent);
    }
}
