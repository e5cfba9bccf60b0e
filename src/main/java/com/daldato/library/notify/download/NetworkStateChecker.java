/*
 * Answers the network and limit questions a download task asks. Roaming is reported only for an
 * active mobile network that is itself roaming. Both the size limit and the duration limit are
 * left unbounded.
 */
package com.daldato.library.notify.download;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkStateChecker implements NetworkChecker {

    private Context context;
    private NotificationManager notificationManager;

    public NetworkStateChecker(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean isRoaming() {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            // With no connectivity service, the device is treated as not roaming.
            return false;
        }
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        boolean isMobile = (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE);
        // isMobile is false whenever info is null, so the short circuit keeps info.isRoaming()
        // from running on null.
        return isMobile && info.isRoaming();
    }

    @Override
    public Long getMaxFileSize() {
        // Long.MAX_VALUE acts as no limit.
        return Long.MAX_VALUE;
    }

    @Override
    public Long getMaxDuration() {
        return Long.MAX_VALUE;
    }
}
