/*
 * Reads the SIM operator and the active connection kind from the telephony and connectivity system
 * services. When a service is absent, the methods return null or "none" instead of throwing.
 */
package com.daldato.DXStatService.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkInfoUtils {

    /**
     * The MCC and MNC of the SIM's operator, or null without telephony.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony has no such service, and the null check turns that into a
        // null result.
        return tm == null ? null : tm.getNetworkOperator();
    }

    /**
     * The SIM operator's name, or null without telephony.
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * The active network's kind, "wifi" or "mobile", or "none".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but isn't connected also counts as "none", and every connected
        // type other than Wi-Fi, ethernet included, is reported as "mobile".
        return info == null || !info.isConnected() ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
