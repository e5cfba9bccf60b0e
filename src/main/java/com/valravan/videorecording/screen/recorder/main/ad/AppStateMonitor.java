/*
 * Watches connectivity and the activity lifecycle for the whole process and forwards them to
 * registered AdMediators and NetworkStateListeners. The receiver, callbacks and shared state live
 * in static fields and are set up by the first instance, so every instance shares them. Lifecycle
 * events reach a mediator only when the activity's class name equals its placement's activity
 * name. addMediator pushes the current network state straight away, so a new mediator need not
 * wait for the next broadcast.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;

public class AppStateMonitor {

    /**
     * First set when the receiver is registered, which happens before AdMediatorManager calls
     * addMediator.
     */
    private static boolean networkConnected;

    private final Context appContext;
    private Class lastActivityClass;
    private Class mainActivityClass;
    private static boolean inForeground;
    /**
     * The last created or resumed activity, cleared on pause. Null means nothing has resumed since
     * the last pause, which drives both exit detection and the background check.
     */
    private static Activity foregroundActivity;

    private static BroadcastReceiver connectivityReceiver;
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private static ArrayList<AdMediator> mediators = new ArrayList<>();
    private static ArrayList<NetworkStateListener> networkListeners = new ArrayList<>();

    public AppStateMonitor(Context context) {
        appContext = context;
        // Network state is read first, so networkConnected is already valid for the mediator added
        // right after construction.
        registerConnectivityReceiver();
        registerLifecycleCallbacks();
    }

    private void registerConnectivityReceiver() {
        // Registered once per process. Later instances reuse it together with the first instance's
        // appContext.
        if (connectivityReceiver == null) {
            updateNetworkState(appContext);
            connectivityReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    updateNetworkState(context);
                }
            };
            appContext.registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void registerLifecycleCallbacks() {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                // A value of 0 means no paused activity is waiting to be judged. hashCode tells
                // instances of the same class apart.
                int pausedActivityHash;
                Class<?> pausedActivityClass;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Logger.info("AdTrigger", "onActivityCreated:" + activity.getLocalClassName() + " " + activity.hashCode());
                    foregroundActivity = activity;
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Logger.info("AdTrigger", "onActivityResumed:" + activity.getLocalClassName() + " " + activity.hashCode());

                    // Back navigation from B to A: B pauses and foregroundActivity becomes null,
                    // then A resumes without being created. B's hash differs from A's, so B's
                    // mediators get onActivityExit. A newly created activity sets
                    // foregroundActivity first, so this branch is skipped and the exit waits for
                    // the destroy.
                    if (pausedActivityHash != 0 && pausedActivityClass != mainActivityClass && foregroundActivity == null) {
                        if (pausedActivityHash != activity.hashCode()) {
                            for (AdMediator mediator : mediators) {
                                if (pausedActivityClass.getName().equals(mediator.getPlacement().getActivityName())) {
                                    mediator.getTriggerListener().onActivityExit();
                                }
                            }
                            // Reported here, so the destroy of the paused activity does not report it again
                            pausedActivityHash = 0;
                        }
                    }
                    // An activity that was just created is still the foreground one here
                    boolean isNew = foregroundActivity == activity;
                    foregroundActivity = activity;
                    // Going from background to foreground happens on the first resume after
                    // onActivityStopped cleared the flag.
                    if (!inForeground) {
                        Logger.info("AdTrigger", "应用进入前台");
                        setInForeground(true);
                        updateAppState(appContext);
                    }
                    for (AdMediator mediator : mediators) {
                        if (activity.getClass().getName().equals(mediator.getPlacement().getActivityName())) {
                            if (isNew) {
                                mediator.getTriggerListener().onNewActivityResumed(activity);
                            } else {
                                mediator.getTriggerListener().onActivityResumed(activity);
                            }
                        }
                    }

                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Logger.info("AdTrigger", "onActivityPaused:" + activity.getLocalClassName() + " " + activity.hashCode());
                    // The paused activity is recorded so the next resume or destroy can decide
                    // whether it was left.
                    pausedActivityClass = activity.getClass();
                    pausedActivityHash = activity.hashCode();
                    lastActivityClass = activity.getClass();
                    foregroundActivity = null;
                    for (AdMediator mediator : mediators) {
                        if (activity.getClass().getName().equals(mediator.getPlacement().getActivityName())) {
                            mediator.getTriggerListener().onActivityPaused();
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Logger.info("AdTrigger", "onActivityStopped:" + activity.getLocalClassName() + " " + activity.hashCode());
                    // When A opens B, B resumes before A stops, so foregroundActivity is B and
                    // nothing changes. Pressing Home pauses and stops A with no resume between, so
                    // the app is marked background.
                    if (foregroundActivity == null) {
                        Logger.info("AdTrigger", "应用进入后台");
                        setInForeground(false);
                        updateAppState(appContext);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Logger.info("AdTrigger", "onActivityDestroyed:" + activity.getLocalClassName() + " " + activity.hashCode());
                    // lastActivityClass holds the class of the last paused activity, and a destroy
                    // caused by a configuration change is not an exit; the exit trigger then only
                    // reaches mediators whose placement matches this activity.
                    if (!activity.isChangingConfigurations() && (activity.getClass() != lastActivityClass
                            || pausedActivityHash == activity.hashCode() && (foregroundActivity == null || foregroundActivity.hashCode() != pausedActivityHash))) {
                        // When A opens a new B, A's later destroy finds pausedActivityHash still
                        // equal to A's hash and foregroundActivity set to B, so A's mediators get
                        // the exit here.
                        for (AdMediator mediator : mediators) {
                            if (activity.getClass().getName().equals(mediator.getPlacement().getActivityName())) {
                                mediator.getTriggerListener().onActivityExit();
                            }
                        }
                    }
                }
            };
            // Callbacks are registered only when the application context is a
            // DuRecorderApplication. The field is set either way, so no later instance repeats the
            // attempt.
            if (DuRecorderApplication.getAppContext() instanceof DuRecorderApplication) {
                Logger.info("AdTrigger", "registerActivityLifecycleCallbacks");
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    /**
     * Returns the value just stored.
     */
    static boolean setInForeground(boolean foreground) {
        inForeground = foreground;
        return inForeground;
    }

    static void updateAppState(Context appContext) {
        notifyForegroundState(appContext);
    }

    private static void updateNetworkState(Context context) {
        try {
            // NetworkUtils type codes 1, 2, 3 and 5 count as connected; any other value counts as
            // disconnected.
            switch (NetworkUtils.getNetworkType(context)) {
                case 1:
                case 2:
                case 3:
                case 5:
                    networkConnected = true;
                    break;
                default:
                    networkConnected = false;
                    break;
            }
            if (foregroundActivity != null) {
                foregroundActivity.getClass();
            }
            // Mediators are told before network listeners. An exception from any of them ends the
            // remaining notifications and is only printed.
            for (AdMediator mediator : mediators) {
                mediator.getTriggerListener().onNetworkStateChanged(networkConnected, true);
            }
            for (NetworkStateListener listener : networkListeners) {
                listener.onNetworkChanged(networkConnected, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addMediator(AdMediator mediator) {
        mediators.add(mediator);
        // Syncs the mediator's static networkAvailable flag with the last known state.
        mediator.getTriggerListener().onNetworkStateChanged(networkConnected, true);
    }

    private static void notifyForegroundState(Context appContext) {
        try {
            Logger.info("AdTrigger", "updateAppState: mIsInForeground=" + inForeground);
            // Foreground changes go only to NetworkStateListeners, not to mediators.
            for (NetworkStateListener networkListener : networkListeners) {
                networkListener.onForegroundChanged(inForeground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface AppStateListener {
        void onActivityExit();

        void onNetworkStateChanged(boolean networkConnected, boolean physicalChange);

        void onActivityResumed(Activity activity);

        void onNewActivityResumed(Activity activity);

        void onActivityPaused();
    }

    public interface NetworkStateListener {
        void onNetworkChanged(boolean networkConnected, boolean physicalChange);

        void onForegroundChanged(boolean inForeground);
    }
}
