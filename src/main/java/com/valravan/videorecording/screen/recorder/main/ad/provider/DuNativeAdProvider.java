/*
 * Provider that keeps a single RelativeLayout as its ad view and fills it with a NativeAdView.
 * Because getAdView returns that same container across calls, handleFilled in AdProvider never
 * removes it as an old view.
 */
package com.valravan.videorecording.screen.recorder.main.ad.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valravan.videorecording.ad.DuNativeAd;
import com.valravan.videorecording.screen.recorder.main.ad.AdType;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;
import com.valravan.videorecording.screen.recorder.main.ad.view.NativeAdView;

class DuNativeAdProvider extends AdProvider {

    private RelativeLayout adContainer;
    private NativeAdView nativeAdView;
    private boolean requestPending = false;
    /**
     * Package-private so that AdInvalidateTask can set it.
     */
    boolean adExpired;

    protected DuNativeAdProvider(Context context, AdType adType, Placement placement) {
        super(context, adType, placement);
        init();
    }

    @Override
    public View getAdView() {
        return adContainer;
    }

    @Override
    protected void createAdView() {
        // The container is created once and then reused; only its child is rebuilt, with a new
        // NativeAdView on each call.
        if (adContainer == null) {
            adContainer = new RelativeLayout(context);
        }
        nativeAdView = new NativeAdView(context);
        addToAdContainer(nativeAdView);
    }

    private void addToAdContainer(View view) {
        if (adContainer != null) {
            // Clears the container first so it holds one child, sized to full width and wrapped
            // height.
            adContainer.removeAllViews();
            adContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onVisible() {
        // isNativeAd returns true here, so onVisible always reaches onShown.
        if (isNativeAd()) {
            onShown();
        }
    }

    @Override
    protected void removeAdView(View adView) {
        //  do nothing
    }

    private void onNativeAdLoaded(DuNativeAd newAd) {
    }

    private void init() {
    }

    @Override
    protected void onShown() {
    }

    @Override
    protected void bindAdView() {
    }

    @Override
    protected void releaseAdView() {
    }

    @Override
    public boolean isNativeAd() {
        return true;
    }

    class NativeAdListener {

        private NativeAdListener() {
        }
    }
}
