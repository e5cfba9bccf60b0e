/*
 * Writes a debug line to logcat under the "crypto" tag.
 */
package com.daldato.library.crypto.util;

import android.util.Log;

/**
 * Debug log of the crypto library; callers check CryptoConfig.logEnabled first.
 */
public class Logger {

    public static void log(String message) {
        Log.d("crypto", message);
    }
}
