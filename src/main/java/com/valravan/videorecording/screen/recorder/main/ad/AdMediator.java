/*
 * Runs a fallback chain of ad providers for one placement. The constructor builds the chain from
 * the registry's AdTypeSequence, with one provider per ad type, and makes the first one current.
 * init supplies the container, layout and listener, and must come before showAd. showAd drives the
 * current provider to load or show. The provider reports back through ProviderListener: on fill it
 * hands the ad view to the MediatorListener; on failure it releases that provider and moves to the
 * next. AppStateMonitor feeds network and activity-exit events in through the trigger listener.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.ad.provider.AdProvider;
import com.valravan.videorecording.screen.recorder.main.ad.provider.AdProviderFactory;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdMediator {

    private static final String TAG = "AdMediator";

    /**
     * Static, so one flag serves every mediator and any mediator's trigger listener overwrites it.
     * While it is false, showAd skips native providers.
     */
    private static boolean networkAvailable = true;

    /**
     * A single callback object is attached to whichever provider becomes current. Its log lines
     * read currentProvider rather than the reporting provider.
     */
    private ProviderListener providerListener = new ProviderListener();

    private final Context context;
    private final Placement placement;
    private AdTypeSequence sequence;
    private MediatorListener listener;
    private WeakReference<ViewGroup> container;
    /**
     * Set from provider callbacks. showAd reads Requesting to drop an explicit show while a
     * request is running.
     */
    private MediatorState state = MediatorState.Idle;
    private ArrayList<AdProvider> providers = new ArrayList<>();
    /**
     * An index of -1 together with a null currentProvider means the chain is empty or used up, and
     * showAd then answers onNoAd.
     */
    private int currentIndex = -1;
    private AdProvider currentProvider = null;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Provider whose view was last handed to the listener. It is kept so it can be released once a
     * different provider fills.
     */
    private AdProvider shownProvider = null;
    /**
     * Weak references keep this mediator, which AdMediatorManager holds in a static map, from
     * pinning an activity or container.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    protected AdMediator(Context context, Placement placement) {
        this.context = context;
        this.placement = placement;
        loadProviders();
    }

    /**
     * A non-null listener implies init ran, so showAd can rely on container being set once it
     * passes its listener check.
     */
    public final void init(ViewGroup container, ViewGroup.LayoutParams layoutParams, MediatorListener listener) {
        Logger.info(TAG, "init - " + placement.getName());
        this.listener = listener;
        this.container = new WeakReference<>(container);
        this.layoutParams = layoutParams;
    }

    private void loadProviders() {
        // The current providers are copied so findExistingProvider can reuse them. On the
        // constructor's call the list is still empty.
        ArrayList<AdProvider> arrayList = new ArrayList<>(providers.size());
        for (AdProvider provider : providers) {
            arrayList.add(provider);
        }
        providers.clear();
        sequence = ProviderRegistry.getInstance().getSequence(placement);
        if (sequence == null) {
            return;
        }
        AdType adType;
        // With the sequence DAP, INNER_RECORDER_RESULT, the loop visits DAP, then
        // INNER_RECORDER_RESULT, then NULL. advance still returns true after the last item, moving
        // the index past the end, and getCurrentType then yields NULL. A null from the factory is
        // dropped by addProvider.
        do {
            adType = sequence.getCurrentType();
            Logger.info(TAG, "type = " + adType);
            AdProvider provider = findExistingProvider(arrayList, context, placement, adType);
            if (provider == null) {
                provider = AdProviderFactory.create(context, placement, adType);
            }
            addProvider(provider);
        } while (sequence.advance());
        activateFirstProvider();
    }

    private void activateFirstProvider() {
        if (providers.size() > 0) {
            currentIndex = 0;
            currentProvider = providers.get(0);
            // Only the current provider gets the callback. Later ones get it when
            // moveToNextProvider reaches them.
            currentProvider.setCallback(providerListener);
        }
    }

    public AppStateMonitor.AppStateListener getTriggerListener() {
        return triggerListener;
    }

    public final void showAd(boolean explicitShow) {
        Logger.info(TAG, "showAd - " + placement.getName());
        if (listener == null) {
            return;
        }
        // An explicit show while the current provider is requesting is ignored; the pending
        // onFilled or onFailed carries the flow on.
        if (explicitShow && currentProvider != null && state == MediatorState.Requesting) {
            return;
        }
        if (currentProvider == null) {
            if (listener != null) {
                listener.onNoAd();
            }
            return;
        }
        // While offline, native providers are skipped. The recursive call with explicitShow false
        // repeats this until a non-native provider is found or the chain ends with onNoAd.
        if (!networkAvailable && currentProvider.isNativeAd()) {
            moveToNextProvider();
            showAd(false);
            return;
        }
        // If the container has been collected the provider is not attached, but it is still loaded
        // or shown below.
        if (container.get() != null) {
            currentProvider.showIn(container.get(), layoutParams);
        }
        // An implicit show with no ad view yet starts a load, and the view later arrives through
        // onFilled. An explicit show goes straight to show.
        if (!explicitShow && currentProvider.getAdView() == null) {
            currentProvider.load();
            return;
        }
        currentProvider.show();
    }

    private AppStateMonitor.AppStateListener triggerListener = new AppStateMonitor.AppStateListener() {
        @Override
        public void onActivityExit() {
            Logger.info(TAG, "AdTriggerListener.onActivityExit");
            // Leaving the placement's activity rewinds the chain to its head. state and
            // shownProvider are left as they are.
            activateFirstProvider();
        }

        @Override
        public void onNetworkStateChanged(boolean networkConnected, boolean physicalChange) {
            Logger.info(TAG, "AdTriggerListener.onNetworkStateChanged:" + networkConnected);
            networkAvailable = networkConnected;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.info(TAG, "AdTriggerListener.onActivityResumed");
        }

        @Override
        public void onNewActivityResumed(Activity activity) {
            Logger.info(TAG, "AdTriggerListener.onNewActivityResumed");
        }

        @Override
        public void onActivityPaused() {
            Logger.info(TAG, "AdTriggerListener.onActivityPaused");
        }
    };

    public Placement getPlacement() {
        return placement;
    }

    private void addProvider(AdProvider provider) {
        if (provider == null) {
            return;
        }
        // Duplicates are dropped by ad type. For a sequence DAP, DAP only the first provider is
        // kept.
        for (AdProvider existingProvider : providers) {
            if (provider.getAdType() == existingProvider.getAdType()) {
                return;
            }
        }
        // A provider gets the activity known when it is added; setActivity later pushes a new one
        // to all providers.
        provider.setActivity(activity.get());
        providers.add(provider);
    }

    public void preFetch() {
        Logger.info(TAG, "preFetch - " + placement.getName());
        if (providers.isEmpty()) {
            return;
        }
        AdProvider provider = providers.get(0);
        // Only the head of the chain is prefetched, and only when it asks for it.
        if (provider.needsPrefetch()) {
            provider.prefetch();
        }
    }

    private AdProvider findExistingProvider(List<AdProvider> savedProviders, Context context, Placement placement, AdType adType) {
        for (AdProvider provider : savedProviders) {
            // A saved provider is reused only if it allows reuse and matches the same context,
            // placement and type.
            if (provider.isReusable() && provider.matches(context, placement, adType)) {
                Logger.info(TAG, "use existing provider - " + adType + " - " + placement);
                return provider;
            }
        }
        return null;
    }

    private void moveToNextProvider() {
        Logger.info(TAG, "moveToNextProvider");
        int max = providers.size() - 1;
        // With two providers, max is 1. From index 0 the index moves to 1. From index 1 the test
        // fails, so the chain is marked exhausted with -1 and null.
        if (max >= 0 && currentIndex < max) {
            currentIndex++;
            currentProvider = providers.get(currentIndex);
            currentProvider.setCallback(providerListener);
        } else {
            currentIndex = -1;
            currentProvider = null;
        }
    }

    public void setActivity(Activity newActivity) {
        activity = new WeakReference<>(newActivity);
        for (AdProvider provider : providers) {
            provider.setActivity(newActivity);
        }
    }

    private void releaseProvider(AdProvider provider) {
        if (provider != null) {
            // The callback is cleared before release, so anything the provider reports afterwards
            // no longer reaches this mediator. Passing null to showIn detaches it from its
            // container.
            provider.setCallback(null);
            provider.release();
            provider.showIn(null, null);
        }
    }

    public interface MediatorListener {
        void onNoAd();

        void onAdReady(AdDisplay display);

        void onAdFailed();
    }

    private class ProviderListener implements AdProvider.ProviderCallback {

        public void onRequesting() {
            Logger.info(TAG, "onRequested - " + placement.getName() + " " + (currentProvider != null ? currentProvider.getAdType() : ""));
            state = MediatorState.Requesting;
        }

        public void onFailed(String reason) {
            // Each failing provider triggers onAdFailed, then the chain advances. For example, DAP
            // fails, then INNER_RECORDER_RESULT is loaded. If that fails too, onAdFailed is
            // followed by onNoAd.
            Logger.error(TAG, "onError - " + placement.getName() + " " + (currentProvider != null ? currentProvider.getAdType() : "") + " " + (reason == null ? "" : reason));
            state = MediatorState.Failed;
            // With the chain already exhausted there is nothing to release or advance.
            if (currentProvider == null) {
                return;
            }
            if (listener != null) {
                listener.onAdFailed();
            }
            releaseProvider(currentProvider);
            moveToNextProvider();
            if (currentProvider == null) {
                if (listener != null) {
                    listener.onNoAd();
                    return;
                }
                return;
            }
            showAd(false);
        }

        public void onFilled() {
            Logger.info(TAG, "onFilled - " + placement.getName() + " " + (currentProvider != null ? currentProvider.getAdType() : ""));
            state = MediatorState.Filled;
            if (currentProvider == null || listener == null) {
                return;
            }
            // A different provider filling releases the previously shown one; the same provider
            // filling again keeps it.
            if (shownProvider != null && shownProvider != currentProvider) {
                releaseProvider(shownProvider);
            }
            shownProvider = currentProvider;
            AdDisplay display = new AdDisplay();
            display.adType = currentProvider.getAdType();
            display.view = currentProvider.getAdView();
            listener.onAdReady(display);
        }
    }

    /**
     * A non-static inner class, so each instance is tied to its mediator. A new one is built on
     * every onFilled.
     */
    public class AdDisplay {
        public AdType adType;
        public View view;
    }
}
