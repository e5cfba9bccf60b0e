/*
 * Shows a single floating window of live-stream tools: switches for the camera overlay, live info,
 * audio and the brush, plus rows that share the channel link and open the component layout screen.
 * show builds the instance on first use and the dismiss listener clears it, so each show after a
 * dismissal rebuilds the views and re-reads every switch from current state. Row taps forward to
 * their switch's performClick, so a row and its switch run the same handling. A local broadcast
 * receiver, registered in the constructor and unregistered on dismiss, keeps the camera and brush
 * switches in step with changes made elsewhere.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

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
import android.widget.ScrollView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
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
    private Context context;

    private WindowDialog dialog;

    private DuSwitchButton cameraSwitch;
    private DuSwitchButton liveInfoSwitch;
    private DuSwitchButton audioSwitch;
    private DuSwitchButton brushSwitch;

    private View cameraItem;
    private View shareItem;
    private View liveInfoItem;
    private View componentsItem;
    private View audioItem;
    private View brushItem;

    private ScrollView menuView;
    /**
     * The one live dialog, or null when none exists; set by show and reset to null only by the
     * dismiss listener.
     */
    private static LiveToolsDialog instance;

    /**
     * Creates the dialog under the class lock only when none exists, then shows it; the context
     * passed by the creating call stays in use until the dialog is dismissed, and later calls
     * reuse that instance.
     */
    public static void show(Context context){
        if(instance == null){
            synchronized (LiveToolsDialog.class){
                if(instance == null){
                    instance = new LiveToolsDialog(context);
                }
            }
        }
        if(instance.dialog != null){
            instance.dialog.show();
        }
    }

    private LiveToolsDialog(Context context){
        this.context = context;
        dialog = new WindowDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseVisible(true);
        dialog.setTitle(this.context.getString(R.string.durec_live_tools));
        // Clearing instance here is what lets the next show build a new dialog, and the receiver
        // registered once in the constructor is unregistered at the same point.
        dialog.setOnDismissListener(d -> {
            instance = null;
            unregisterReceivers();
            Logger.info("yltd", "dialog dismiss");
        });
        // Views must exist before setView attaches them and before the receiver can update the
        // switches.
        initViews(context);
        dialog.setView(menuView);
        registerReceivers();
    }

    private void initViews(Context context){
        menuView = (ScrollView) LayoutInflater.from(context).inflate(R.layout.durec_ytb_live_tool_box_dialog, null);

        componentsItem = menuView.findViewById(R.id.live_tools_item_components);
        componentsItem.setOnClickListener(itemClickListener);
        cameraItem = menuView.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);
        liveInfoItem = menuView.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(itemClickListener);
        audioItem = menuView.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);
        brushItem = menuView.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);
        shareItem = menuView.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(itemClickListener);

        // Each switch starts from current state: camera from whether the overlay is shown, live
        // info from LiveSettings.isPauseAllowed, audio from isLiveNotifyAllowed and brush from
        // BrushManager.
        cameraSwitch = (DuSwitchButton) menuView.findViewById(R.id.live_tools_item_camera_switchbtn);
        cameraSwitch.setChecked(CameraManager.getInstance(this.context).isCameraShown());
        liveInfoSwitch = (DuSwitchButton) menuView.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(LiveSettings.getInstance().isPauseAllowed());
        audioSwitch = (DuSwitchButton) menuView.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(LiveSettings.getInstance().isLiveNotifyAllowed());
        brushSwitch = (DuSwitchButton) menuView.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        // When the interceptor gets false and the camera permission is missing, it starts a
        // permission request, closes the dialog and returns true; the grant callback turns the
        // camera on through switchCamera directly, since the dialog is gone by then. Otherwise it
        // returns false.
        cameraSwitch.setClickInterceptor(checkPermission -> {
            if (!checkPermission && !PermissionChecker.hasPermissions(context, Manifest.permission.CAMERA)) {
                PermissionRequester.requestPermission(context, r -> {
                    if(r) {
                        switchCamera(true);
                    }
                }, "live_tools_camera", new String[]{Manifest.permission.CAMERA});
                dismiss();
                return true;
            }
            return false;
        });
        cameraSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            switchCamera(isChecked);
        });
        liveInfoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (LiveManager.getPlatformService().isLiveOrPaused()) {
                    BaseLiveFragment uiController = LiveManager.getUiController();
                    uiController.showLiveInfo(DuRecorderApplication.getAppContext());
                    uiController.setCommentsVisibility(View.GONE);
                    LiveEventReporter.reportInfoOpen("YouTube");
                }
            } else {
                LiveManager.getUiController().hideLiveInfo(DuRecorderApplication.getAppContext());
                LiveEventReporter.reportInfoClose("YouTube");
            }
            LiveSettings.getInstance().setLiveNotifySlideIn(isChecked);
        });
        // Turning live info on shows the panel only while LiveStatus.living is set, while turning
        // it off always hides it; the choice is saved with setLiveNotifySlideIn either way, so
        // switching on when not live stores the setting without showing anything.
        liveInfoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BaseLiveFragment fragment = LiveManager.getUiController();
            if (isChecked) {
                if (LiveStatus.living) {
                    fragment.showLiveInfo(DuRecorderApplication.getAppContext());
                    LiveEventReporter.reportInfoOpen("YouTube");
                }
            } else {
                fragment.hideLiveInfo(DuRecorderApplication.getAppContext());
                LiveEventReporter.reportInfoClose("YouTube");
            }
            LiveSettings.getInstance().setLiveNotifySlideIn(isChecked);
        });
        // The audio choice is applied to the running platform service and persisted, then reported
        // as open or close.
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LiveManager.getPlatformService().setAudioEnabled(isChecked);
            LiveSettings.getInstance().setLiveNotifyAllowed(isChecked);
            if (isChecked) {
                LiveEventReporter.reportAudioOpen("YouTube");
            } else {
                LiveEventReporter.reportAudioClose("YouTube");
            }
        });
        // Enabling the brush also closes the dialog; disabling it leaves the dialog open.
        brushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                LiveEventReporter.reportDrawOpen();
                BrushManager.enableBrush(context);
                dismiss();
            } else {
                BrushManager.disableBrush(context);
            }
        });
    }

    /**
     * Shows or hides the floating camera through the application context, then reports the change;
     * used by the camera switch and by the permission grant callback.
     */
    private void switchCamera(boolean isChecked){
        if (isChecked) {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).show();
            LiveEventReporter.reportCameraOpen("YouTube");
        } else {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).hide();
            LiveEventReporter.reportCameraClose("YouTube");
        }
    }

    /**
     * Row taps are ignored while the matching switch is disabled; performClick runs the switch's
     * own handling, including the camera interceptor.
     */
    private void clickCamera() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickLiveInfo() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void clickAudio() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    /**
     * This one is gated on the brush row's enabled state rather than the switch's.
     */
    private void clickBrush() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    /**
     * The share event is reported before the text is built, so it is logged even when no link
     * exists; with no channel URL only a log line is written. The dialog is dismissed in both
     * cases.
     */
    private void shareLive() {
        LiveEventReporter.reportShareLive("YouTube", "tool");
        String url = getShareText();
        if (!TextUtils.isEmpty(url)) {
            // Both share callbacks are empty, so the outcome of the share sheet is not acted on
            // here.
            MediaNavigator.shareText(context, url, new ShareDialogHelper.ShareListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onShared(String s, String s1, String s2) {

                }
            });
        } else {
            Logger.info("Share Live", "Share Live Link is null.");
        }
        dismiss();
    }

    /**
     * Closes the dialog first, then launches the component layout activity for five view types in
     * the current orientation.
     */
    private void openComponents() {
        dismiss();

        ArrayList<Integer> viewTypeList = new ArrayList<>();
        viewTypeList.add(8);
        viewTypeList.add(4);
        viewTypeList.add(2);
        viewTypeList.add(1);
        viewTypeList.add(16);

        // Orientation comes from this context's configuration; the report passes !landscape, so a
        // portrait screen is reported as true.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        new LiveComponentLocationActivity.Builder()
                .setViewIdList(viewTypeList)
                .setScreenRotate(true)
                .setLandscape(landscape)
                .setShowToUser(false)
                .setTransparentBackground(true)
                .setAutoShowTools(true)
                .setBroadcasterState(true)
                .setLiveState(true)
                .launch(context);

        LiveToolsEvents.reportOrientationChoice("youtube_live_window_tool", !landscape);
    }

    /**
     * Matches the tapped row by identity and routes to its handler; taps on any other view do
     * nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == liveInfoItem) {
                clickLiveInfo();
            } else if (v == audioItem) {
                clickAudio();
            } else if (v == brushItem) {
                clickBrush();
            } else if (v == shareItem) {
                shareLive();
            } else if (v == cameraItem) {
                clickCamera();
            } else if (v == componentsItem) {
                openComponents();
            } else if (v == liveInfoItem) {
                clickLiveInfo();
            }
        }
    };

    /**
     * Keeps the camera and brush switches in line with broadcasts from elsewhere in the app.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String cameraState = intent.getStringExtra("state");
                // For opened and closed states the switch is set from CameraManager's actual state
                // rather than from the broadcast; an error state forces it off and any other state
                // is ignored.
                if (TextUtils.equals(cameraState, "state_closed")
                 || TextUtils.equals(cameraState, "state_opened")) {
                    // check again
                    boolean showing = CameraManager.getInstance(LiveToolsDialog.this.context).isCameraShown();
                    cameraSwitch.setChecked(showing);
                } else if (TextUtils.equals(cameraState, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra reads as false, turning the brush switch off.
                boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enable);
                }
            }
        }
    };

    /**
     * Returns the share message built from the app name and the saved channel URL, or null when
     * that URL is null or empty, which shareLive treats as nothing to share.
     */
    private String getShareText() {
        String gameName = context.getString(R.string.app_name);
        String liveUrl = LiveSettings.getInstance().getLiveChannelUrl();
        if (!TextUtils.isEmpty(liveUrl)) {
            return context.getString(R.string.durec_share_live_stream_detail, gameName, liveUrl);
        }
        return null;
    }

    /**
     * Both actions share one filter and one receiver on the LocalBroadcastManager, so only
     * in-process broadcasts reach it.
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
     * Does nothing when no dialog exists; otherwise dismissing fires the listener that clears
     * instance and unregisters the receiver.
     */
    public static void dismiss(){
        if(instance != null){
            synchronized (LiveToolsDialog.class){
                if(instance != null && instance.dialog != null){
                    instance.dialog.dismiss();
                }
            }
        }
    }
}
