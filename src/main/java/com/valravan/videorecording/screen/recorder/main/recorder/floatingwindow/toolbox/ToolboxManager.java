/*
 * Builds and shows one toolbox dialog of switch rows that turn floating features on and off:
 * screenshot, camera, brush, GIF, show-touches (below API 23 only) and watermark. show() lazily
 * creates the single instance. Its constructor builds a list of per-row maps, binds them to a
 * RecyclerView through ToolAdapter and registers a local broadcast receiver. The dismiss listener
 * clears the instance, the shown flag and that receiver, so the next show() rebuilds every row
 * from current preferences. Switch taps flow through per-row interceptors and listeners to the
 * feature managers, and broadcasts from those features flow back through updateItem to refresh a
 * row by its fixed list position.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.toolbox;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.valravan.videorecording.screen.recorder.main.settings.SettingsItems;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.ui.WindowDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SettingsPrefs;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolboxManager {

    /**
     * Created by show() and set back to null by the dialog's dismiss listener, so one instance
     * lives only as long as one dialog.
     */
    private static ToolboxManager instance;

    /**
     * Tracks visibility apart from instance: set true only after dialog.show() runs and false in
     * the dismiss listener.
     */
    private static boolean shown = false;

    /**
     * Double-checked creation: the first call passes its context into the constructor. Later
     * calls, while the instance still exists, reuse that instance and its context and ignore the
     * new argument.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (ToolboxManager.class) {
                if (instance == null) {
                    instance = new ToolboxManager(context);
                }
            }
        }
        // shown becomes true only on the path where a dialog exists and show() was called on it.
        if (instance.dialog != null) {
            instance.dialog.show();
            shown = true;
        }
    }

    /**
     * Does not touch instance or shown itself; the dismiss listener registered in the constructor
     * clears both. Does nothing when no instance exists. Row handlers call this static method to
     * close the toolbox after starting a permission request or a feature.
     */
    public static void dismiss() {
        if (instance != null && instance.dialog != null) {
            instance.dialog.dismiss();
        }
    }

    public static boolean isShowing() {
        return shown;
    }

    private final Context context;

    private WindowDialog dialog;

    private RecyclerView recyclerView;

    /**
     * The same list object is handed to ToolAdapter, so the state updateItem writes here is what a
     * later full bind reads.
     */
    private List<Map<String, Object>> items;

    /**
     * Order matters: the dialog is configured first, then the rows are built (their lambdas
     * capture this instance's context), the adapter is attached, and only then is the receiver
     * registered. Broadcasts can therefore reach updateItem only once recyclerView and items
     * exist.
     */
    private ToolboxManager(Context context) {
        this.context = context;
        dialog = new WindowDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.durec_record_toolbox));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseVisible(true);
        dialog.setOnDismissListener(new WindowDialog.WindowDismissListener() {
            @Override
            public void onDismiss(WindowDialog dialog) {
                Logger.info("ToolsDialog", "toolbox dismiss");
                // Resetting the static instance here is what makes the next show() build a new
                // dialog with freshly read switch states; unregistering pairs with
                // registerReceivers() in the constructor.
                shown = false;
                ToolboxManager.this.instance = null;
                unregisterReceivers();
            }
        });

        // A vertical, non-reversed list with over-scroll effects disabled forms the whole dialog
        // body.
        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        items = buildItems(context.getResources());
        recyclerView.setAdapter(new ToolAdapter(items));
        dialog.setView(recyclerView);
        registerReceivers();
    }

    /**
     * Each row is a map with the keys "whitch" (the row id the adapter matches on), "icon",
     * "text", "switch" (initial Boolean state), and optionally "listener" and "interceptor". Build
     * order fixes the positions the receiver relies on: 0 screenshot, 1 camera, 2 brush, 3 GIF,
     * then show-touches when present, then watermark. A key that is not stored reads back as null
     * in onBindViewHolder.
     */
    private List<Map<String, Object>> buildItems(Resources resources) {
        List<Map<String, Object>> items = new ArrayList<>();
        HashMap<String, Object> screenshot = new HashMap<>(4);
        screenshot.put("whitch", "screenshot");
        screenshot.put("icon", resources.getDrawable(R.drawable.durec_settings_screenshot_selector));
        screenshot.put("text", resources.getString(R.string.durec_common_screenshot));
        screenshot.put("switch", ScreenshotPrefs.isEnabled());
        // The interceptor receives the switch's current state. When the switch is off and storage
        // permission is missing, this code takes over the click: it starts a permission request
        // whose grant callback enables the screenshot window, closes the toolbox and returns true.
        // In every other case it returns false.
        screenshot.put("interceptor", (DuSwitchButton.ClickInterceptor) (checked -> {
            if (!checked && !PermissionChecker.hasPermissions(context, PermissionConstants.STORAGE)) {
                PermissionRequester.requestPermission(context, hasPermission -> {
                    if (hasPermission) {
                        ScreenshotWindowManager.enable(context);
                    }
                }, "record_tools_screenshot", PermissionConstants.STORAGE);
                // The toolbox is closed right after the request is issued; on grant, the callback
                // enables the feature directly rather than through this row's switch.
                dismiss();
                return true;
            } else {
                return false;
            }
        }));

        // No "listener" is stored for this row; the adapter matches "screenshot" and attaches a
        // ScreenshotSwitchListener instead.
        items.add(screenshot);

        HashMap<String, Object> camera = new HashMap<>(4);
        camera.put("whitch", "camera");
        camera.put("icon",
                resources.getDrawable(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_toolbox_camera_icon));
        camera.put("text", resources.getString(R.string.durec_guide_camera));
        camera.put("switch", CameraManager.getInstance(context).isCameraShown());
        // This listener is not bound as is; the adapter wraps it in DebouncedCameraListener.
        // Turning on goes through openCamera(); turning off hides the camera window and reports
        // "camera_close".
        camera.put("listener", (DuSwitchButton.OnCheckedChangeListener) (switchButton, isChecked) -> {
            if (isChecked) {
                openCamera();
            } else {
                CameraManager.getInstance(context).hide();
                reportEvent("camera_close");
            }
        });
        // Same pattern as the screenshot interceptor, but for the CAMERA runtime permission; on
        // grant, openCamera() runs.
        camera.put("interceptor", (DuSwitchButton.ClickInterceptor) (checked -> {
            if (!checked && !PermissionChecker.hasPermissions(context, "android.permission.CAMERA")) {
                PermissionRequester.requestPermission(context, hasPermission -> {
                    if (hasPermission) {
                        openCamera();
                    }
                }, "record_tools_camera", new String[]{"android.permission.CAMERA"});
                dismiss();
                return true;
            } else {
                return false;
            }
        }));

        items.add(camera);

        // The brush row stores no interceptor, so setClickInterceptor receives null for it.
        HashMap<String, Object> brush = new HashMap<>(4);
        brush.put("whitch", "brush");
        brush.put("icon", resources.getDrawable(R.drawable.durec_settings_brush_selector));
        brush.put("text", resources.getString(R.string.durec_settings_brush));
        brush.put("switch", BrushManager.isBrushEnabled());
        // Enabling the brush also closes the toolbox; disabling it leaves the toolbox open.
        brush.put("listener", (DuSwitchButton.OnCheckedChangeListener) (switchButton, isChecked) -> {
            if (isChecked) {
                BrushManager.enableBrush(context);
                reportEvent("draw_open");
                dismiss();
            } else {
                BrushManager.disableBrush(context);
                reportEvent("draw_close");
            }
        });

        items.add(brush);

        // Like the screenshot row, this row has a storage-permission interceptor and no stored
        // listener; the adapter supplies a GifSwitchListener, which runs a slide animation before
        // enabling.
        HashMap<String, Object> gifRecorder = new HashMap<>(4);
        gifRecorder.put("whitch", "gif");
        gifRecorder.put("icon", resources.getDrawable(R.drawable.durec_settings_gifrecord_selector));
        gifRecorder.put("text", resources.getString(R.string.durec_gif_recorder));
        gifRecorder.put("switch", GifFloatManager.isGifEnabled());
        gifRecorder.put("interceptor", (DuSwitchButton.ClickInterceptor) (checked -> {
            if (!checked && !PermissionChecker.hasPermissions(context, PermissionConstants.STORAGE)) {
                PermissionRequester.requestPermission(context, hasPermission -> {
                    if (hasPermission) {
                        GifFloatManager.enableGif(context);
                    }
                }, "record_tools_gif", PermissionConstants.STORAGE);
                dismiss();
                return true;
            } else {
                return false;
            }
        }));

        items.add(gifRecorder);

        // When this row is added it takes position 4 and pushes watermark to 5; the receiver
        // addresses neither position.
        if (Build.VERSION.SDK_INT < 23) {
            HashMap<String, Object> showTouch = new HashMap<>(4);
            showTouch.put("whitch", "touch");
            showTouch.put("icon", resources.getDrawable(R.drawable.durec_settings_showtouch_selector));
            showTouch.put("text", resources.getString(R.string.durec_setting_show_touches));
            // The initial state comes from SettingsItems.isMicEnabled(), and the listener writes
            // the same flag with setMicEnabled.
            showTouch.put("switch", SettingsItems.isMicEnabled());
            showTouch.put("listener", new DuSwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                    SettingsItems.setMicEnabled(isChecked);
                    // "show_touches" is set to 1 only when the switch is on and
                    // FloatingWindowManager reports an ongoing recording. Turning on while not
                    // recording writes 0, yet the broadcast below still carries true.
                    if (isChecked && FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isRecording()) {
                        SettingsPrefs.putInt(context, "show_touches", 1);
                    } else {
                        SettingsPrefs.putInt(context, "show_touches", 0);
                    }
                    // Other components learn of the change through this local broadcast, which
                    // carries the new state in "extra_show_touch_enable".
                    Intent intent = new Intent("action_show_touch_enable_change");
                    intent.putExtra("extra_show_touch_enable", isChecked);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    if (isChecked) {
                        reportEvent("touch_open");
                    } else {
                        reportEvent("touch_close");
                    }
                }
            });

            items.add(showTouch);
        }

        HashMap<String, Object> watermark = new HashMap<>(4);
        watermark.put("whitch", "watermark");
        watermark.put("icon", resources.getDrawable(R.drawable.durec_settings_watermark_selector));
        watermark.put("text", resources.getString(R.string.durec_watermark));
        watermark.put("switch", AppPrefs.isWatermarkEnabled());
        // Saves the flag in AppPrefs, broadcasts it locally under "action_watermark_enable_change"
        // and reports it. On every toggle, on or off, it also sets the allow-overlay-window-mode
        // preference to true.
        watermark.put("listener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                AppPrefs.setWatermarkEnabled(isChecked);
                Intent intent = new Intent("action_watermark_enable_change");
                intent.putExtra("extra_watermark_enable", isChecked);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (isChecked) {
                    reportEvent("watermark_open");
                } else {
                    reportEvent("watermark_close");
                }
                AppPrefs.setAllowOverlayWindowMode(true);
            }
        });

        items.add(watermark);

        return items;
    }

    /**
     * Every toolbox event is reported under "settings_details", with the action name as the value
     * and "toolbox" as the third argument.
     */
    private void reportEvent(String action) {
        ReportUtils.reportKeyValue("settings_details", action, "toolbox");
    }

    /**
     * Called from the receiver with a fixed position. It returns early when the list or adapter is
     * absent, or when items holds three or fewer entries. Otherwise it stores the state in the row
     * map, so a later full bind keeps it. It then notifies with the Boolean as payload, which the
     * payload overload of onBindViewHolder applies to the switch alone. Example: a brush broadcast
     * with true sets items.get(2) "switch" to true and calls notifyItemChanged(2, true).
     */
    private void updateItem(boolean checked, int position) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        if (items == null || items.size() <= 3) {       // screenshot, camera, brush, gif...
            return;
        }
        items.get(position).put("switch", checked);
        recyclerView.getAdapter().notifyItemChanged(position, checked);
    }

    /**
     * Raw adapter over the row maps; every holder it creates and binds is a ToolViewHolder.
     */
    private class ToolAdapter extends RecyclerView.Adapter {

        private final List<Map<String, Object>> items;

        /**
         * Caches the row's views, looked up by id in the inflated layout; rootView is the whole
         * row and serves as a larger tap target.
         */
        class ToolViewHolder extends RecyclerView.ViewHolder {

            private final View rootView;
            public final ImageView icon;
            public final TextView title;
            public final DuSwitchButton switchButton;

            public ToolViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.text);
                switchButton = (DuSwitchButton) itemView.findViewById(R.id.switchbtn);
            }
        }

        public ToolAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the toolbox context and attachToRoot false, so RecyclerView adds the
            // view itself.
            LayoutInflater inflater = LayoutInflater.from(context);
            return new ToolViewHolder(inflater.inflate(R.layout.durec_toolbox_dialog_content_layout, parent, false));
        }

        /**
         * Partial bind: a null or empty payload list falls back to a full bind. Otherwise only the
         * first payload, the Boolean passed by updateItem, is applied to the switch, and icon,
         * text and listeners stay as they were.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if (payloads == null || payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                ToolViewHolder toolViewHolder = (ToolViewHolder) holder;
                toolViewHolder.switchButton.setChecked((Boolean) payloads.get(0));
            }
        }

        /**
         * Full bind from the row map: the interceptor is set before the checked state is restored,
         * and the checked-change listener is attached after it.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Map<String, Object> item = items.get(position);
            ToolViewHolder toolViewHolder = (ToolViewHolder) holder;
            toolViewHolder.icon.setImageDrawable((Drawable) item.get("icon"));
            toolViewHolder.title.setText((String) item.get("text"));
            toolViewHolder.switchButton.setClickInterceptor((DuSwitchButton.ClickInterceptor) item.get("interceptor"));
            toolViewHolder.switchButton.setChecked((Boolean) item.get("switch"));
            DuSwitchButton.OnCheckedChangeListener listener = (DuSwitchButton.OnCheckedChangeListener) item.get("listener");
            // Rows are told apart by their "whitch" id. Camera gets its stored listener wrapped in
            // a debounce. GIF and screenshot each get a new animation listener anchored on the row
            // icon, created on every full bind. All other rows get their stored listener, which
            // may be null.
            if (TextUtils.equals((CharSequence) item.get("whitch"), "camera")) {
                toolViewHolder.switchButton.setOnCheckedChangeListener(new DebouncedCameraListener(toolViewHolder.switchButton, listener));
            } else if (TextUtils.equals((CharSequence) item.get("whitch"), "gif")) {
                toolViewHolder.switchButton.setOnCheckedChangeListener(new GifSwitchListener(toolViewHolder.icon));
            } else if (TextUtils.equals((CharSequence) item.get("whitch"), "screenshot")) {
                toolViewHolder.switchButton.setOnCheckedChangeListener(new ScreenshotSwitchListener(toolViewHolder.icon));
            } else {
                toolViewHolder.switchButton.setOnCheckedChangeListener(listener);
            }
            // Row taps are forwarded to the switch only while it is enabled, so the camera
            // debounce also blocks taps on the row.
            toolViewHolder.rootView.setOnClickListener(v -> {
                if (toolViewHolder.switchButton.isEnabled()) {
                    toolViewHolder.switchButton.performClick();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Forwards the change first, then disables the switch and re-enables it 1000 ms later
         * through a delayed post on the same view, so a second toggle within that second cannot
         * reach the camera row.
         */
        class DebouncedCameraListener implements DuSwitchButton.OnCheckedChangeListener {

            private final View target;
            private final DuSwitchButton.OnCheckedChangeListener listener;

            DebouncedCameraListener(View target, DuSwitchButton.OnCheckedChangeListener listener) {
                this.target = target;
                this.listener = listener;
            }

            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean checked) {
                listener.onCheckedChanged(switchButton, checked);
                target.setEnabled(false);
                target.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        target.setEnabled(true);
                    }
                }, 1000);
            }
        }

        /**
         * Turning on shows a full-screen floating overlay, places a GIF icon at the row icon's
         * screen position and animates its translationX to 20 before enabling the GIF window.
         * Turning off disables the window at once.
         */
        class GifSwitchListener implements DuSwitchButton.OnCheckedChangeListener {

            private View anchor;
            private FloatingWindow tooltip;
            private ImageView gifIcon;

            /**
             * Each listener builds its own overlay, sized to the full screen from DensityUtil,
             * with the durec_toolbox_gif_item layout filling it; the anonymous FloatingWindow
             * returns a null tag.
             */
            GifSwitchListener(View anchor) {
                this.anchor = anchor;
                Context context = anchor.getContext();
                tooltip = new FloatingWindow(context) {
                    @Override
                    protected String getTag() {
                        return null;
                    }
                };
                tooltip.setHeight(DensityUtil.getScreenHeight(context));
                tooltip.setWidth(DensityUtil.getScreenWidth(context));
                View contentView = LayoutInflater.from(context)
                        .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_toolbox_gif_item, null);
                contentView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gifIcon = (ImageView) contentView.findViewById(R.id.durec_gif_icon);
                tooltip.setContentView(contentView);
            }

            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                if (isChecked) {
                    // The anchor's location is read before the overlay is shown; its y, with x 0,
                    // is saved through GifFloatManager.savePosition before the window is enabled.
                    Point pos = DensityUtil.getViewLocation(anchor);
                    tooltip.show();
                    Logger.info("ToolsDialog", "x:" + pos.x + " y:" + pos.y);
                    gifIcon.setX(pos.x);
                    gifIcon.setY(pos.y);
                    gifIcon.setVisibility(View.VISIBLE);
                    GifFloatManager.savePosition(0, pos.y);
                    ViewPropertyAnimator animator = gifIcon.animate();
                    animator.translationX(20);
                    animator.setDuration(500L);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            tooltip.dismiss();
                            GifFloatManager.enableGif(context);
                            reportEvent("gif_open");
                            ToolboxManager.dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                } else {
                    // Turning off needs no overlay: it disables the GIF window, reports
                    // "gif_close" and leaves the toolbox open.
                    GifFloatManager.disableGif(context);
                    reportEvent("gif_close");
                }
            }
        }

        /**
         * Follows the same flow as GifSwitchListener, but for the screenshot window. The overlay
         * here is a code-built FrameLayout holding one wrap-content icon, and the target position
         * goes to ScreenshotWindowManager.setPendingPosition.
         */
        class ScreenshotSwitchListener implements DuSwitchButton.OnCheckedChangeListener {

            private View anchor;
            private FloatingWindow tooltip;
            private ImageView animIcon;

            ScreenshotSwitchListener(View anchor) {
                this.anchor = anchor;
                Context context = anchor.getContext();
                tooltip = new FloatingWindow(context) {
                    @Override
                    protected String getTag() {
                        return null;
                    }
                };
                tooltip.setHeight(DensityUtil.getScreenHeight(context));
                tooltip.setWidth(DensityUtil.getScreenWidth(context));
                FrameLayout contentView = new FrameLayout(context);
                contentView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animIcon = new ImageView(context);
                animIcon.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                animIcon.setImageResource(R.drawable.durec_screenshot_float_anim_icon);
                contentView.addView(animIcon);
                tooltip.setContentView(contentView);
            }

            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                if (isChecked) {
                    Point pos = DensityUtil.getViewLocation(anchor);
                    tooltip.show();
                    Logger.info("ToolsDialog", "x:" + pos.x + " y:" + pos.y);
                    // In a left-to-right layout the icon sits at left 0 in its FrameLayout, so
                    // setX(pos.x) sets translationX to pos.x. With the anchor at x = 300,
                    // animating translationX to 20 slides the icon from x = 300 to x = 20 over 500
                    // ms.
                    animIcon.setX(pos.x);
                    animIcon.setY(pos.y);
                    animIcon.setVisibility(View.VISIBLE);
                    ScreenshotWindowManager.setPendingPosition(0, pos.y);
                    ViewPropertyAnimator animator = animIcon.animate();
                    animator.translationX(20);
                    animator.setDuration(500L);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            tooltip.dismiss();
                            ScreenshotWindowManager.enable(context);
                            reportEvent("screenshot_open");
                            ToolboxManager.dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                } else {
                    ScreenshotWindowManager.disable(context);
                    reportEvent("screenshot_close");
                }
            }
        }
    }

    /**
     * Reaches CameraManager with the application context rather than the dialog's context, then
     * reports "camera_open". Both the camera switch listener and the permission-grant callback use
     * this method.
     */
    private void openCamera() {
        CameraManager.getInstance(DuRecorderApplication.getAppContext()).show();
        reportEvent("camera_open");
    }

    /**
     * Maps local broadcasts to fixed row positions: camera state to 1, brush to 2, GIF to 3,
     * screenshot to 0. A missing boolean extra counts as false.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                // For opened or closed, the real state is read again from CameraManager rather
                // than inferred from the state name; an error forces the switch off, and any other
                // state value is ignored.
                if (TextUtils.equals(state, "state_opened") || TextUtils.equals(state, "state_closed")) {
                    boolean isCameraShown = CameraManager.getInstance(ToolboxManager.this.context).isCameraShown();
                    updateItem(isCameraShown, 1);
                } else if (TextUtils.equals(state, "state_error")) {
                    updateItem(false, 1);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean checked = intent.getBooleanExtra("extra_brush_enable", false);
                updateItem(checked, 2);
            } else if (TextUtils.equals(action, "action_gif_enable_change")) {
                boolean checked = intent.getBooleanExtra("extra_gif_enable", false);
                updateItem(checked, 3);
            } else if (TextUtils.equals(action, "action_screenshot_enable_change")) {
                boolean checked = intent.getBooleanExtra("extra_screenshot_enable", false);
                updateItem(checked, 0);
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent through that same manager
     * in this process arrive; called once, from the constructor.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_screenshot_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Called from the dismiss listener, which undoes the constructor's registration.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
