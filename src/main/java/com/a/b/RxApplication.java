/*
 * Application subclass whose onCreate initializes the RxApp singleton with the application
 * context.
 */
package com.a.b;

import android.support.multidex.MultiDexApplication;

public class RxApplication extends MultiDexApplication {
    /**
     * @see Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        RxApp.initialize(this);
    }
}
