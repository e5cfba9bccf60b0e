/*
 * Manages one draggable floating button that takes a screenshot when tapped, kept in static fields
 * so there is at most one window and one saver listener. enable and disable save the on or off
 * flag in ScreenshotPrefs, create or tear down the window, and announce the change with a local
 * broadcast. show places a new window at the stored position, or else at the pending one, and
 * registers a listener that stops features with value 32 on FloatingToolController while a save
 * runs. pause only hides the window, so the next show does not register the listener again. After
 * 5 s without interaction the button is dimmed and tucked toward the edge.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.report.usage.UsageTracker;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ScreenshotWindowManager {

    private static ScreenshotWindow screenshotWindow;
    private static ScreenshotSaver helper;


    /**
     * Package-private entry that lets the drag callback save where the button was left.
     */
    static void savePosition(int x, int y) {
        storePosition(x, y);
    }

    /**
     * The flag is saved before show, so broadcast receivers get extra_screenshot_enable true only
     * after the window is up.
     */
    public static void enable(Context context) {
        ScreenshotPrefs.setEnabled(true);
        show(context);

        Intent intent = new Intent("action_screenshot_enable_change");
        intent.putExtra("extra_screenshot_enable", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    public static void disable(Context context) {
        ScreenshotPrefs.setEnabled(false);
        // Storing -1, -1 makes the next show ignore the stored position, which needs both
        // coordinates to be 0 or more, so it falls back to the pending position.
        storePosition(-1, -1);
        destroy(context);
        Intent intent = new Intent("action_screenshot_enable_change");
        intent.putExtra("extra_screenshot_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    public static void show(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (screenshotWindow == null) {
            // 优先使用已保存的坐标，否则使用待定坐标
            Pair<Integer, Integer> layoutPair = loadStoredPosition();

            screenshotWindow = new ScreenshotWindow(applicationContext);
            // A stored position comes first. A pending one is used next and also saved, so later
            // shows reuse it. With neither, the window keeps its default placement.
            if (layoutPair.first >= 0 && layoutPair.second >= 0) {
                screenshotWindow.setPosition(layoutPair.first, layoutPair.second);
            } else if (pendingPosition != null) {
                screenshotWindow.setPosition(pendingPosition.x, pendingPosition.y);
                storePosition(pendingPosition.x, pendingPosition.y);
            }
        }
        screenshotWindow.show();
        // After pause the listener is still registered, so resuming only clears the flag.
        // Otherwise the saver is fetched and the listener is added.
        if (paused) {
            paused = false;
        } else {
            helper = ScreenshotSaver.getInstance(applicationContext);
            helper.addListener(helperListener);
        }
    }

    /**
     * Stops features with value 32 while the saver is busy and starts them again, with a null
     * second argument, when saving ends.
     */
    private static ScreenshotSaver.SaveListener helperListener = new ScreenshotSaver.SaveListener() {
        @Override
        public void onStart() {
            FloatingToolController.stopFeatures(32);
        }

        @Override
        public void onEnd() {
            FloatingToolController.startFeatures(32, null);
        }
    };

    /**
     * True only between pause and the next show or destroy.
     */
    private static boolean paused;

    // 隐藏窗口，保留监听
    public static void pause(Context context) {
        if (screenshotWindow != null) {
            screenshotWindow.dismiss();
            paused = true;
        }
    }


    //  摧毁
    public static void destroy(Context context) {
        // Clearing paused here makes the next show register the listener again, which is needed
        // because the listener is removed just below.
        paused = false;
        if (screenshotWindow != null) {
            screenshotWindow.dismiss();
            screenshotWindow = null;
        }
        if (helper != null) {
            helper.removeListener(helperListener);
            helper = null;
        }
    }

    /**
     * Square draggable button whose only content is a clickable FrameLayout. Drag callbacks and an
     * auto-hide timer control its position and look.
     */
    private static class ScreenshotWindow extends DragFloatingWindow {
        private FrameLayout container;
        private HideHandler hideHandler;

        public ScreenshotWindow(Context context) {
            super(context);
            this.hideHandler = new HideHandler();
            container = new FrameLayout(this.context);
            container.setId(R.id.screenshot_draggable_view);
            container.setOnClickListener(clickListener);
            container.setBackgroundResource(R.drawable.durec_float_window_screenshot_selector);
            setContentView(container);
            ScreenshotWindowCallback callback = new ScreenshotWindowCallback();
            callback.init(context, this);
            callback.setWindow(this);
            setListener(callback);
        }

        //展示
        @Override
        public void show() {
            super.show();
            // Every show restarts the 5 s auto-hide timer.
            hideHandler.scheduleHide();
        }

        //隐藏
        @Override
        public void dismiss() {
            super.dismiss();
            hideHandler.cancelHide();
        }


        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // helper is null after destroy, and then a tap does nothing. A RESULT_BUSY answer
                // returns before the source is set and before any report, so a tap during a save
                // is not counted.
                if (helper != null) {
                    int value = helper.takeScreenshot();
                    // 状态为 RESULT_BUSY 时忽略点击
                    if (value == ScreenshotSaver.RESULT_BUSY) {
                        return;
                    }
                    helper.setSource("window");
                    dismissBubble();
                    UsageTracker.reportScreenshot();


                }
            }
        };

        public void onConfigurationChanged(Configuration newConfig) {
            // After 500 ms the button moves to x 0 and the default vertical offset, so a dragged
            // position is dropped on a configuration change. The position saved in prefs is not
            // touched. The hide timer is restarted at once.
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutParams.x = 0;
                    layoutParams.y = DensityUtil.getVerticalOffset(context, 2);
                    refresh();
                }
            }, 500);
            hideHandler.scheduleHide();
        }

        /**
         * Only reports the tap, as a record_details screenshot event and as a record_window click.
         */
        private void dismissBubble() {
            ReportUtils.reportKeyValue("record_details", "screenshot", "window");
            EventReporter.clickScreenshot("record_window");

        }

        @Override
        protected int getDefaultWidth() {
            // Width and height read the same dimension, so the button is square.
            return context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
        }

        @Override
        protected int getDefaultHeight() {
            return context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
        }

        @Override
        protected String getTag() {
            return "ScreenshotWindow";
        }

        @Override
        protected int getDefaultY() {
            return DensityUtil.getVerticalOffset(context, 2);
        }

        class ScreenshotWindowCallback extends DragFloatingWindow.DragListenerImpl {

            /**
             * Pressing stops the hide timer and restores full opacity and zero translation, so the
             * button is fully visible while it is dragged.
             */
            @Override
            public void onPress() {
                super.onPress();
                hideHandler.cancelHide();
            }

            @Override
            public void onFlingEnd() {
                // Saves the position only after a fling settles, then restarts the hide timer.
                if (screenshotWindow != null) {
                    savePosition(screenshotWindow.getPositionX(), screenshotWindow.getPositionY());
                    hideHandler.scheduleHide();
                }
            }

            @Override
            public void onSnapEnd() {
                // A snap end turns the whole feature off through disable: the flag is cleared, the
                // position reset, the window destroyed and the broadcast sent.
                disable(ScreenshotWindow.this.context);
            }
        }

        private class HideHandler {
            /**
             * Message 1, handled on the main looper, is the hide step. Opacity drops to 0.7, and
             * when getEdge() is not 0 the content shifts left by 30% of the window width before
             * snapToEdge runs; a 150 px wide window gives -45 px.
             */
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (contentView != null) {
                            contentView.setAlpha(0.7f);
                        }
                        if (getEdge() == 0) {
                            return;
                        }

                        float translation = -getWidth() * 0.3f;
                        contentView.setTranslationX((int) translation);
                        snapToEdge();
                    }
                }
            };

            void scheduleHide() {
                // Removing pending messages first keeps at most one hide queued, so each call
                // restarts the 5 s count.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000);
            }

            void cancelHide() {
                handler.removeMessages(1);
                // Undoes both hide effects, setting translation back to 0 and opacity back to 1.
                contentView.setTranslationX(0);
                if (contentView != null) {
                    contentView.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Fallback position used only when prefs hold no valid position; the same Point is reused
     * across calls.
     */
    private static Point pendingPosition;

    public static void setPendingPosition(int x, int y) {
        if (pendingPosition == null) {
            pendingPosition = new Point();
        }
        pendingPosition.set(x, y);
    }

    private static void storePosition(int x, int y) {
        ScreenshotPrefs.setPositionX(x);
        ScreenshotPrefs.setPositionY(y);
    }

    /**
     * Returns the raw saved values; show treats any negative value as no position.
     */
    private static Pair<Integer, Integer> loadStoredPosition() {
        return new Pair<>(ScreenshotPrefs.getPositionX(), ScreenshotPrefs.getPositionY());
    }

    /**
     * Forwards the change only if a window exists; otherwise nothing happens.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (screenshotWindow != null) {
            screenshotWindow.onConfigurationChanged(newConfig);
        }
    }


}
