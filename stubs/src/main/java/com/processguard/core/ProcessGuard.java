package com.processguard.core;

import android.content.Context;

/**
 * Stand-in for the process-guard SDK, which keeps the app alive from a separate guard process.
 * No guard process is started here, so this process is never the guard one.
 */
public class ProcessGuard {
    public static boolean isGuardProcess(Context context) {
        return false;
    }

    public static void install(Context context) {
    }
}
