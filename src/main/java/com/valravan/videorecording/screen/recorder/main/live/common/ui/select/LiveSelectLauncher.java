/*
 * Starts the live flow from a named entry point. show asks for storage permission with a tag
 * derived from liveFrom and, once granted, startLive applies its gates in order: overlay access
 * for notification sources, a recording in progress, a pending guide, and a live already running.
 * Past them it shows one shared LiveSelectDialog or opens EditServerActivity, depending on
 * FeatureFlags.liveSelectEnabled.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.select;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.ui.EditServerActivity;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LiveSelectLauncher {
    /**
     * Holds at most one dialog at a time: non-null while shown, cleared by its dismiss listener.
     */
    private static LiveSelectDialog dialog;

    public static void show(Context context, String liveFrom) {
        PermissionRequester.requestPermission(context, res -> {
            // A denied permission ends the flow without a message.
            if (res) {
                startLive(context, liveFrom);
            }
        }, resolveLiveTag(liveFrom), com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants.STORAGE);
    }

    private static void startLive(Context context, String liveFrom) {
        String source = resolveSourceButton(liveFrom);
        // Only head_up, feed and noti map to a source, so only they need the overlay check;
        // without overlay access the request opens and the start stops.
        if (!TextUtils.isEmpty(source)) {
            if (!ChannelManager.getHandler().checkOverlayOp(context)) {
                ChannelManager.getHandler().openOverlayRequest(context, source);
                return;
            }
        }

        // Marked before the recording and guide checks, so it is set even when the start is then
        // refused.
        AppPrefs.markDismissLiveGuideFullScreenShown();

        if (LiveStatus.recording) {
            ToastUtil.showLongToastRes(R.string.durec_can_not_start_live_while_record);
            return;
        }

        if (AppPrefs.isLiveGuidePending()) {
            LiveGuideActivity.start(context);
            return;
        }

        // A live already running returns with no message.
        if (LiveManager.isLiving()) {
            return;
        }

        if (FeatureFlags.liveSelectEnabled) {
            // A call while a dialog is already showing does nothing.
            if (dialog == null) {
                dialog = new LiveSelectDialog(context);
                // The lambda parameter shadows the static field, hence the qualified name.
                dialog.setOnDismissListener(dialog -> LiveSelectLauncher.dialog = null);
                dialog.show();
            }
        } else {
            EditServerActivity.start(context);
        }
    }

    /**
     * TextUtils.equals accepts null; for example feed gives notificationButton, while window,
     * live_guide, null or any unknown value give null.
     */
    private static String resolveSourceButton(String liveFrom) {
        if (TextUtils.equals(liveFrom, "head_up")) {
            return "notificationButton";
        } else if (TextUtils.equals(liveFrom, "window")) {
            return null;
        } else if (TextUtils.equals(liveFrom, "feed")) {
            return "notificationButton";
        } else if (TextUtils.equals(liveFrom, "live_guide")) {
            return null;
        } else if (TextUtils.equals(liveFrom, "noti")) {
            return "notificationButton";
        }
        return null;
    }

    /**
     * Each known source gets its own name plus _live, for example noti gives noti_live; null or
     * unknown values fall back to window_live.
     */
    private static String resolveLiveTag(String liveFrom) {
        if (TextUtils.equals(liveFrom, "head_up")) {
            return "head_up_live";
        } else if (TextUtils.equals(liveFrom, "window")) {
            return "window_live";
        } else if (TextUtils.equals(liveFrom, "feed")) {
            return "feed_live";
        } else if (TextUtils.equals(liveFrom, "live_guide")) {
            return "live_guide_live";
        } else if (TextUtils.equals(liveFrom, "noti")) {
            return "noti_live";
        }
        return "window_live";
    }
}
