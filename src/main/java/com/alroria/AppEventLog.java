/*
 * Holds a single lazily created instance that keeps the Context passed when it is first created.
 */
package com.alroria;

import android.content.Context;

public class AppEventLog {
    private static AppEventLog inst;
    private Context context;

    private AppEventLog(Context context) {
        this.context = context;
    }

    public static AppEventLog get(Context context) {
        synchronized (AppEventLog.class) {
            // Later calls ignore their context argument and return the instance built by the first
            // call.
            if (inst == null) {
                inst = new AppEventLog(context);
            }

            return inst;
        }
    }

    public void log(String msg) {

    }


}
