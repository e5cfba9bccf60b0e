/*
 * Single floating tools dialog for a multicast live stream, with camera, live info, audio and
 * brush switches plus share and component-layout actions. One static instance lives from the first
 * show until the dialog is dismissed, when the dismiss listener clears it and unregisters the
 * local receiver. Each row click is passed to its switch, whose change listener applies the
 * setting, saves it where needed and reports an event. The receiver keeps the camera and brush
 * switches in line with changes made elsewhere. The MulticastState platform flags decide which
 * rows show and what the share text holds.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.WindowDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

public class LiveToolsDialog {
    /**
     * Non-null from the first show until the dialog is dismissed; while set, later show calls
     * reuse it and ignore their new context and state.
     */
    private static LiveToolsDialog instance;

    private Context context;
    private WindowDialog dialog;
    private MulticastState multiLiveManager;

    private LinearLayout toolBox;
    private View componentsItem;
    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;

    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    /**
     * Row clicks are forwarded to the matching switch through performClick, so the switch's own
     * listeners do the work.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == audioItem) {
                clickAudioSwitch();
            } else if (v == brushItem) {
                clickBrushSwitch();
            } else if (v == shareItem) {
                shareLiveLink();
            } else if (v == cameraItem) {
                clickCameraSwitch();
            } else if (v == componentsItem) {
                openComponents();
            } else if (v == liveInfoItem) {
                clickLiveInfoSwitch();
            }
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For "opened" or "closed", the switch is reset from the camera manager's real state
            // rather than the message; an error always turns it off.
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String result = intent.getStringExtra("state");
                if (TextUtils.equals(result, "state_closed")
                        || TextUtils.equals(result, "state_opened")) {
                    boolean isCameraShown = CameraManager.getInstance(LiveToolsDialog.this.context).isCameraShown();
                    cameraSwitch.setChecked(isCameraShown);
                } else if (TextUtils.equals(result, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean isEnablePre = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(isEnablePre);
                }
            }
        }
    };

    /**
     * Double-checked creation under the class lock; the dialog is shown again even when the
     * instance already existed.
     */
    public static void show(Context context, MulticastState manager) {
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context, manager);
                }
            }
        }
        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    private LiveToolsDialog(Context context, MulticastState manager) {
        this.context = context;
        this.multiLiveManager = manager;
        this.dialog = new WindowDialog(context);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelWhenHomeKeyDown(true);
        this.dialog.setCloseVisible(true);
        this.dialog.setTitle(context.getString(R.string.durec_live_tools));
        // Clearing the static instance here lets the next show build a fresh dialog with the
        // caller's context and state.
        this.dialog.setOnDismissListener(dialog -> {
            LiveToolsDialog.this.instance = null;
            unregisterReceivers();
            Logger.info("yltd", "dialog dismiss");
        });
        // Views must be built before setView, because initViews creates toolBox.
        initViews(context);

        this.dialog.setView(this.toolBox);
        registerReceivers();
    }

    private void initViews(Context context) {
        // platform flags: 1 = YouTube, 2 = Facebook, 4 = Twitch
        boolean isYoutubeEnabled = multiLiveManager.isPlatformEnabled(1);
        toolBox = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_multicast_live_tool_box_dialog, null);
        componentsItem = toolBox.findViewById(R.id.live_tools_item_components);
        componentsItem.setOnClickListener(clickListener);
        cameraItem = toolBox.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(clickListener);
        liveInfoItem = toolBox.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(clickListener);
        audioItem = toolBox.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(clickListener);
        brushItem = toolBox.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(clickListener);
        shareItem = toolBox.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(clickListener);
        // The components and live info rows are shown only when YouTube is among the enabled
        // platforms.
        if (isYoutubeEnabled) {
            componentsItem.setVisibility(View.VISIBLE);
            liveInfoItem.setVisibility(View.VISIBLE);
        } else {
            componentsItem.setVisibility(View.GONE);
            liveInfoItem.setVisibility(View.GONE);
        }

        // Initial switch states are read from the camera manager, the multicast preferences and
        // the brush manager when the dialog is built.
        cameraSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_camera_switchbtn);
        cameraSwitch.setChecked(CameraManager.getInstance(context).isCameraShown());
        liveInfoSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(MultiCastPreferences.getInstance().isPauseAllowed());
        audioSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(MultiCastPreferences.getInstance().isNotifyLiveAuth());

        brushSwitch = (DuSwitchButton) toolBox.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        // When checked is false and the CAMERA permission is missing, the click is consumed and
        // permission is requested. The dialog is then dismissed, and the camera is turned on from
        // the callback only if permission was granted. In every other case the click goes through.
        cameraSwitch.setClickInterceptor(checked -> {
            if (checked) return false;
            if (!PermissionChecker.hasPermissions(context, Manifest.permission.CAMERA)) {
                PermissionRequester.requestPermission(context, success -> {
                            if (success) {
                                setCameraEnabled(true);
                            }
                        },
                        "live_tools_camera", new String[]{Manifest.permission.CAMERA});
                dismiss();
                return true;
            }
            return false;
        });
        cameraSwitch.setOnCheckedChangeListener((button, checked) -> setCameraEnabled(checked));

        // Turning on shows live info only when LiveStatus.living is set, yet the on
        // state is saved either way.
        liveInfoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BaseLiveFragment liveFragment = LiveManager.getUiController();
            if (isChecked) {
                if (LiveStatus.living) {
                    liveFragment.showLiveInfo(DuRecorderApplication.getAppContext());
                    LiveEventReporter.reportInfoOpen("multicast");
                }
            } else {
                liveFragment.hideLiveInfo(DuRecorderApplication.getAppContext());
                LiveEventReporter.reportInfoClose("multicast");
            }
            MultiCastPreferences.getInstance().setNotifyLiveInfo(isChecked);
        });

        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LiveManager.getPlatformService().setAudioEnabled(isChecked);
            MultiCastPreferences.getInstance().setNotifyLiveAuth(isChecked);
            if (isChecked) {
                LiveEventReporter.reportAudioOpen("multicast");
            } else {
                LiveEventReporter.reportAudioClose("multicast");
            }
        });
        // Turning the brush on also dismisses the dialog; turning it off keeps the dialog open.
        brushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                LiveEventReporter.reportDrawOpen();
                BrushManager.enableBrush(context);
                dismiss();
            } else {
                LiveEventReporter.reportDrawClose();
                BrushManager.disableBrush(context);
            }
        });
    }

    /**
     * Uses the application context, so the camera overlay does not depend on this dialog's
     * context.
     */
    private void setCameraEnabled(boolean checked) {
        if (checked) {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).show();
            LiveEventReporter.reportCameraOpen("multicast");
        } else {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).hide();
            LiveEventReporter.reportCameraClose("multicast");
        }
    }

    private void clickCameraSwitch() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickAudioSwitch() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    /**
     * Unlike the other row helpers, this checks the row's enabled state rather than the switch's.
     */
    private void clickBrushSwitch() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    private void clickLiveInfoSwitch() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    /**
     * The dialog is dismissed whether or not anything was shared, and the share callbacks do
     * nothing.
     */
    private void shareLiveLink() {
        LiveEventReporter.reportShareLive("multicast",
                "tool");
        String sharedText = buildShareText();
        if (!TextUtils.isEmpty(sharedText)) {
            MediaNavigator.shareText(context, sharedText, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String platform, String origin, String strategy) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            Logger.info("Share Live", "Share Live Link is null.");
        }
        dismiss();
    }

    /**
     * Dismisses first, then opens the component layout screen in the current orientation. Its
     * tools are shown automatically only when YouTube is enabled.
     */
    private void openComponents() {
        dismiss();

        boolean isYoutubeEnabled = multiLiveManager.isPlatformEnabled(1);
        ArrayList<Integer> viewIds = new ArrayList<>();
        viewIds.add(8);
        viewIds.add(4);
        viewIds.add(2);
        viewIds.add(1);
        viewIds.add(16);
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        new LiveComponentLocationActivity.Builder()
                .setViewIdList(viewIds)
                .setScreenRotate(true)
                .setLandscape(isLandscape)
                .setShowToUser(false)
                .setTransparentBackground(true)
                .setAutoShowTools(isYoutubeEnabled)
                .setBroadcasterState(true)
                .setLiveState(true)
                .launch(context);

        boolean isPortrait = !isLandscape;
        LiveToolsEvents.reportOrientationChoice("multicast_live_window_tool", isPortrait);
    }

    /**
     * Starts from the share header and adds one "label: link" line for each enabled platform flag
     * (1 YouTube, 2 Facebook, 4 Twitch). With YouTube and Twitch on, that gives the header plus
     * two lines. A null link is appended as the text "null".
     */
    private String buildShareText() {
        MulticastState manager = multiLiveManager;
        StringBuilder shareText = new StringBuilder(context.getString(R.string.durec_multiple_platform_share));
        if (manager.isPlatformEnabled(1)) {
            shareText.append("\n")
                    .append(context.getString(R.string.durec_common_youtube))
                    .append(": ")
                    .append(LiveSettings.getInstance().getLiveChannelUrl());
        }
        if (manager.isPlatformEnabled(2)) {
            shareText.append("\n")
                    .append(context.getString(R.string.durec_common_facebook))
                    .append(": ")
                    .append(FacebookPrefs.getInstance().getLiveSessionLink());
        }
        if (manager.isPlatformEnabled(4)) {
            shareText.append("\n")
                    .append(context.getString(R.string.durec_common_twitch))
                    .append(": ")
                    .append(TwitchLiveSettings.getInstance().getStreamLink());
        }
        return shareText.toString();
    }

    /**
     * Listens for camera state and brush enable changes; unregistering happens only in the dismiss
     * listener.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    /**
     * The dialog's dismiss listener clears the instance, so a second call after that does nothing.
     */
    public static void dismiss() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }
}
