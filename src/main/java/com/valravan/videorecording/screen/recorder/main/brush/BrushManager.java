/*
 * Runs an on-screen drawing feature as three floating-window modes kept in one static map under
 * the keys "drag", "config" and "drawing": a small draggable icon, a full-screen canvas with a
 * toolbar, and a full-screen color and size picker. Tapping the icon destroys it and shows the
 * drawing window; the color button hides the drawing window and shows the picker; closing the
 * picker destroys it and shows the drawing window again; closing drawing returns to the icon. Each
 * mode change goes through switchBrush, which ignores calls arriving within 500 ms of the last
 * accepted one. The static canvasView is shared by the drawing and config windows and is moved
 * into whichever one is shown, so strokes survive the switch. activateBrush, reached through init
 * or enableBrush, must build the map first, because most public entry points return early while it
 * is null or empty.
 */
package com.valravan.videorecording.screen.recorder.main.brush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotSaver;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Never instantiated; all state is static, so every window and callback in the process shares the
 * same brushes, canvas and timestamps.
 */
public class BrushManager {

    /**
     * Inflated lazily by DrawingBrush.createContainer and moved by attachView into the drawing or
     * config window being shown; only DrawingBrush.destroy detaches and clears it.
     */
    private static CanvasView canvasView;
    /**
     * Set on each activateBrush; used by the toolbar's screenshot button and to unregister
     * saveListener in pauseBrushes.
     */
    private static ScreenshotSaver screenshotSaver;

    /**
     * Reused for every attachView call, so the canvas always fills the container it joins.
     */
    private static final ViewGroup.LayoutParams fullScreenParams
            = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Time of the last switch that switchBrush accepted; used for its 500 ms debounce.
     */
    private static long lastSwitchTime = 0;

    /**
     * Written by restoreLastBrush and read by resumeCurrentBrush; pauseBrushes does not reset it.
     */
    private static String currentBrush;

    /**
     * Registered in activateBrush. While a screenshot is taken it hides the drag icon and the
     * drawing toolbar, then onEnd brings back only the one that was visible when the screenshot
     * started.
     */
    private static ScreenshotSaver.SaveListener saveListener = new ScreenshotSaver.SaveListener() {

        // brush that was showing when the screenshot started, shown again when it ends
        String lastBrush;

        @Override
        public void onStart() {
            // Cleared first so that if neither brush was showing, onEnd restores nothing.
            lastBrush = null;
            if (brushes == null) {
                return;
            }
            DragBrush dragBrush = (DragBrush) brushes.get("drag");
            if (dragBrush != null && dragBrush.window != null) {
                // If both report showing, lastBrush ends as "drawing" because that check runs
                // second.
                if (dragBrush.isShowing(null)) {
                    lastBrush = "drag";
                }
                // Calls the window directly rather than hide(), so DragBrush.showing stays true
                // and isBrushActive still reports the icon as active during the screenshot.
                dragBrush.window.dismiss();
            }
            DrawingBrush drawingBrush = (DrawingBrush) brushes.get("drawing");
            if (drawingBrush != null && drawingBrush.toolbar != null) {
                if (drawingBrush.isShowing(null)) {
                    lastBrush = "drawing";
                    // Only the toolbar is hidden; the canvas and its strokes stay on screen.
                    // INVISIBLE keeps the toolbar's layout space, so nothing shifts when it comes
                    // back.
                    drawingBrush.toolbar.setVisibility(View.INVISIBLE);
                }
            }
        }
        @Override
        public void onEnd() {
            if (brushes == null) {
                return;
            }
            if ("drag".equals(lastBrush)) {
                DragBrush dragBrush = (DragBrush) brushes.get("drag");
                if (dragBrush != null && dragBrush.window != null) {
                    dragBrush.window.show();
                }
            }

            if ("drawing".equals(lastBrush)) {
                DrawingBrush drawingBrush = (DrawingBrush) brushes.get("drawing");
                if (drawingBrush != null && drawingBrush.toolbar != null) {
                    drawingBrush.toolbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Package-private entry for DragCallback, which persists the icon position after a fling.
     */
    static void savePosition(int x, int y) {
        storePosition(x, y);
    }

    /**
     * A View can have only one parent, and adding it to a second one throws IllegalStateException,
     * so the canvas is always removed from its current window first. A null container means detach
     * only, which is what DrawingBrush.destroy relies on.
     */
    private static void attachView(View view, ViewGroup container) {
        if (view == null) {
            return;
        }
        ViewParent oldParent = view.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(view);
        }
        if (container == null) {
            return;
        }
        // Index 0 draws the canvas beneath the container's other children, so the toolbar or
        // config controls stay on top of the strokes.
        container.addView(view, 0, fullScreenParams);
    }

    /**
     * data must not be null. A missing "brush_type" gives a null type that matches no key, so
     * activateBrush destroys every brush and shows none.
     */
    public static void init(Context context, Bundle data) {
        activateBrush(context, data.getString("brush_type"));
    }

    /**
     * Created lazily in activateBrush and never set back to null; pauseBrushes only empties it.
     */
    private static Map<String, BrushMode> brushes;

    /**
     * Only missing entries are created, so existing brush objects and their windows are reused. At
     * most one key can equal activeBrushType, so at most one brush is shown and all the others are
     * destroyed. For example, enableBrush passes "drawing": the drawing window is shown, and the
     * drag and config windows are dismissed and dropped.
     */
    private static void activateBrush(Context context, String activeBrushType) {
        // Uses the application context so the windows created below do not hold on to a
        // short-lived caller context.
        context = context.getApplicationContext();

        if (brushes == null) {
            brushes = new HashMap<>(4);
        }
        if (!brushes.containsKey("drag")) {
            brushes.put("drag", new DragBrush());
        }
        if (!brushes.containsKey("config")) {
            brushes.put("config", new ConfigBrush());
        }
        if (!brushes.containsKey("drawing")) {
            brushes.put("drawing", new DrawingBrush());
        }

        for (String brushType : brushes.keySet()) {
            BrushMode brushMode = brushes.get(brushType);
            if (TextUtils.equals(brushType, activeBrushType)) {
                brushMode.createContainer(context);
            } else {
                brushMode.destroy(context);
            }
        }


        // The listener is added again on every activation; pauseBrushes removes it.
        screenshotSaver = ScreenshotSaver.getInstance(context);
        screenshotSaver.addListener(saveListener);
    }

    /**
     * Returns false when the feature is disabled, no brushes exist, the type is null or unknown.
     * Otherwise it returns the brush's own showing flag, which the brushes set in createContainer
     * and clear in hide or destroy.
     */
    public static boolean isBrushActive(Context context, String brushType) {
        if (!isBrushEnabled()) {
            return false;
        }
        if (brushes == null || brushes.size() == 0) {
            return false;
        }
        if (brushType != null) {
            BrushMode brush = brushes.get(brushType);
            if (brush == null) {
                return false;
            }
            return brush.isShowing(context);
        }
        return false;
    }

    /**
     * Hides every existing brush but keeps its window object, so a later createContainer reuses
     * the same window, its views and, for the icon, its position.
     */
    public static void resumeBrushes(Context context) {
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        context = context.getApplicationContext();

        if (brushes.containsKey("drag")) {
            brushes.get("drag").hide(context);
        }
        if (brushes.containsKey("config")) {
            brushes.get("config").hide(context);
        }
        if (brushes.containsKey("drawing")) {
            brushes.get("drawing").hide(context);
        }
    }

    /**
     * Destroys all three brushes, empties the map and unregisters saveListener. Afterwards
     * isBrushActive, resumeBrushes, restoreLastBrush, resumeCurrentBrush and
     * onConfigurationChanged all return early until activateBrush fills the map again.
     */
    public static void pauseBrushes(Context context) {
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        context = context.getApplicationContext();

        if (brushes.containsKey("drag")) {
            brushes.get("drag").destroy(context);
        }
        if (brushes.containsKey("config")) {
            brushes.get("config").destroy(context);
        }
        if (brushes.containsKey("drawing")) {
            brushes.get("drawing").destroy(context);
        }
        brushes.clear();

        if (screenshotSaver != null) {
            screenshotSaver.removeListener(saveListener);
        }
    }

    /**
     * Persists the enabled flag, opens straight into the drawing brush, and announces the change
     * through LocalBroadcastManager, so only receivers in this process get it.
     */
    public static void enableBrush(Context context) {
        BrushSettings.setEnabled(true);
        activateBrush(context, "drawing");

        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Resets the stored icon position to the left edge at half the screen height before tearing
     * down; on a 1920-pixel-tall screen that stores (0, 960). This is the same default
     * DragBrush.createContainer uses. The next time the icon is built, it appears there.
     */
    public static void disableBrush(Context context) {
        BrushSettings.setEnabled(false);
        storePosition(0, DensityUtil.getScreenHeight(context) / 2);
        pauseBrushes(context);

        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isBrushEnabled() {
        return BrushSettings.isEnabled();
    }

    // oldBrushAction: 1 hides the old brush, 2 destroys it
    private static void switchBrush(Context context, String oldBrush, String newBrush,
                                    int oldBrushAction) {
        // Debounce: a call within 500 ms of the last accepted switch is dropped entirely. A switch
        // at t=1000 is accepted, one at t=1300 is ignored, and one at t=1600 is accepted. brushes
        // is non-null here, because the windows that call this are only created by activateBrush
        // after it builds the map.
        if (System.currentTimeMillis() - lastSwitchTime < 500) {
            return;
        }
        // The time is recorded before the keys are looked up, so even a switch whose brushes are
        // missing starts a new 500 ms window.
        lastSwitchTime = System.currentTimeMillis();

        // Action 1 keeps the old brush's window for quick reuse (drawing to config). Action 2
        // drops it (drawing to drag, config to drawing, drag to drawing). Any other value leaves
        // the old brush untouched.
        if (oldBrushAction == 1) {
            BrushMode oldBrushMode = brushes.get(oldBrush);
            if (oldBrushMode != null) {
                oldBrushMode.hide(context);
            }
        } else if (oldBrushAction == 2) {
            BrushMode oldBrushMode = brushes.get(oldBrush);
            if (oldBrushMode != null) {
                oldBrushMode.destroy(context);
            }
        }

        // createContainer builds the new brush's window if it has none and then shows it.
        BrushMode newBrushMode = brushes.get(newBrush);
        if (newBrushMode != null) {
            newBrushMode.createContainer(context);
        }
    }

    private static void storePosition(int x, int y) {
        BrushSettings.setPositionX(x);
        BrushSettings.setPositionY(y);
    }

    /**
     * Records which brush is visible, checking in the order drag, drawing, config. The drawing or
     * config window is hidden, but the drag icon is left on screen. If none is showing,
     * currentBrush keeps its previous value. resumeCurrentBrush later reopens what was recorded
     * here.
     */
    public static void restoreLastBrush(Context context) {
        if (!isBrushEnabled()) {
            return;
        }
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        context = context.getApplicationContext();

        BrushMode brush = brushes.get("drag");
        if (brush != null && brush.isShowing(context)) {
            currentBrush = "drag";
            return;
        }

        brush = brushes.get("drawing");
        if (brush != null && brush.isShowing(context)) {
            currentBrush = "drawing";

            // Fetches the same object already held in brush; the null check can only pass.
            brush = brushes.get("drawing");
            if (brush != null) {
                brush.hide(context);
            }
            return;
        }

        brush = brushes.get("config");
        if (brush != null && brush.isShowing(context)) {
            currentBrush = "config";

            brush = brushes.get("config");
            if (brush != null) {
                brush.hide(context);
            }
        }
    }

    /**
     * Reopens only the drawing or config brush. "drag" or null does nothing, because
     * restoreLastBrush never hides the icon. Since those windows were only hidden, createContainer
     * reuses them rather than building new ones.
     */
    public static void resumeCurrentBrush(Context context) {
        if (!isBrushEnabled()) {
            return;
        }
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        context = context.getApplicationContext();

        if ("drawing".equals(currentBrush)) {
            BrushMode brush = brushes.get("drawing");
            if (brush != null) {
                brush.createContainer(context);
            }
        } else if ("config".equals(currentBrush)) {
            BrushMode brush = brushes.get("config");
            if (brush != null) {
                brush.createContainer(context);
            }
        }
    }

    /**
     * Forwarded only to the drag icon. The drawing and config windows use MATCH_PARENT sizes, and
     * their handlers are empty.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (!isBrushEnabled()) {
            return;
        }
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        BrushMode brush = brushes.get("drag");
        if (brush == null) {
            return;
        }
        brush.onConfigurationChanged(newConfig);
    }

    /**
     * Each implementation builds its window lazily in createContainer, hide dismisses but keeps
     * the window, and destroy dismisses and drops it. isShowing reports a flag set by these calls,
     * not the window's own state; none of the shown implementations read its context argument.
     */
    interface BrushMode {
        void createContainer(Context context);
        void onConfigurationChanged(Configuration conf);
        void hide(Context context);
        void destroy(Context context);
        boolean isShowing(Context context);
    }

    /**
     * Full-screen canvas plus toolbar. The toolbar field is set from the inflated layout and read
     * directly by saveListener.
     */
    static class DrawingBrush implements BrushMode {

        private DrawingWindow window;
        private View toolbar;
        private boolean showing;

        @Override
        public void createContainer(Context context) {
            // Inflated with no parent; DrawingWindow.show or ConfigWindow.show attaches it later.
            // Once created, the canvas is shared by both windows until destroy clears it.
            if (canvasView == null) {
                canvasView = (CanvasView) LayoutInflater.from(context)
                        .inflate(R.layout.durec_brush_canvasview, null);
            }
            if (window == null) {
                window = new DrawingWindow(context);
            }
            window.show();
            showing = true;
        }

        @Override
        public void hide(Context context) {
            if (window != null) {
                window.dismiss();
            }
            showing = false;
        }

        /**
         * Besides dropping the window, this detaches and forgets the shared canvas, so the next
         * createContainer inflates a new one.
         */
        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            showing = false;

            if (canvasView != null) {
                attachView(canvasView, null);
            }
            canvasView = null;
        }

        @Override
        public boolean isShowing(Context context) {
            return showing;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        /**
         * Built once per DrawingBrush window object; hide keeps it, destroy drops it.
         */
        class DrawingWindow extends FloatingWindow {

            private FrameLayout container;
            private ImageView eraserButton;

            /**
             * The container null check means the layout is inflated and wired only once per
             * window. contentView is passed only to resolve layout parameters, with attachToRoot
             * false, and setContentView does the actual attaching.
             */
            private void initViews(final Context context) {
                if (container == null) {
                    container = (FrameLayout) LayoutInflater.from(context)
                            .inflate(R.layout.durec_brush_drawing, contentView, false);

                    // Written to the enclosing DrawingBrush, not to this window, so saveListener
                    // can reach the toolbar through the brush.
                    toolbar = container.findViewById(R.id.durec_brush_drawing_toolbar);
                    toolbar.setVisibility(View.VISIBLE);

                    // The analytics event is sent even when no ScreenshotSaver is set.
                    container.findViewById(R.id.durec_brush_drawing_screenshot).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (screenshotSaver != null) {
                                screenshotSaver.takeScreenshot();
                                screenshotSaver.setSource("brush");
                            }
                            reportScreenshot();
                        }
                    });

                    eraserButton = (ImageView) container.findViewById(R.id.durec_brush_drawing_eraser);
                    eraserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (canvasView == null) {
                                return;
                            }
                            // toggleMode returns the new mode. Mode 0 shows the normal eraser icon
                            // and mode 1 the selected one; any other value leaves the icon
                            // unchanged.
                            int mode = canvasView.toggleMode();
                            if (mode == 0) {
                                eraserButton.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_brush_eraser_normal);
                                reportRubberCancel();
                            } else if (mode == 1) {
                                eraserButton.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_brush_eraser_selected);
                                reportRubberClick();
                            }
                        }
                    });

                    container.findViewById(R.id.durec_brush_drawing_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (canvasView != null) {
                                // Called on every cancel tap, even when there is nothing to
                                // revoke.
                                canvasView.revoke();
                            }
                            reportDrawCancel();
                        }
                    });

                    container.findViewById(R.id.durec_brush_drawing_pick).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Action 1 hides the drawing window instead of destroying it, so the
                            // canvas and its strokes stay alive and move into the config window.
                            switchBrush(context, "drawing", "config", 1);

                            reportDrawColor();
                        }
                    });

                    container.findViewById(R.id.durec_brush_drawing_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Action 2 runs DrawingBrush.destroy, which also drops the shared
                            // canvas, so the strokes are gone when drawing is reopened.
                            switchBrush(context, "drawing", "drag", 2);

                            reportDrawExit();
                        }
                    });

                    // Handles back when the key reaches the container. getBackKeyListener below
                    // makes the same switch, and the 500 ms debounce in switchBrush keeps a back
                    // press that reaches both from switching twice.
                    container.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                switchBrush(context, "drawing", "drag", 2);
                                return true;
                            }
                            return false;
                        }
                    });
                }
                setContentView(container);
            }

            public DrawingWindow(Context context) {
                super(context);
                initViews(context);
            }

            @Override
            protected String getTag() {
                return "brush_drawing";
            }

            @Override
            protected int getDefaultFlags() {
                // The window covers the whole screen, including the status bar area, so drawing
                // can reach every edge.
                return WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            /**
             * Back behaves like the close button: drawing is destroyed and the drag icon returns.
             */
            @Override
            protected BackKeyListener getBackKeyListener() {
                return new BackKeyListener() {
                    @Override
                    public void onBackKey() {
                        switchBrush(context, "drawing", "drag", 2);
                    }
                };
            }

            /**
             * Moves the shared canvas into this window, taking it out of the config window if it
             * is there. It reapplies the stored color and width, and updates the eraser icon to
             * match the canvas mode, because the config window may have changed it.
             */
            @Override
            public void show() {
                if (canvasView != null) {
                    attachView(canvasView, container);
                    canvasView.setColor(BrushSettings.getColor());
                    canvasView.setWidth(BrushSettings.getSize());
                    int mode = canvasView.getMode();
                    if (mode == 0) {
                        eraserButton.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_brush_eraser_normal);
                    } else if (mode == 1) {
                        eraserButton.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_brush_eraser_selected);
                    }
                }
                super.show();
            }
        }

        /**
         * These helpers each send one "record_details" key through ReportUtils; reportScreenshot
         * also sends a click event through EventReporter.
         */
        private void reportDrawColor() {
            ReportUtils.reportKeyValue("record_details", "draw_color", null);
        }

        private void reportDrawCancel() {
            ReportUtils.reportKeyValue("record_details", "draw_cancel", null);
        }

        private void reportDrawExit() {
            ReportUtils.reportKeyValue("record_details", "draw_exit", null);
        }

        private void reportRubberClick() {
            ReportUtils.reportKeyValue("record_details", "rubber_click", null);
        }

        private void reportRubberCancel() {
            ReportUtils.reportKeyValue("record_details", "rubber_cancel", null);
        }

        void reportScreenshot() {
            ReportUtils.reportKeyValue("record_details", "screenshot", "brush");
            EventReporter.clickScreenshot("brush_window");
        }
    }

    /**
     * Full-screen picker for stroke color and width. While open, it also holds the shared canvas,
     * so changes apply to it live.
     */
    private static class ConfigBrush implements BrushMode {

        private ConfigWindow window;
        private boolean showing;

        @Override
        public void createContainer(Context context) {
            if (window == null) {
                // The window is built once and reused after hide; only destroy forces a new one.
                window = new ConfigWindow(context);
            }
            window.show();
            showing = true;
        }

        @Override
        public void hide(Context context) {
            if (window != null) {
                window.dismiss();
            }
            showing = false;
        }

        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            showing = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return showing;
        }

        @Override
        public void onConfigurationChanged(Configuration conf) {

        }

        class ConfigWindow extends FloatingWindow {

            private FrameLayout container;

            /**
             * Inflated with a null parent, so the root's XML layout parameters are not applied;
             * the window size comes from getDefaultWidth and getDefaultHeight instead. The
             * container null check keeps listeners from being wired twice.
             */
            private void initViews(final Context context) {
                if (container == null) {
                    container = (FrameLayout) LayoutInflater.from(context)
                            .inflate(R.layout.durec_brush_config_and_preview, null);

                    ConfigView configView = (ConfigView) container.findViewById(R.id.durec_brush_config_config);
                    configView.setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Destroys the config window and shows the drawing window again. The
                            // drawing window was only hidden when the picker opened, so the same
                            // toolbar is reused.
                            switchBrush(context, "config", "drawing", 2);

                            reportColorClose();
                        }
                    });
                    // Size and color go straight to the canvas; both checks skip the canvas when
                    // none exists, but the analytics event is still sent.
                    configView.setConfigChangeListener(new ConfigView.ConfigChangeListener() {
                        @Override
                        public void onSizeChange(int size) {
                            if (canvasView != null) {
                                canvasView.setWidth(size);
                            }

                            reportDrawSize();
                        }

                        @Override
                        public void onColorChange(int color) {
                            if (canvasView != null) {
                                canvasView.setColor(color);
                                // leave eraser mode when a color is picked
                                if (canvasView.getMode() == 1) {
                                    // The drawing toolbar's eraser icon is only brought in line
                                    // when DrawingWindow.show next reads getMode.
                                    canvasView.toggleMode();
                                }
                            }
                            reportColorChoose();
                        }
                    });
                }
                setContentView(container);
            }

            public ConfigWindow(Context context) {
                super(context);
                initViews(context);
            }

            @Override
            protected String getTag() {
                return "brush_config";
            }

            @Override
            protected int getDefaultFlags() {
                return WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected BackKeyListener getBackKeyListener() {
                return new BackKeyListener() {
                    @Override
                    public void onBackKey() {
                        switchBrush(context, "config", "drawing", 2);
                    }
                };
            }

            /**
             * Moves the shared canvas into the picker and reapplies the stored color and width
             * before showing.
             */
            @Override
            public void show() {
                if (canvasView != null) {
                    attachView(canvasView, container);
                    canvasView.setColor(BrushSettings.getColor());
                    canvasView.setWidth(BrushSettings.getSize());
                }
                super.show();
            }
        }

        private void reportDrawSize() {
            ReportUtils.reportKeyValue("record_details", "draw_size", null);
        }

        private void reportColorChoose() {
            ReportUtils.reportKeyValue("record_details", "color_choose", null);
        }

        private void reportColorClose() {
            ReportUtils.reportKeyValue("record_details", "color_close", null);
        }
    }

    /**
     * Small draggable icon that opens drawing on tap. Its position is saved after each fling and
     * read back when its window is first built; it fades and slides toward the edge when idle.
     */
    private static class DragBrush implements BrushMode {

        private DragWindow window;
        private boolean showing;

        @Override
        public void createContainer(Context context) {
            if (window == null) {
                window = new DragWindow(context);

                // The stored position is applied only when a new window is built; a reused window
                // keeps where it was. The defaults match disableBrush, for example (0, 960) on a
                // 1920-pixel-tall screen.
                int x = BrushSettings.getPositionX(0);
                int y = BrushSettings.getPositionY(DensityUtil.getScreenHeight(context) / 2);
                window.setPosition(x, y);
            }
            window.show();
            showing = true;
        }

        @Override
        public void hide(Context context) {
            // The flag is cleared before dismiss, which also cancels the auto-hide and restores
            // full opacity through DragWindow.dismiss.
            showing = false;

            if (window != null) {
                window.dismiss();
            }
        }

        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            showing = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return showing;
        }

        @Override
        public void onConfigurationChanged(Configuration conf) {
            // Does nothing once destroy has dropped the window.
            if (window != null) {
                window.onConfigurationChanged(conf);
            }
        }

        /**
         * The floating-window behaviour comes from DragFloatingWindow; this subclass adds the
         * click action, size, auto-hide and position handling.
         */
        private class DragWindow extends DragFloatingWindow {

            /**
             * The container is built in code instead of inflated. reportDrawShow runs here, so it
             * fires once per window built, not on every show.
             */
            private void initViews(final Context context) {
                FrameLayout container = new FrameLayout(this.context);
                container.setId(R.id.brush_drag);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Action 2 destroys the icon window; the drawing brush is then created or
                        // reused and shown.
                        switchBrush(context, "drag", "drawing", 2);

                        reportDrawClick();
                    }
                });
                container.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_brush_panel_bg);
                reportDrawShow();

                setContentView(container);
            }

            /**
             * DragCallback gets this window through both init and setWindow before being installed
             * as the drag listener.
             */
            private DragWindow(Context context) {
                super(context);
                initViews(context);

                DragCallback dragCallback = new DragCallback();
                dragCallback.init(context, this);
                dragCallback.setWindow(this);

                setListener(dragCallback);
            }

            /**
             * Declared after the constructor but, as an instance initializer, it is assigned right
             * after super(context) and before initViews, so show and dismiss can always use it.
             */
            private AutoHideController autoHideController = new AutoHideController();

            /**
             * Every show restarts the 5 s countdown to the faded, edge-tucked state.
             */
            @Override
            public void show() {
                super.show();
                autoHideController.scheduleHide();
            }

            /**
             * Cancels any pending fade and restores full opacity and offset, so the icon is fully
             * visible when shown again.
             */
            @Override
            public void dismiss() {
                super.dismiss();
                autoHideController.showNow();
            }

            @Override
            protected String getTag() {
                return "brush_drag";
            }

            @Override
            protected int getDefaultWidth() {
                return context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
            }

            @Override
            protected int getDefaultHeight() {
                return context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
            }

            /**
             * After a rotation the icon is put back near the top-left, and the fade countdown
             * starts again.
             */
            public void onConfigurationChanged(Configuration conf) {
                resetPosition();
                autoHideController.scheduleHide();
            }

            /**
             * The new position is applied 500 ms later through ThreadHelper: x 0 and y equal to 1
             * dp in pixels, then refresh pushes layoutParams to the window.
             */
            private void resetPosition() {
                ThreadHelper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layoutParams.x = 0;
                            layoutParams.y = DensityUtil.dpToPx(context, 1);
                            refresh();
                        }
                }, 500);
            }

            // after 5 s the icon fades and slides partly off the screen edge
            private class AutoHideController {

                /**
                 * Uses the main looper, so the fade always runs on the UI thread whoever schedules
                 * it. Only message 1 is handled: opacity drops to 0.7, and when getEdge() is
                 * non-zero the icon is shifted left by 30% of its width. For a 160-pixel icon that
                 * is -48, applied with setLayoutNoLimits before snapToEdge.
                 */
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                if (contentView != null) {
                                    contentView.setAlpha(0.7f);
                                }
                                if (getEdge() != 0) {
                                    float x = -getWidth() * 0.3f;
                                    setLayoutNoLimits((int) x);
                                    snapToEdge();
                                }
                        }
                    }
                };

                /**
                 * Removing the pending message first makes repeated calls restart a single 5000 ms
                 * timer instead of queueing several fades.
                 */
                void scheduleHide() {
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 5000);
                }

                /**
                 * Cancels a pending fade, clears the offset to 0 and restores full opacity.
                 */
                void showNow() {
                    handler.removeMessages(1);
                    setLayoutNoLimits(0);
                    if (DragWindow.this.contentView != null) {
                        DragWindow.this.contentView.setAlpha(1);
                    }
                }
            }

            /**
             * Links dragging to the auto-hide and to saved state: a press reveals the icon, the
             * end of a fling restarts the timer and stores the position, and a snap switches the
             * whole feature off.
             */
            class DragCallback extends DragListenerImpl {

                @Override
                public void onPress() {
                    super.onPress();
                    // Runs after the base press handling so the icon is fully visible while being
                    // dragged.
                    autoHideController.showNow();
                }

                @Override
                public void onFlingEnd() {
                    autoHideController.scheduleHide();

                    // The brush's window is null until createContainer stores the new DragWindow,
                    // and again after destroy, so nothing is saved in those moments.
                    if (DragBrush.this.window != null) {
                        BrushManager.savePosition(DragBrush.this.window.getPositionX(), DragBrush.this.window.getPositionY());
                    }
                }

                @Override
                public void onSnapEnd() {
                    // disableBrush resets the stored position, destroys all three brushes
                    // including this window, and broadcasts that the feature is off.
                    BrushManager.disableBrush(DragWindow.this.context);
                }
            }
        }

        /**
         * Sent once per DragWindow built, from initViews.
         */
        private void reportDrawShow() {
            ReportUtils.reportKeyValue("record_details", "draw_show", null);
        }

        /**
         * Sent on each icon tap that reaches the click listener, including taps the switchBrush
         * debounce ignores.
         */
        private void reportDrawClick() {
            ReportUtils.reportKeyValue("record_details", "draw_click", null);
        }
    }
}
