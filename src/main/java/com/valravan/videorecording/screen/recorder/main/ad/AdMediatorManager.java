/*
 * Hands out one AdMediator per placement and creates it on first request with the application
 * context. The first call also creates the single AppStateMonitor, which then receives every new
 * mediator so lifecycle and network events reach it. All of this runs under one lock, so
 * concurrent first calls for a placement share one mediator.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.HashMap;

public class AdMediatorManager {

    private static final Object lock = new Object();
    private static HashMap<Placement, AdMediator> mediators = new HashMap<>();
    private static AppStateMonitor appStateMonitor;

    public static AdMediator getMediator(Context context, Placement placement) {
        synchronized (lock) {
            if (appStateMonitor == null) {
                // The monitor is created only once, from whichever context arrives first.
                appStateMonitor = new AppStateMonitor(context.getApplicationContext());
            }
            if (mediators.containsKey(placement)) {
                return mediators.get(placement);
            }
            Logger.info("AdMediator", "getAdMediator Create Mediator for Placement: " + placement.getName());
            Context appContext = context.getApplicationContext();
            AdMediator mediator = new AdMediator(appContext, placement);
            mediators.put(placement, mediator);
            // Registration makes the monitor push the current network state into the new mediator
            // at once.
            appStateMonitor.addMediator(mediator);
            return mediator;
        }
    }
}
