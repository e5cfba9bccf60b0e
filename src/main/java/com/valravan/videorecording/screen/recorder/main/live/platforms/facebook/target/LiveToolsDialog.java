/*
 * Runs a single floating dialog of live-stream tools: camera overlay, live info, audio, brush and
 * sharing the live link. show() builds the instance on first use and displays it. Dismissal
 * unregisters the local broadcast receiver and clears the instance and its context, so the next
 * show() builds a fresh dialog. Switches start from CameraManager, FacebookPrefs and BrushManager
 * state; their listeners apply each change and report an event. The receiver keeps the camera and
 * brush switches in step with changes made elsewhere, and refresh() just closes the current
 * dialog.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target;

import android.Manifest;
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
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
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
     * Set by show() and reset to null by the dismiss listener, so at most one dialog exists
     * between a show and its dismissal.
     */
    private static LiveToolsDialog instance;
    /**
     * Read by the delayed camera re-enable, so that a dialog that has been hidden does not
     * re-enable its switch.
     */
    private static boolean visible;
    private WindowDialog mDialog;
    private LinearLayout itemsLayout;
    // camera
    private View cameraItem;
    private DuSwitchButton cameraSwitch;
    // info
    private View liveInfoItem;
    private DuSwitchButton liveInfoSwitch;
    // audio
    private View audioItem;
    private DuSwitchButton audioSwitch;
    // brush
    private View brushItem;
    private DuSwitchButton brushSwitch;
    // sharelive
    private View shareItem;
    private Context context;

    /**
     * A tap anywhere on a row is forwarded to the matching switch, so row and switch act the same
     * way.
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
            }
        }
    };

    /**
     * The instance is built under the class lock only when none exists. A later call reuses it,
     * and the context passed here is then ignored.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (LiveToolsDialog.class) {
                if (instance == null) {
                    instance = new LiveToolsDialog(context);
                }
            }
        }
        // visible is set only once a dialog is really shown.
        if (instance.mDialog != null) {
            instance.mDialog.show();
            visible = true;
        }
    }

    /**
     * Also called from the dismiss listener; it returns the value that was just stored.
     */
    static boolean setVisible(boolean isVisible) {
        visible = isVisible;
        return visible;
    }

    private LiveToolsDialog(Context context) {
        this.context = context;
        this.mDialog = new WindowDialog(context);
        this.mDialog.setCanceledOnTouchOutside(true);
        this.mDialog.setCancelWhenHomeKeyDown(true);
        this.mDialog.setCloseVisible(true);
        this.mDialog.setTitle(context.getString(R.string.durec_live_tools));
        // Runs on every close, whether by outside touch, the home key, the close button or
        // refresh(). The receiver is unregistered while the context is still set, before the
        // context is cleared.
        this.mDialog.setOnDismissListener(new WindowDialog.WindowDismissListener() {
            @Override
            public void onDismiss(WindowDialog dlg) {
                if (LiveToolsDialog.this.context != null) {
                    unregisterReceiver(LiveToolsDialog.this.context);
                }
                setVisible(false);
                // Dropping the instance makes the next show() rebuild the views with current
                // states.
                LiveToolsDialog.instance = null;
                LiveToolsDialog.this.context = null;
                Logger.info("fltd", "dialog dismiss");
            }
        });
        this.initViews(context);
        this.mDialog.setView(this.itemsLayout);
        // The receiver is registered last, after the switches it writes to exist.
        this.registerReceiver(context);
    }

    private void initViews(final Context context) {
        // Inflated with a null parent because the layout is handed to the WindowDialog through
        // setView.
        this.itemsLayout = (LinearLayout) LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_tools_dialog_layout, null);

        this.cameraItem = this.itemsLayout.findViewById(R.id.live_tools_item_camera);
        this.cameraItem.setOnClickListener(this.itemClickListener);
        this.liveInfoItem = this.itemsLayout.findViewById(R.id.live_tools_item_live_info);
        this.liveInfoItem.setOnClickListener(this.itemClickListener);
        this.audioItem = this.itemsLayout.findViewById(R.id.live_tools_item_audio);
        this.audioItem.setOnClickListener(this.itemClickListener);
        this.brushItem = this.itemsLayout.findViewById(R.id.live_tools_item_brush);
        this.brushItem.setOnClickListener(this.itemClickListener);
        this.shareItem = this.itemsLayout.findViewById(R.id.live_tools_item_share);
        this.shareItem.setOnClickListener(this.itemClickListener);

        this.cameraSwitch = (DuSwitchButton) this.itemsLayout.findViewById(R.id.live_tools_item_camera_switchbtn);
        // Each switch starts from the live state: camera overlay shown, the FacebookPrefs flags,
        // and whether the brush is enabled.
        this.cameraSwitch.setChecked(CameraManager.getInstance(context).isCameraShown());
        this.liveInfoSwitch = (DuSwitchButton) this.itemsLayout.findViewById(R.id.live_tools_item_live_info_switchbtn);
        this.liveInfoSwitch.setChecked(FacebookPrefs.getInstance().isPauseAllowed());
        this.audioSwitch = (DuSwitchButton) this.itemsLayout.findViewById(R.id.live_tools_item_audio_switchbtn);
        this.audioSwitch.setChecked(FacebookPrefs.getInstance().isLiveNotifyAllowed());
        this.brushSwitch = (DuSwitchButton) this.itemsLayout.findViewById(R.id.live_tools_item_brush_switchbtn);
        this.brushSwitch.setChecked(BrushManager.isBrushEnabled());

        // Turning the camera on without the permission asks for it first and swallows the click.
        this.cameraSwitch.setClickInterceptor(willCheck -> {
            if (willCheck == false) {
                if (PermissionChecker.hasPermissions(LiveToolsDialog.this.context,
                        Manifest.permission.CAMERA) == false) {
                    PermissionRequester.requestPermission(LiveToolsDialog.this.context, granted -> {
                        if (granted) {
                            setCameraActive(true);
                        }
                    }, "live_tools_camera", new String[]{Manifest.permission.CAMERA});
                    // The tool dialog is closed while the permission prompt shows; a grant turns
                    // the camera on directly, without touching this switch.
                    LiveToolsDialog.this.refresh();
                    return true;
                }
            }
            return false;
        });
        this.cameraSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                // The switch is disabled for 1000 ms after each change and is re-enabled only if
                // this dialog is still visible. clickCamera checks isEnabled, so taps on the row
                // are ignored during that window too.
                setCameraActive(isChecked);
                cameraSwitch.setEnabled(false);
                cameraSwitch.postDelayed(() -> {
                    if (mDialog != null && visible == true && cameraSwitch != null) {
                        cameraSwitch.setEnabled(true);
                    }
                }, 1000);
            }
        });
        this.liveInfoSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                BaseLiveFragment ui = LiveManager.getUiController();
                if (isChecked) {
                    // Turning info on shows it only during a live stream, but the preference below
                    // is saved in every case.
                    if (LiveStatus.living) {
                        ui.showLiveInfo(DuRecorderApplication.getAppContext());
                        LiveEventReporter.reportInfoOpen("Facebook");
                    }
                } else {
                    ui.hideLiveInfo(DuRecorderApplication.getAppContext());
                    LiveEventReporter.reportInfoClose("Facebook");
                }
                FacebookPrefs.getInstance().setLiveNotifyListed(isChecked);
            }
        });
        this.audioSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                // The audio change goes to the platform service at once and is also saved in
                // FacebookPrefs.
                LiveManager.getPlatformService().setAudioEnabled(isChecked);
                FacebookPrefs.getInstance().setLiveNotifyAllowed(isChecked);
                if (isChecked) {
                    LiveEventReporter.reportAudioOpen("Facebook");
                } else {
                    LiveEventReporter.reportAudioClose("Facebook");
                }
            }
        });
        this.brushSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                if (isChecked) {
                    LiveEventReporter.reportDrawOpen();
                    BrushManager.enableBrush(LiveToolsDialog.this.context);
                    // Turning the brush on closes this dialog; turning it off leaves it open.
                    LiveToolsDialog.this.refresh();
                } else {
                    BrushManager.disableBrush(LiveToolsDialog.this.context);
                }
            }
        });
    }

    /**
     * Uses the application context, because this.context is cleared once the dialog is dismissed.
     */
    private void setCameraActive(boolean isChecked) {
        if (isChecked) {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).show();
            LiveEventReporter.reportCameraOpen("Facebook");
        } else {
            CameraManager.getInstance(DuRecorderApplication.getAppContext()).hide();
            LiveEventReporter.reportCameraClose("Facebook");
        }
    }

    private void clickCamera() {
        if (this.cameraSwitch.isEnabled()) {
            this.cameraSwitch.performClick();
        }
    }

    private void clickLiveInfo() {
        if (this.liveInfoSwitch.isEnabled()) {
            this.liveInfoSwitch.performClick();
        }
    }

    private void clickAudio() {
        if (this.audioSwitch.isEnabled()) {
            this.audioSwitch.performClick();
        }
    }

    private void clickBrush() {
        // Gated on the row's enabled state, not the switch's as the other click handlers are.
        if (this.brushItem.isEnabled()) {
            this.brushSwitch.performClick();
        }
    }

    /**
     * The dialog is closed and the share event is reported even when there is no link or no
     * context. An empty message is only logged.
     */
    private void shareLive() {
        Context context = this.context;
        if (context != null) {
            String message;
            message = buildShareText(context);
            if (!TextUtils.isEmpty(message)) {
                MediaNavigator.shareText(context, message, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String packageName, String className, String displayName) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                Logger.info("Share Live", "Share Live Link is null.");
            }
        }
        this.refresh();
        LiveEventReporter.reportShareLive("Facebook", "tool");
    }

    /**
     * Returns null when no live session link is stored. Otherwise the app name and the link are
     * formatted into the share string resource.
     */
    private String buildShareText(Context context) {
        String str = null;
        String string = context.getString(R.string.app_name);
        String str2 = FacebookPrefs.getInstance().getLiveSessionLink();
        if (!TextUtils.isEmpty(str2)) {
            str = context.getString(R.string.durec_share_live_stream_detail, string, str2);
        }
        return str;
    }

    private void registerReceiver(Context context) {
        // One receiver serves both camera state changes and brush enable changes.
        IntentFilter filter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(this.cameraStateReceiver, filter);
    }

    private void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.cameraStateReceiver);
    }

    /**
     * When the camera opens or closes, the switch is re-read from CameraManager. On an error it is
     * unchecked, and other states are ignored. A brush broadcast without the extra unchecks the
     * brush switch.
     */
    private BroadcastReceiver cameraStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")
                        || TextUtils.equals(state, "state_opened")) {
                    boolean cameraChecked = CameraManager.getInstance(context).isCameraShown();
                    cameraSwitch.setChecked(cameraChecked);
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean brushEnabled = intent.getBooleanExtra("extra_brush_enable",
                        false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(brushEnabled);
                }
            }
        }
    };

    /**
     * Despite its name this only dismisses the current dialog. The dismiss listener then clears
     * the instance, so the next show() rebuilds it with current states.
     */
    public static void refresh() {
        if (instance != null) {
            synchronized (LiveToolsDialog.class) {
                if (instance != null && instance.mDialog != null) {
                    instance.mDialog.dismiss();
                }
            }
        }
    }
}
