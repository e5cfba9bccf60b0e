/*
 * Runs a floating tool dialog during a live stream, with switches for the camera overlay, audio
 * and brush, and a share action, and keeps at most one dialog through a static instance used by
 * show and dismiss. The constructor builds the window, inflates the rows, sets each switch from
 * the current camera, audio and brush state, and registers a local broadcast receiver that keeps
 * the camera and brush switches in step with changes made elsewhere. A tap on a row is forwarded
 * to its switch's performClick, so it runs the same interceptor and listeners as a tap on the
 * switch. Dismissing the dialog clears the shared instance, so the next show builds a fresh dialog
 * and reads the state again.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui;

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
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.WindowDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LiveToolBox {
    private Context context;
    private WindowDialog dialog;
    private LinearLayout toolView;

    private View cameraItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;
    private DuSwitchButton cameraSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    /**
     * Set on the first show and cleared by the dismiss listener; static show and dismiss reach the
     * dialog only through this field.
     */
    private static volatile LiveToolBox instance;

    /**
     * Matches the clicked view by identity against the four rows; camera, audio and brush forward
     * to their switches, and share runs the share flow.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == audioItem) {
                toggleAudio();
            } else if (v == brushItem) {
                toggleBrush();
            } else if (v == shareItem) {
                shareLive();
            } else if (v == cameraItem) {
                toggleCamera();
            }
        }
    };

    /**
     * Double-checked locking on the class: the context is used only when a new instance is built,
     * so while a dialog exists a later call with another context reuses the existing one.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (LiveToolBox.class) {
                if (instance == null) {
                    instance = new LiveToolBox(context);
                }
            }
        }
        // Shows the window again even if it is already on screen, because the instance is reused
        // until it is dismissed.
        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    /**
     * The receiver is registered last, after initViews has assigned the switches that its handler
     * updates.
     */
    private LiveToolBox(Context context) {
        this.context = context;
        dialog = new WindowDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        dialog.setOnDismissListener(new WindowDialog.WindowDismissListener() {
            @Override
            public void onDismiss(WindowDialog dialog) {
                // Clearing the instance here is what lets the next show build a new dialog instead
                // of reusing this one.
                instance = null;
                LiveToolBox.this.context = null;
                unregisterReceiver();
                Logger.info("tmgltd", "dialog dismiss");
            }
        });
        initViews(context);
        dialog.setView(toolView);
        registerReceiver();
    }

    private void initViews(Context context) {
        // Inflated with a null parent because the WindowDialog hosts the view through setView.
        toolView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_tamago_live_tool_box_dialog, null);
        cameraItem = toolView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(clickListener);
        audioItem = toolView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(clickListener);
        brushItem = toolView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(clickListener);
        shareItem = toolView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(clickListener);

        // Initial states are set before any listener is attached, so these setChecked calls do not
        // show, hide or report anything.
        cameraSwitch = (DuSwitchButton) toolView.findViewById(R.id.live_tools_item_camera_switchbtn);
        cameraSwitch.setChecked(CameraManager.getInstance(context).isCameraShown());
        audioSwitch = (DuSwitchButton) toolView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(TamagoLiveSettings.getInstance().isLatencyLimited());
        brushSwitch = (DuSwitchButton) toolView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());
        // When the interceptor gets checked as false and the camera permission is missing, it asks
        // for the permission, closes the dialog and returns true to consume the click, so the
        // switch does not change. If the permission is granted, the callback turns the camera on
        // directly and does not go through the switch. In all other cases it returns false, and
        // the switch toggles and runs the listener below.
        cameraSwitch.setClickInterceptor(checked -> {
            if (!checked && !PermissionChecker.hasPermissions(this.context, "android.permission.CAMERA")) {
                PermissionRequester.requestPermission(this.context, granted -> {
                    if (granted) {
                        applyCamera(true);
                    }
                }, "live_tools_camera", new String[]{"android.permission.CAMERA"});
                // This dismisses this tool dialog so the permission request is not covered.
                dismiss();
                return true;
            } else {
                return false;
            }
        });
        // Applies the new switch state, so checked shows the camera overlay and unchecked hides
        // it.
        cameraSwitch.setOnCheckedChangeListener((button, b) -> applyCamera(b));
        // One flag does two jobs: it turns the session audio on or off, and it is saved as the
        // latency-limited setting that sets this switch the next time the dialog opens.
        audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                LiveManager.getPlatformService().setAudioEnabled(isChecked);
                TamagoLiveSettings.getInstance().setLatencyLimited(isChecked);
                TamagoReporter.reportAudioToggle(isChecked);
            }
        });
        // Turning the brush on also closes the dialog, while turning it off leaves the dialog
        // open.
        brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (isChecked) {
                    LiveEventReporter.reportDrawOpen();
                    BrushManager.enableBrush(LiveToolBox.this.context);
                    dismiss();
                } else {
                    BrushManager.disableBrush(LiveToolBox.this.context);
                }
            }
        });
    }

    /**
     * Uses the application context rather than the field, because the permission callback can run
     * after dismiss has cleared this.context.
     */
    private void applyCamera(boolean isChecked) {
        if (isChecked) {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).show();
            TamagoReporter.reportCameraToggle(true);
        }
        else {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).hide();
            TamagoReporter.reportCameraToggle(false);
        }
    }

    /**
     * performClick goes through the interceptor and the change listener just like a real tap, and
     * it is skipped while the switch is disabled.
     */
    private void toggleCamera() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void toggleAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    private void toggleBrush() {
        if(brushItem.isEnabled()){
            brushSwitch.performClick();
        }
    }

    /**
     * The share event is reported and the dialog closed whether or not a link was found, so with
     * no link the dialog still closes after one log line.
     */
    private void shareLive() {
        String liveLink = buildShareText();
        if (!TextUtils.isEmpty(liveLink)){
            MediaNavigator.shareText(context, liveLink, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String packageName, String className, String actionName) {

                }

                @Override
                public void onCancel() {

                }
            });

        } else {
            Logger.info("Share Live","Share Live Link is null.");
        }
        TamagoReporter.reportShareToggle(true);
        dismiss();
    }

    /**
     * Returns null when no live link is stored. Otherwise it fills the share template with the app
     * name and the link, in that order.
     */
    private String buildShareText() {
        String appName = context.getString(R.string.app_name);
        String liveLink = TamagoLiveSettings.getInstance().getLiveLink();
        if (!TextUtils.isEmpty(liveLink)){
            return context.getString(R.string.durec_share_live_stream_detail, appName, liveLink);
        }else {
            return null;
        }
    }

    /**
     * For camera broadcasts, an error state forces the switch off, opened and closed states make
     * it read the real overlay state instead of trusting the extra, and any other state is
     * ignored. For brush broadcasts, a missing extra counts as disabled.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                } else if (TextUtils.equals(state, "state_closed") || TextUtils.equals(state, "state_opened")){
                    boolean isCameraOpen = CameraManager.getInstance(LiveToolBox.this.context).isCameraShown();
                    cameraSwitch.setChecked(isCameraOpen);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);

                if (brushSwitch != null) {
                    brushSwitch.setChecked(enable);
                }
            }

        }
    };

    /**
     * Both actions share one filter and one receiver and are delivered only through the in-process
     * LocalBroadcastManager.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    /**
     * Does nothing when no dialog exists. Otherwise the dismiss triggers the listener, which
     * clears the instance.
     */
    public static void dismiss() {
        if (instance != null) {
            synchronized (LiveToolBox.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }
}
