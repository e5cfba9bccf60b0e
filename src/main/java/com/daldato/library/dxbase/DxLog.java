/*
 * Writes debug lines to logcat under the "dxbase" tag.
 */
package com.daldato.library.dxbase;

import android.util.Log;

public class DxLog {

    public static void d(String message) {
        Log.d("dxbase", message);
    }
}
