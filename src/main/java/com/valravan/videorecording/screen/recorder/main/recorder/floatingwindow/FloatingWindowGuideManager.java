/*
 * Shows one-time guide bubbles over the floating window's record, screenshot and live buttons. The
 * choice comes from stored preference flags and from whether the app was updated since install.
 * showGuides creates one GuideBubbleWindow held in a static field, fills it 200 ms later on the
 * main thread and shows it. Each guide that is added clears its own flag so it is not shown again.
 * dismissGuides closes and forgets that window, and if it runs within the delay the pending fill
 * does nothing.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class FloatingWindowGuideManager {

    private static GuideBubbleWindow guideOverlay;

    public static void showGuides(Context context, GuideAnchors anchors) {
        boolean userUpdated = PackageUtils.isUpdatedSinceInstall(PackageUtils.getPackageInfo(context));
        boolean showCameraGuide = AppPrefs.isShowCameraGuide();
        // The screenshot and start-live guides apply only to users who updated since install.
        boolean showOnlyScreenShotGuide = AppPrefs.isNewStartGuide() && userUpdated;
        boolean showNSLGuide = AppPrefs.isStartLiveGuidePending() && userUpdated;
        // The full-screen live guide applies once its first stage has been shown and its dismissal
        // has not been recorded.
        boolean showScreenFullLiveGuide = AppPrefs.isLiveGuideFullScreenShown() &&
                !AppPrefs.isDismissLiveGuideFullScreenShown();

        if (showCameraGuide || showOnlyScreenShotGuide || showNSLGuide || showScreenFullLiveGuide) {
            guideOverlay = new GuideBubbleWindow(context);
            // The runnable reads the static field when it runs, so it fills whichever overlay is
            // current at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (guideOverlay == null) {
                    return;
                }
                if (showCameraGuide) {
                    guideOverlay.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                        .setText(context.getResources().getString(R.string.durec_guide_for_record))
                        .setGravity(Gravity.TOP).setView(anchors.getRecordButton()).build());
                    AppPrefs.clearShowCameraGuide();
                }
                if (showOnlyScreenShotGuide) {
                    guideOverlay.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                        .setText(context.getResources().getString(R.string.durec_screenshot_change_location))
                        .setGravity(Gravity.LEFT).setView(anchors.getScreenshotButton()).build());
                    AppPrefs.markNewStartGuideDone();
                }
                // The start-live guide takes precedence; the full-screen live guide is considered
                // only when the start-live guide is not pending.
                if (showNSLGuide) {
                    guideOverlay.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                        .setText(context.getResources().getString(R.string.durec_guide_start_live_text))
                        .setGravity(Gravity.BOTTOM).setView(anchors.getLiveButton()).build());
                    AppPrefs.markStartLiveGuideDone();
                } else if (showScreenFullLiveGuide) {
                    showLiveGuide(context, anchors, guideOverlay);
                }
                guideOverlay.show();
            }, 200);
        }
    }

    private static void showLiveGuide(Context context, GuideAnchors anchors, GuideBubbleWindow guideBubbleWindow) {
        int displayHeight = SystemUtils.getScreenHeight(context);
        int displayWidth = SystemUtils.getScreenWidth(context);
        // Portrait only: a square or landscape display is skipped.
        if (displayWidth >= displayHeight) {
            Logger.info("FloatingWindowGuideManager", "横屏下不显示");
            return;
        }
        View liveButton = anchors.getLiveButton();
        Point pointInScreen = DensityUtil.getViewLocation(liveButton);
        // The live button's bottom must lie above three quarters of the display height. For 1920
        // pixels the limit is 1920/4*3 = 1440, so a button at y=1400 that is 50 tall (bottom 1450)
        // is skipped.
        if (pointInScreen.y + liveButton.getHeight() >= (displayHeight /4 * 3)) {
            Logger.info("FloatingWindowGuideManager", "直播按钮位置不正确，不满足老用户直播引导弹出位置");
            return;
        }
        guideBubbleWindow.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                .setText(context.getResources().getString(R.string.durec_live_guide_text_new))
                .setGravity(Gravity.BOTTOM).setView(anchors.getLiveButton()).build());
        // Marked only after the item is added, so a failed check leaves the guide eligible next
        // time.
        AppPrefs.markDismissLiveGuideFullScreenShown();
    }

    public static void dismissGuides() {
        if (guideOverlay != null) {
            guideOverlay.dismiss();
            // Cleared so a pending fill from showGuides finds null and stops.
            guideOverlay = null;
        }
    }

    /**
     * Anchor views the bubbles point at; both live guides use getLiveButton.
     */
    interface GuideAnchors {
        View getRecordButton();
        View getScreenshotButton();
        View getLiveButton();
    }
}
