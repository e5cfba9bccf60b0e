/*
 * Every check goes through getActiveNetwork, which gives null when the service is missing or the
 * permission is denied. Each method then reports no network instead of throwing.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network. Kinds: -1 none, 1 Wi-Fi, 2 Ethernet, 3 Bluetooth, 4 mobile data,
 * 5 any other (VPN and the like).
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the network counts as unknown.
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Same result as isNetworkAvailable with connectedOnly true.
        return info != null && info.isConnected();
    }

    /**
     * @param connectedOnly true: the network must be connected; false: one that is still
     *                      connecting counts too
     */
    public static boolean isNetworkAvailable(Context context, boolean connectedOnly) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return false;
        }
        return connectedOnly ? info.isConnected() : info.isConnectedOrConnecting();
    }

    public static boolean isWifi(Context context) {
        return getNetworkKind(context) == 1;
    }

    /** The kind of the connected network, -1 when none is connected. */
    public static int getNetworkKind(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is only connecting counts as none here, so isWifi stays false while Wi-Fi
        // is still connecting.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Example: a connected mobile network gives 4, and a connected type not listed below gives
        // 5.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 2;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return 3;
            case ConnectivityManager.TYPE_MOBILE:
                return 4;
            default:
                return 5;
        }
    }

    public static int getNetworkType(Context context) {
        // Same value as getNetworkKind.
        return getNetworkKind(context);
    }
}
