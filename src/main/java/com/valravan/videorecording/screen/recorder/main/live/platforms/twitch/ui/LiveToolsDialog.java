/*
 * Shows a single floating tool box during a Twitch live, with switches for the camera overlay, the
 * live info panel, audio and the drawing brush, plus a share row. show lazily builds one shared
 * instance, which reads each switch's starting state from CameraManager, TwitchLiveSettings and
 * BrushManager. Each change is applied to those services, saved where a setting exists, and
 * reported. While the dialog is open, a local broadcast receiver keeps the camera and brush
 * switches in step with changes made elsewhere. The dismiss listener clears the instance, so the
 * next show builds a fresh dialog.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.WindowDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LiveToolsDialog {
    /**
     * Volatile so that the double-checked creation in show and the nulling in the dismiss listener
     * are seen across threads.
     */
    private static volatile LiveToolsDialog instance;

    private Context context;
    private WindowDialog dialog;
    private LinearLayout toolsLayout;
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
     * The context is used only when no instance exists; a later call while the dialog is still up
     * reuses the existing dialog and ignores the new context.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }

        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    private LiveToolsDialog(Context context) {
        this.context = context;
        dialog = new WindowDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new WindowDialog.WindowDismissListener() {
            @Override
            public void onDismiss(WindowDialog d) {
                // Clearing the singleton makes the next show build a new dialog that re-reads
                // every switch state.
                instance = null;
                LiveToolsDialog.this.context = null;
                unregisterReceiver();
                Logger.info("fltd", "dialog dismiss");
            }
        });

        initViews(context);
        dialog.setView(toolsLayout);
        // Registered last, after the switches exist, because the receiver writes to cameraSwitch
        // and brushSwitch.
        registerReceiver();
    }

    private void initViews(Context context) {
        toolsLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.durec_twitch_live_tool_box_dialog, null);
        cameraItem = toolsLayout.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(clickListener);
        liveInfoItem = toolsLayout.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(clickListener);
        audioItem = toolsLayout.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(clickListener);
        brushItem = toolsLayout.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(clickListener);
        shareItem = toolsLayout.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(clickListener);

        cameraSwitch = (DuSwitchButton) toolsLayout.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Starting states come from the live services rather than from any earlier dialog: camera
        // visibility, the pause-allowed flag for live info, the auto-live flag for audio, and the
        // brush flag.
        cameraSwitch.setChecked(CameraManager.getInstance(context).isCameraShown());
        liveInfoSwitch = (DuSwitchButton) toolsLayout.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(TwitchLiveSettings.getInstance().isPauseAllowed());
        audioSwitch = (DuSwitchButton) toolsLayout.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(TwitchLiveSettings.getInstance().isAutoLiveEnabled());
        brushSwitch = (DuSwitchButton) toolsLayout.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        // When the interceptor receives false and CAMERA is not yet granted, it starts a
        // permission request instead; a later grant turns the camera on through setCameraEnabled.
        // The tool box is dismissed at once, and this is the only case that returns true.
        cameraSwitch.setClickInterceptor(checked -> {
            if (!checked && !PermissionChecker.hasPermissions(this.context, "android.permission.CAMERA")) {
                PermissionRequester.requestPermission(this.context, granted -> {
                    if (granted) {
                        setCameraEnabled(true);
                    }
                }, "live_tools_camera", new String[] {"android.permission.CAMERA"});
                // Dismiss tool box.
                dismiss();
                return true;
            }
            return false;
        });

        cameraSwitch.setOnCheckedChangeListener((button, checked) -> {
            setCameraEnabled(checked);
        });

        liveInfoSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean checked) {
                // Turning the switch on shows the info panel only while a live is running, but the
                // choice is saved either way; turning it off always hides the panel.
                BaseLiveFragment uiController = LiveManager.getUiController();
                if (checked) {
                    if (LiveStatus.living) {
                        uiController.showLiveInfo(DuRecorderApplication.getAppContext());
                        LiveEventReporter.reportInfoOpen("Twitch");
                    }
                } else {
                    uiController.hideLiveInfo(DuRecorderApplication.getAppContext());
                    LiveEventReporter.reportInfoClose("Twitch");
                }

                TwitchLiveSettings.getInstance().setLiveNotifyShown(checked);
            }
        });
        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean checked) {
                // The change goes to the running platform service and is saved with setAutoLive,
                // which TwitchLiveController.isAudioEnabled reads.
                LiveManager.getPlatformService().setAudioEnabled(checked);
                TwitchLiveSettings.getInstance().setAutoLive(checked);
                if (checked) {
                    LiveEventReporter.reportAudioOpen("Twitch");
                } else {
                    LiveEventReporter.reportAudioClose("Twitch");
                }
            }
        });
        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean checked) {
                // Enabling the brush also closes the tool box; disabling it leaves the box open.
                if (checked) {
                    LiveEventReporter.reportDrawOpen();
                    BrushManager.enableBrush(LiveToolsDialog.this.context);
                    dismiss();
                } else {
                    BrushManager.disableBrush(LiveToolsDialog.this.context);
                }
            }
        });
    }

    /**
     * Uses the application context because the permission callback may run after dismissal, when
     * the dismiss listener has already set this.context to null.
     */
    private void setCameraEnabled(boolean enabled) {
        if (enabled) {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).show();
            LiveEventReporter.reportCameraOpen("Twitch");
        } else {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).hide();
            LiveEventReporter.reportCameraClose("Twitch");
        }
    }

    /**
     * Each tap is matched to its row by view identity. The four switch rows forward to their
     * switch's performClick, and the share row shares directly.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == liveInfoItem) {
                clickLiveInfo();
            } else if (view == audioItem) {
                clickAudio();
            } else if (view == brushItem) {
                clickBrush();
            } else if (view == shareItem) {
                shareLive();
            } else if (view == cameraItem) {
                clickCamera();
            }
        }
    };

    /**
     * Forwarding is skipped while the switch is disabled, so tapping the row then does nothing.
     */
    private void clickLiveInfo() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void clickCamera() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    private void clickBrush() {
        // Here the enabled check is on the row view, not on the switch.
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * With no stream link nothing is shared, yet the share event is still reported and the tool
     * box still closes.
     */
    private void shareLive() {
        String shareText = buildShareText();

        if (!TextUtils.isEmpty(shareText)) {
            // Share the live link text.
            MediaNavigator.shareText(context, shareText, new ShareDialogHelper.ShareListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onShared(String intentPackageName, String intentClassName,
                                     String action) {
                }
            });
        } else {
            Logger.info("Share Live", "Share Live Link is null.");
        }
        LiveEventReporter.reportShareLive("Twitch", "tool");

        dismiss();
    }

    /**
     * Fills the share template with the app name and the stored stream link, or returns null when
     * no link is stored. It reads context, so it only works while the dialog is open.
     */
    private String buildShareText() {
        String appName = context.getString(R.string.app_name);
        String liveUrl = TwitchLiveSettings.getInstance().getStreamLink();
        if (!TextUtils.isEmpty(liveUrl)) {
            return context.getString(R.string.durec_share_live_stream_detail, appName, liveUrl);
        } else {
            return null;
        }
    }

    private void registerReceiver() {
        // Listens for camera state changes and brush on/off changes through LocalBroadcastManager,
        // so only broadcasts sent within the app arrive.
        IntentFilter filter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");

        LocalBroadcastManager.getInstance(context).registerReceiver(toolReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(toolReceiver);
    }

    private BroadcastReceiver toolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                // Opened and closed states re-query CameraManager for the real visibility instead
                // of trusting the state name. An error unchecks the switch, and any other state is
                // ignored.
                if (TextUtils.equals(state, "state_closed")
                        || TextUtils.equals(state, "state_opened")) {
                    boolean isShown = CameraManager.getInstance(
                            LiveToolsDialog.this.context).isCameraShown();
                    cameraSwitch.setChecked(isShown);

                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra counts as disabled.
                boolean enabled = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enabled);
                }
            }
        }
    };

    /**
     * Only asks the dialog to close; clearing the instance and context and unregistering the
     * receiver are left to the dismiss listener set in the constructor.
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
