/*
 * Base class for ad providers that build an ad view, put it into a container the caller supplies,
 * and report progress through a ProviderCallback. Callers set the callback with setCallback, may
 * set a target container with showIn, and then call load or show. Subclasses supply createAdView,
 * bindAdView, getAdView and releaseAdView, and report progress through notifyRequesting,
 * notifyFilled or notifyFailed. A Handler and thread id captured at construction let notifyFilled
 * and notifyFailed re-post themselves to the constructing thread. The status field moves between
 * Idle, Requesting, Filled and Failed, and release returns it to Idle.
 */
package com.valravan.videorecording.screen.recorder.main.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.valravan.videorecording.screen.recorder.main.ad.AdType;
import com.valravan.videorecording.screen.recorder.main.ad.MediatorState;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.lang.ref.WeakReference;

public abstract class AdProvider {
    /**
     * Because this is true, load without a callback returns silently instead of throwing an
     * AssertionError.
     */
    private static final boolean assertionsOff = true;
    protected final Context context;
    protected final AdType adType;
    protected final Placement placement;
    protected ViewGroup container;
    protected ViewGroup.LayoutParams layoutParams;
    /**
     * Created with new Handler(), so the constructing thread needs a Looper, and anything posted
     * here runs on that thread.
     */
    private final Handler handler;
    private final long threadId;
    private WeakReference<Activity> activityRef;
    private MediatorState status = MediatorState.Idle;
    /**
     * The view shown before the latest show call, kept so that handleFilled can take it out once a
     * different view fills.
     */
    private View lastAdView;
    private ProviderCallback listener;

    protected AdProvider(Context context, AdType adType, Placement placement) {
        Logger.info("AdProvider", "AdProvider ctr: AdType=" + adType.name() +
                " Placement=");
        this.context = context;
        this.adType = adType;
        this.placement = placement;
        handler = new Handler();
        threadId = Thread.currentThread().getId();
    }

    /**
     * Requires setCallback first, or nothing happens. Any non-Idle state is released first, so
     * each show starts from Idle.
     */
    public final void load() {
        if (listener == null) {
            if (!assertionsOff) throw new AssertionError("Must call setCallback() before load()");
            return;
        }
        if (status != MediatorState.Idle) {
            Logger.info("AdProvider", "showAd,currentstatus is : " + status);
            release();
        }
        // createAdView must run before getAdView so there is a view to place, and bindAdView runs
        // after the view is in the container, if a container was set.
        createAdView();
        addAdViewToContainer(getAdView());
        bindAdView();
    }

    private final void addAdViewToContainer(View adView) {
        // Does nothing without both a container and a view. A view already in this container is
        // left alone. A view with another parent is detached first, because a View can have only
        // one parent and addView would throw otherwise.
        if ((container != null) && (adView != null)) {
            ViewParent parent = adView.getParent();
            if (parent != null) {
                if (parent != container) {
                    ((ViewGroup) parent).removeView(adView);
                } else {
                    return;
                }
            }
            // Clears the earlier children so that the container holds only this ad view.
            container.removeAllViews();
            Logger.info("AdProvider", "addAdViewToContainer: " + adView);
            if (layoutParams == null) {
                container.addView(adView);
            } else {
                container.addView(adView, layoutParams);
            }
        }
    }

    public final void release() {
        Logger.info("AdProvider", "release: AdType=" + adType.name() +
                " Placement=" + placement.getName());
        // Subclass cleanup runs first, and then the state goes back to Idle and the activity
        // reference is dropped.
        releaseAdView();
        status = MediatorState.Idle;
        activityRef = null;
    }

    private final void removeAdViewFromContainer(View adView) {
        if ((container != null) && (adView != null)) {
            Logger.info("AdProvider", "removeAdViewFromContainer: " + adView);
            container.removeView(adView);
        }
    }

    public final void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Only stores the target; the view is added on the next load or show.
     */
    public final void showIn(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
        this.container = container;
        this.layoutParams = layoutParams;
    }

    public void show() {
        Logger.info("AdProvider", "show: AdType=" + adType.name() +
                " Placement=" + placement.getName());
        // The current view is saved before createAdView may replace it, so handleFilled can remove
        // the old one. Unlike load, show neither checks the callback nor releases first.
        lastAdView = getAdView();
        createAdView();
        addAdViewToContainer(getAdView());
        bindAdView();
    }

    public AdType getAdType() {
        return adType;
    }

    public final boolean matches(Context context, Placement placement, AdType adType) {
        // Compares by identity, not equals.
        return ((this.context == context) && (this.placement == placement) && (this.adType == adType));
    }

    protected final void notifyFailed(final boolean immediate, final String e) {
        // When called from another thread, it re-posts itself with the same arguments, so the
        // callback and the status change happen on the constructing thread.
        if (Thread.currentThread().getId() != threadId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFailed(immediate, e);
                }
            });
            return;
        }
        if (listener != null) {
            listener.onFailed(e);
        }
        status = MediatorState.Failed;
    }

    /**
     * Unlike the other notify methods, this one runs on whichever thread calls it.
     */
    protected final void notifyRequesting() {
        if (listener != null) {
            listener.onRequesting();
        }
        status = MediatorState.Requesting;
    }

    protected final void notifyFilled() {
        if (Thread.currentThread().getId() != threadId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFilled();
                }
            });
            return;
        }
        handleFilled();
    }

    private final void handleFilled() {
        final View adView = getAdView();
        // Removes the old view only if it differs from the current one. For example,
        // DuNativeAdProvider reuses one container, so the old and new views are the same object
        // and nothing is removed, while InnerRecorderResultProvider inflates a new view each time,
        // so its old view is removed.
        if ((lastAdView != null) && (adView != lastAdView)) {
            removeAdViewFromContainer(lastAdView);
            removeAdView(lastAdView);
            lastAdView = null;
            Logger.info("AdProvider", "removeAdViewFromContainer(mLastAdView)");
        }
        if (listener != null) {
            listener.onFilled();
        }
        // The view is made visible only after the callback has run.
        if (adView != null) adView.setVisibility(View.VISIBLE);
        status = MediatorState.Filled;
    }

    public final void setCallback(ProviderCallback listener) {
        this.listener = listener;
    }

    public abstract View getAdView();

    protected abstract void removeAdView(View adView);

    /**
     * Subclasses return false when the provider should not be reused, as
     * InnerRecorderResultProvider does.
     */
    public boolean isReusable() {
        return true;
    }

    /**
     * True until a first view has been built, so a prefetch has something to fetch.
     */
    public boolean needsPrefetch() {
        return getAdView() == null;
    }

    /**
     * Builds and binds the view ahead of time, without placing it in a container.
     */
    public void prefetch() {
        createAdView();
        bindAdView();
    }

    protected void onShown() {

    }

    protected abstract void createAdView();

    protected abstract void bindAdView();

    protected abstract void releaseAdView();

    /**
     * Does nothing by default; DuNativeAdProvider overrides it to call onShown.
     */
    public void onVisible() {
    }

    public boolean isNativeAd() {
        return false;
    }

    /**
     * onFilled and onFailed arrive on the thread that constructed the provider; onRequesting
     * arrives on the caller's thread.
     */
    public interface ProviderCallback {

        void onRequesting();

        void onFailed(final String e);

        void onFilled();
    }
}
