/*
 * Runs the floating control ball shown during a live stream, with a radial menu of stop, pause,
 * comment and tools buttons. show() builds the views on first use (createWindow, then
 * initListeners, initButtons and refreshLiveState), places the ball, and registers listeners on
 * the live session and the screenshot saver. hide() only removes the views, while destroy() undoes
 * everything and clears the singleton. Two handlers on the creating thread share state with the
 * views: TimerHandler redraws elapsed live time minus paused time while the menu is open, and
 * QualityMonitor fades, recenters or half-hides the ball after idle periods. Menu taps and
 * notification actions both go through stopLive, togglePause, toggleComment and openTools, and the
 * caller tag is passed to the analytics reports.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.MessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.dispatch.MultiCastDispatcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingCallback;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingMenuAnchor;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingMenuView;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.container.FloatingContainer;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotSaver;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import com.valravan.videorecording.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.ui.WindowDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Only one instance exists at a time, held in the static field. destroy() sets that field to null,
 * so the next getInstance builds fresh views and listeners.
 */
public class LiveFloatWindowManager {
    private static final String TAG = "LiveFloatWindowManager";
    /**
     * Message code for TimerHandler ticks. QualityMonitor posts MSG_QUALITY_CHECK on its own
     * Handler, and removeMessages only matches messages aimed at the handler it is called on.
     */
    private static final int MSG_TIMER = 0x45;
    private static final int MSG_QUALITY_CHECK = 0x01;
    private static LiveFloatWindowManager instance;

    /**
     * Delay in ms between clock ticks. At 200 ms the shown time is redrawn five times per second.
     */
    private long timerPeriod = 200;
    /**
     * Reused by computePosition, so every call returns this same Point with overwritten fields.
     */
    private Point position;
    private QualityMonitor qualityMonitor;
    private LiveFloatCenterView liveWindow;
    private FloatingMenuView radialMenu;
    private Context context;
    /**
     * Set by show() and cleared only by destroy(). hide() leaves it true, so notification actions
     * still work while the ball is hidden.
     */
    private boolean isShowing = false;
    private boolean isPaused = false;
    /**
     * Set by hide(). The next show() then keeps the ball where it was and returns before re-adding
     * listeners, because those stay registered across hide().
     */
    private boolean suppressShow = false;
    private FloatDragListener dragCallback;
    private OnClickListener clickListener;
    //for the radial menu
    private FloatingContainer stopButton;
    private FloatingContainer commentButton;
    private FloatingContainer toolsButton;
    private FloatingContainer pauseButton;
    private ImageView commentIcon;
    private ImageView pauseIcon;

    /**
     * Shared by all four menu buttons, which it tells apart by reference. Taps during the menu's
     * open or close animation are dropped. The menu closes before the action runs, and closeMenu
     * also stops the clock.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (radialMenu.isAnimating()) {
                return;
            }
            closeMenu(true);
            if (v == stopButton) {
                stopLive("window");
            } else if (v == commentButton) {
                toggleComment("window");
            } else if (v == toolsButton) {
                openTools("window");
            } else if (v == pauseButton) {
                togglePause("window");
            }
        }
    };

    /**
     * Passed to the account linker's loadAvatar in refreshLiveState. The message it receives goes
     * to showAvatar with a fallback drawable, and receiving it re-enables touch that placeWindow
     * turned off.
     */
    private MessageListener liveStateListener = new MessageListener() {
        @Override
        public void onMessage(String message) {
            if (liveWindow != null ) {
                liveWindow.setTouchable(true);
                liveWindow.showAvatar(message, R.drawable.durec_live_default_icon_small);
            }
        }
    };

    /**
     * Static, so the same listener object is passed to addListener in show() and to removeListener
     * in destroy().
     */
    private static ScreenshotSaver screenshotSaver;
    private static ScreenshotSaver.SaveListener saveListener = new ScreenshotSaver.SaveListener() {

        @Override
        public void onStart() {
            // Stops the same feature group that onEnd restarts, so the two calls bracket a
            // screenshot save.
            FloatingToolController.stopFeatures(16);
        }

        @Override
        public void onEnd() {
            FloatingToolController.startFeatures(16, null);
        }
    };

    /**
     * Keeps showStopConfirm from stacking dialogs. It is set after the dialog is shown and cleared
     * in the dialog's dismiss listener.
     */
    private boolean promptShowing = false;
    /**
     * Live duration in ms with paused time excluded; onStopped reports this value. It is updated
     * only on timer ticks, and ticks run only while the menu is open.
     */
    private long elapsedTime;
    /**
     * Set from elapsedRealtime in refreshLiveState, which runs once per instance when the views
     * are built. It is the base of the clock.
     */
    private long startTime = 0;
    /**
     * Sum of finished pauses in ms, added to on each resume in togglePause.
     */
    private long pausedTotal = 0;
    /**
     * elapsedRealtime at the start of the current pause. A value of 0 means no pause start was
     * recorded.
     */
    private long pauseStart = 0;
    private Handler timerHandler;

    /**
     * Registered on the session in show() and removed in destroy(). It mirrors the session's pause
     * state and, on stop, hides the clock and reports elapsedTime for the selected platform.
     */
    private BaseLiveSession.LiveStateListener liveEventListener = new BaseLiveSession.LiveStateListener() {

        @Override
        public void onPrepared() {
        }

        @Override
        public void onLiving() {
            // Keeps isPaused in step with the session. togglePause flips this same flag, and
            // TimerHandler freezes elapsedTime while it is true.
            isPaused = false;
        }

        @Override
        public void onPaused() {
            isPaused = true;
        }

        @Override
        public void onStopped() {
            if (liveWindow != null) {
                liveWindow.hideTime();
                //close menu
                if (radialMenu.isOpened()) {
                    // Closes the menu when the stream stops. closeMenu also stops the timer.
                    closeMenu(true);
                }
            }
            if (timerHandler != null) {
                timerHandler.removeMessages(MSG_TIMER);
            }
            // Cleared so that a later tick does not find the clock frozen.
            isPaused = false;
            // At most one branch runs, checked in this order. For multicast, each enabled target
            // flag gets its own pair of reports, all with the same duration.
            if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
                LiveEventReporter.reportDuration("YouTube", elapsedTime);
                LiveEventReporter.reportLiveDuration("YouTube", elapsedTime);
            } else if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
                LiveEventReporter.reportDuration("Facebook", elapsedTime);
                LiveEventReporter.reportLiveDuration("Facebook", elapsedTime);
            } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
                LiveEventReporter.reportDuration("Twitch", elapsedTime);
                LiveEventReporter.reportLiveDuration("Twitch", elapsedTime);
            } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
                // Requires getPlatformApi to return a MulticastState whenever multicast is
                // selected; otherwise the cast throws ClassCastException.
                MulticastState state = (MulticastState) LiveManager.getPlatformApi();
                if (state.isPlatformEnabled(1)) {
                    LiveEventReporter.reportDuration("YouTube", elapsedTime);
                    LiveEventReporter.reportLiveDuration("YouTube", elapsedTime);
                }
                if (state.isPlatformEnabled(2)) {
                    LiveEventReporter.reportDuration("Facebook", elapsedTime);
                    LiveEventReporter.reportLiveDuration("Facebook", elapsedTime);
                }
                if (state.isPlatformEnabled(4)) {
                    LiveEventReporter.reportDuration("Twitch", elapsedTime);
                    LiveEventReporter.reportLiveDuration("Twitch", elapsedTime);
                }
            } else if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
                LiveEventReporter.reportDuration("Tamago", elapsedTime);
                LiveEventReporter.reportLiveDuration("Tamago", elapsedTime);
            }
        }
    };

    /**
     * Lifecycle is handled by liveEventListener, so this listener only turns network status into
     * toasts. BAD warns, GOOD confirms recovery, and any other status is ignored.
     */
    private BaseLiveSession.LiveEventListener liveStatusListener = new BaseLiveSession.LiveEventListener() {

        @Override
        public void onLiveStarted() {

        }

        @Override
        public void onLiveEnded() {

        }

        @Override
        public void onLiveStopped() {

        }

        @Override
        public void onLiveError(Exception ex) {

        }

        @Override
        public void onNetworkStatus(Status status, String rtt) {
            if (status == Status.BAD) {
                ToastUtil.showLongToastRes(R.string.durec_network_status_poor);
            } else if (status == Status.GOOD) {
                Logger.info("LiveFloatWindowManager", "REC SUCCESS.");
                ToastUtil.showLongToastRes(R.string.durec_live_recon_success);
            }
        }
    };

    /**
     * Keeps the application context, so the long-lived singleton never holds an Activity.
     */
    private LiveFloatWindowManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context is used only when the instance is first created; later calls ignore the
     * argument.
     */
    public static LiveFloatWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LiveFloatWindowManager.class) {
                if (instance == null) {
                    instance = new LiveFloatWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The first show() builds the views. Only a fresh show places the ball at computePosition. A
     * show after hide(), or a repeat show, passes -1,-1 so the ball keeps its place.
     */
    public void show() {
        createWindow();
        // Constructing QualityMonitor also starts it, on the calling thread's looper.
        if (qualityMonitor == null) {
            qualityMonitor = new QualityMonitor();
        }
        // The -1 tells placeWindow to skip setPosition.
        if (suppressShow || isShowing) {
            placeWindow(-1, -1);
        } else {
            Point position = computePosition();
            placeWindow(position.x, position.y);
        }
        isShowing = true;
        // After hide() the listeners are still registered, so returning here keeps them from being
        // added twice.
        if (suppressShow) {
            suppressShow = false;
            return;
        }
        screenshotSaver = ScreenshotSaver.getInstance(context);
        screenshotSaver.addListener(saveListener);
        // Not null-checked here, unlike in destroy(): a null session throws NullPointerException.
        BaseLiveSession session = LiveManager.getPlatformService();
        session.addStateListener(liveEventListener);
        session.addEventListener(liveStatusListener);

        // Scene-guide polling pauses while the live ball is up and resumes in destroy().
        SceneGuideChecker.stopPolling(context);
    }

    /**
     * Removes the views but keeps the listeners, handlers, flags and the singleton, so a later
     * show() can bring the ball back in place.
     */
    public void hide() {
        suppressShow = true;
        if (liveWindow != null) {
            liveWindow.dismiss();
        }
        if (radialMenu != null) {
            radialMenu.close(false);
            radialMenu.removeFromWindow();
        }
    }

    /**
     * Full teardown in roughly the reverse order of show(): session listeners off, views removed,
     * both handlers emptied, saver listener detached, polling back on. Clearing instance makes the
     * next getInstance start over.
     */
    public void destroy() {
        BaseLiveSession session = LiveManager.getPlatformService();
        if (session != null) {
            session.removeStateListener(liveEventListener);
            session.removeEventListener(liveStatusListener);
        }
        if (liveWindow != null) {
            liveWindow.dismiss();
        }
        if (radialMenu != null) {
            radialMenu.close(false);
            radialMenu.removeFromWindow();
        }
        if (qualityMonitor != null) {
            qualityMonitor.stop();
            qualityMonitor = null;
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER);
        }
        if (screenshotSaver != null) {
            screenshotSaver.removeListener(saveListener);
            screenshotSaver = null;
        }
        SceneGuideChecker.startPolling(context);
        isShowing = false;
        suppressShow = false;
        instance = null;
    }

    public boolean isRadialMenuOpen() {
        // It throws if called before createWindow() has built the menu.
        return radialMenu.isOpened();
    }

    /**
     * Entry point for other classes in this package to persist the ball position through
     * LiveSettings.
     */
    static void savePosition(int x, int y) {
        storePosition(x, y);
    }

    private static void storePosition(int x, int y) {
        LiveSettings.setPositionX(x);
        LiveSettings.setPositionY(y);
    }

    /**
     * computePosition treats a negative coordinate as no saved position.
     */
    private static Pair<Integer, Integer> getSavedPosition() {
        return new Pair<Integer, Integer>(LiveSettings.getPositionX(), LiveSettings.getPositionY());
    }

    /**
     * Runs once per instance: a non-null liveWindow means the views already exist. The order
     * matters. initListeners creates liveWindow, createMenu anchors on its root view, and
     * refreshLiveState changes commentIcon, which createActionButtons creates.
     */
    private void createWindow() {
        if (liveWindow != null) {
            return;
        }
        initListeners();
        initButtons();
        refreshLiveState();
    }

    /**
     * Besides the listeners, this creates liveWindow itself. The drag and click listeners are
     * built once and attached to each new window.
     */
    private void initListeners() {
        liveWindow = new LiveFloatCenterView(context);
        if (dragCallback == null) {
            dragCallback = new FloatDragListener();
            dragCallback.setWindow(liveWindow);
        }
        if (clickListener == null) {
            clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the ball is untouchable, as during menu animations and
                    // edge snapping.
                    if (!liveWindow.isTouchable()) {
                        return;
                    }
                    if (radialMenu.isAnimating()) {
                        return;
                    }
                    if (ToolboxManager.isShowing()) {
                        ToolboxManager.dismiss();
                    }
                    // The live menu stays closed while a screen recording is running or paused,
                    // and a toast explains why.
                    if (FloatingWindowManager.getInstance(context).isRecordingOrPaused()) {
                        ToastUtil.showLongToastRes(R.string.durec_can_not_start_live_while_record);
                        return;
                    }
                    toggleMenu();
                }
            };
        }
        liveWindow.setListener(dragCallback);
        liveWindow.setOnClickListener(clickListener);
    }

    /**
     * A value of -1 for x keeps the current position. The size is reset from the dimension on
     * every call, touch is turned off and scale reset, and then the quality monitor restarts its
     * idle countdown.
     */
    private void placeWindow(int x, int y) {
        if (liveWindow != null) {
            // Checked before liveWindow.show(), so this reflects whether the ball was on screen
            // before this call.
            if (!liveWindow.isShowing()) {
                radialMenu.showAt(x, y);
            }

            if (x != -1) {
                liveWindow.setPosition(x, y);
            }
            liveWindow.show();
            int res = context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
            liveWindow.setWidth(res);
            liveWindow.setHeight(res);
            liveWindow.refresh();
            // The ball stays untouchable until the avatar message in liveStateListener or a menu
            // callback turns touch back on.
            if (liveWindow.isTouchable()) {
                liveWindow.setTouchable(false);
            }
            liveWindow.resetScale();
        }
        if (qualityMonitor != null) {
            qualityMonitor.start();
        }
    }

    /**
     * A saved position is used only when both coordinates are non-negative. Example: with nothing
     * saved on a 1920 px tall screen, the ball goes to x=0, y=1920/2+30=990.
     */
    private Point computePosition() {
        if (position == null) {
            position = new Point();
        }

        Pair<Integer, Integer> savedPos = getSavedPosition();
        if (savedPos.first >= 0 && savedPos.second >= 0) {
            position.x = savedPos.first;
            position.y = savedPos.second;
        } else {
            position.x = 0;
            position.y = DensityUtil.getScreenHeight(context) / 2 + 30;
        }
        return position;
    }

    private void initButtons() {
        createActionButtons();
        createMenu();
    }

    /**
     * Background and layout params are set once on the builder and reused for each build(); only
     * the content icon changes between buttons.
     */
    private void createActionButtons() {
        Resources res = context.getResources();
        int px = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
        FloatingContainer.Builder builder = new FloatingContainer.Builder(context);
        builder
                .setBackground(res.getDrawable(R.drawable.durec_float_sub_button_bg_selector))
                .setLayoutParams(params);
        // -1 is MATCH_PARENT in both directions, so each icon fills its button minus the margin
        // set below.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -1);
        int padding = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_margin);
        contentParams.setMargins(padding, padding, padding, padding);
        ImageView stopIcon = new ImageView(context);
        commentIcon = new ImageView(context);
        ImageView toolsIcon = new ImageView(context);
        pauseIcon = new ImageView(context);

        stopIcon.setImageResource(R.drawable.durec_livefloat_stoplive_selector);
        commentIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
        toolsIcon.setImageResource(R.drawable.durec_livefloat_tools_selector);
        pauseIcon.setImageResource(R.drawable.durec_livefloat_pause_selector);

        stopButton = builder.setContentView(stopIcon, contentParams).build();
        // Replaces the builder's selector background with the item background.
        stopButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        stopButton.setOnClickListener(buttonClickListener);

        commentButton = builder.setContentView(commentIcon, contentParams).build();
        commentButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        commentButton.setOnClickListener(buttonClickListener);

        toolsButton = builder.setContentView(toolsIcon, contentParams).build();
        toolsButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        toolsButton.setOnClickListener(buttonClickListener);

        pauseButton = builder.setContentView(pauseIcon, contentParams).build();
        pauseButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
        pauseButton.setOnClickListener(buttonClickListener);
    }

    /**
     * The order of items sets their place on the arc: stop, pause, comment when offered, then
     * tools. Tamago and RTMP leave out the comment button, so their menu has three items and other
     * platforms have four. updateMenuRadius and updateMenuAngles read this count.
     */
    private void createMenu() {
        // Starting arc only; openMenu recomputes the angles from the ball's edge each time.
        int[] angles = DensityUtil.getAngleRangeDefault(1);
        FloatingMenuView.FloatingMenuBuilder builder = new FloatingMenuView.FloatingMenuBuilder(context);
        builder.addItemWithParams(stopButton, stopButton.getLayoutParams())
                .addItemWithParams(pauseButton, pauseButton.getLayoutParams());
        if (!LiveManager.isSelected(LiveManager.Platform.TAMAGO) && !LiveManager.isSelected(LiveManager.Platform.RTMP)) {
            builder.addItemWithParams(commentButton, commentButton.getLayoutParams());
        }
        builder.addItemWithParams(toolsButton, toolsButton.getLayoutParams())
                .setStartAngle(angles[0])
                .setEndAngle(angles[1])
                .setListener(new FloatingCallback() {
                    @Override
                    public void onOpened() {
                        liveWindow.setTouchable(true);
                    }

                    @Override
                    public void onOpening() {
                        liveWindow.setTouchable(false);
                    }

                    @Override
                    public void onClosed() {
                        liveWindow.setTouchable(true);
                    }

                    @Override
                    public void onClosing() {
                        liveWindow.setTouchable(false);
                    }
                })
                .setAnchor(new FloatingMenuAnchor(liveWindow.getRootView()));
        radialMenu = builder.build();
    }

    /**
     * The radius comes from the item count through DensityUtil and is recomputed on every open.
     */
    private void updateMenuRadius() {
        int count = radialMenu.getItemCount();
        radialMenu.setRadius(DensityUtil.getCenterOffset(context.getResources(), count));
    }

    /**
     * Recomputed on every open because the ball's edge can change between drags.
     */
    private void updateMenuAngles() {
        if (radialMenu == null) {
            return;
        }
        int count = radialMenu.getItemCount();
        int[] angles = DensityUtil.getAngleRange(liveWindow.getEdge(), count);
        radialMenu.setStartAngle(angles[0]);
        radialMenu.setEndAngle(angles[1]);
    }

    /**
     * Checks whether the whole menu circle fits on screen along the axis the ball slides on.
     * Returns true when it started a move animation, and the callback then runs after the move.
     * False means no move, and the caller must open the menu itself.
     */
    private boolean snapToEdge(final DragFloatingWindow.OnFinishedCallback callback) {
        Context context = this.context;
        int radius = radialMenu.getRadius();
        int windowSize = liveWindow.getWidth();
        int margin = windowSize / 2;
        // Example: with radius 200 and a 100 px ball, margin is 50 and offset 250. A center at
        // x=120 is less than 250, so the ball animates to x=200, which puts its center at 250.
        int offset = radius + margin;
        int centerX = liveWindow.getPositionX() + margin;
        int centerY = liveWindow.getPositionY() + margin;
        int edge = liveWindow.getEdge();
        // Edges 0 and 3 move the ball horizontally; every other edge moves it vertically.
        if (edge == 0 || edge == 3) {
            if (centerX < offset) {
                liveWindow.animateToX(offset - margin, callback);
                return true;
            } else if (centerX > DensityUtil.getScreenWidth(context) - offset) {
                liveWindow.animateToX(DensityUtil.getScreenWidth(context) - offset - margin, callback);
                return true;
            }
        } else {
            if (centerY < offset) {
                liveWindow.animateToY(offset - margin, callback);
                return true;
            } else if (centerY > DensityUtil.getScreenHeight(context) - offset) {
                liveWindow.animateToY(DensityUtil.getScreenHeight(context) - offset - margin, callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Called from checkQuality after the translucent ball has idled. It clears pending checks
     * before changing the view. Edge 0 gets shrinkToHalf and every other edge gets showHalfView.
     */
    private void resetPosition() {
        if (qualityMonitor != null) {
            qualityMonitor.stop();
        }
        if (liveWindow.getEdge() == 0) {
            liveWindow.shrinkToHalf();
        } else {
            liveWindow.showHalfView();
        }
    }

    /**
     * Despite the name, this drives the quality monitor. true (on drag start) stops it and makes
     * the ball opaque; false restarts the idle countdown. It does nothing until all three objects
     * exist.
     */
    private void setTimerActive(boolean active) {
        if (qualityMonitor != null && liveWindow != null && radialMenu != null) {
            if (active) {
                qualityMonitor.stop();
                qualityMonitor.setBallAlpha(false);
            } else {
                qualityMonitor.start();
            }
        }
    }

    /**
     * Resets the ball for a new session and matches the comment and info panels to the platform
     * settings. It is called once from createWindow.
     */
    private void refreshLiveState() {
        updateNetworkStatus(Status.GOOD);
        liveWindow.showCenterSnapped();
        liveWindow.hideTime();
        startTime = SystemClock.elapsedRealtime();
        if (timerHandler == null) {
            timerHandler = new TimerHandler();
        }
        // Drops any tick left from before, so the clock stays hidden until the menu opens.
        timerHandler.removeMessages(MSG_TIMER);

        boolean hasChatServer = false;
        boolean pauseAllowed = false;
        LiveSettings settings = LiveManager.getPlatformSettings();
        if (settings != null) {
            hasChatServer = settings.isLiveActive();
            pauseAllowed = settings.isPauseAllowed();
        }

        BaseApiRequest apiRequest = LiveManager.getPlatformApi();
        String userId = null;
        if (apiRequest != null) {
            userId = apiRequest.getLiveId();
        }

        BaseMessageListener linker = LiveManager.getAccountLinker();
        if (linker instanceof MultiCastDispatcher && apiRequest instanceof MulticastState) {
            ((MultiCastDispatcher) linker).setTargets((MulticastState) apiRequest);
        }
        // userId stays null when there is no platform API, and it is passed on as is.
        if (linker != null) {
            linker.onMessage(userId);
            linker.loadAvatar(liveStateListener);
        }

        final Context context = DuRecorderApplication.getAppContext();
        BaseLiveFragment fragment = LiveManager.getUiController();
        if (fragment != null) {
            // isLiveActive sets both the starting comment panel state and the matching icon.
            if (hasChatServer) {
                commentIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
                fragment.openComments(context);
            } else {
                commentIcon.setImageResource(R.drawable.durec_livefloat_comment_close_selector);
                fragment.closeComments(context);
            }
            // Both branches depend on the platform settings. Without them, comments are closed and
            // disabled.
            if (pauseAllowed) {
                fragment.showLiveInfo(context);
                // YouTube and multicast hide the comment panel inside the info view; other
                // platforms show it.
                if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)
                        || LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
                    fragment.setCommentsVisibility(View.GONE);
                } else {
                    fragment.setCommentsVisibility(View.VISIBLE);
                }
            } else {
                fragment.hideLiveInfo(context);
            }
        }
    }

    /**
     * Opening turns touch off, and the callback starts the clock and turns touch back on once the
     * menu opens. In both branches the quality monitor then restarts and shrinkToHalf runs.
     */
    private void toggleMenu() {
        if (isRadialMenuOpen()) {
            closeMenu(true);
        } else {
            if (liveWindow.isHalfShown()) {
                liveWindow.shrinkToHalf();
            }
            liveWindow.setTouchable(false);
            openMenu(true, new Runnable() {

                @Override
                public void run() {
                    startTimer();
                    liveWindow.setTouchable(true);
                }
            });
        }
        setTimerActive(false);
        liveWindow.shrinkToHalf();
    }

    /**
     * Reports the tap, shows the confirm dialog and closes any open platform tools windows; the
     * stream stops only if the user confirms. The Facebook tools dialog is refreshed, not
     * dismissed.
     */
    private void stopLive(String caller) {
        LiveEventReporter.reportFloatStop(getPlatformName(), caller);
        showStopConfirm(caller);
        // close the live tools dialogs
        com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.LiveToolsDialog.dismiss();
        com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.LiveToolsDialog.refresh();
        com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog.dismiss();
        com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.LiveToolsDialog.dismiss();
        com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.LiveToolBox.dismiss();
    }

    /**
     * Allows one confirm dialog at a time. promptShowing is set right after show() and cleared in
     * the dismiss listener.
     */
    private void showStopConfirm(final String caller) {
        if (promptShowing) {
            return;
        }
        LiveToolsEvents.reportStopDialogShow();
        View content = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((TextView) content.findViewById(R.id.emoji_title)).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.emoji_message)).setText(R.string.durec_stop_live_prompt);

        new WindowDialog.WindowDialogBuilder(context)
                .setView(content)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.durec_common_ok, new WindowDialog.WindowDialogOnClickListener() {
                            @Override
                            public void onClick(@NonNull WindowDialog dialog, int which) {
                                // Stops the session before dismissing the dialog, then reports the
                                // OK click.
                                notifyStopPlatform(caller);
                                dialog.dismiss();
                                LiveToolsEvents.reportStopDialogOkClick(getPlatformName());
                            }
                        })
                .setNegativeButton(R.string.durec_common_cancel, null)
                .setOnDismissListener(new WindowDialog.WindowDismissListener() {
                        @Override
                        public void onDismiss(@NonNull WindowDialog dialog) {
                            promptShowing = false;
                        }
                    })
                .create()
                .show();
        promptShowing = true;
    }

    /**
     * Stops the session if one exists, disconnects chat without waiting, then reports the stop
     * under the selected platform. This method does not hide the ball; liveEventListener's
     * onStopped hides the clock.
     */
    private void notifyStopPlatform(String caller) {
        BaseLiveSession session = LiveManager.getPlatformService();
        if (session != null) {
            session.stopLive();
        }
        ChatServiceManager.getInstance().disconnectAsync();
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            LiveEventReporter.reportStop("YouTube", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
            LiveEventReporter.reportStop("Facebook", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
            LiveEventReporter.reportStop("Twitch", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            LiveEventReporter.reportStop("multicast", caller);
            MulticastEventReporter.reportStopLiveClick("live_float_window");
            EventReporter.clickStopLive();
        } else if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            LiveEventReporter.reportStop("Tamago", caller);
        }
    }

    /**
     * Flips the comment panel and icon, then records the new choice in the selected platform's
     * settings object. Tamago and RTMP have no branch, so only the panel and icon change for them.
     * The notification is refreshed last so its state matches. Without a UI controller the method
     * does nothing.
     */
    private void toggleComment(String caller) {
        BaseLiveFragment fragment = LiveManager.getUiController();
        if (fragment == null) {
            return;
        }
        if (fragment.isCommentsOpen()) {
            fragment.closeComments(DuRecorderApplication.getAppContext());
            commentIcon.setImageResource(R.drawable.durec_livefloat_comment_close_selector);
            if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
                com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings.getInstance().setLiveNotifyScreen(false);
                LiveEventReporter.reportCommentClose("YouTube", caller);
            } else if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
                FacebookPrefs.getInstance().setLiveNotifySent(false);
                LiveEventReporter.reportCommentClose("Facebook", caller);
            } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
                TwitchLiveSettings.getInstance().setScreenNotify(false);
                LiveEventReporter.reportCommentClose("Twitch", caller);
            } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
                MultiCastPreferences.getInstance().setNotifyStartCheck(false);
                LiveEventReporter.reportCommentClose("multicast", caller);
                MulticastEventReporter.reportFloatCommentClick(false);
            }
        } else {
            fragment.openComments(DuRecorderApplication.getAppContext());
            commentIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
            if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
                com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings.getInstance().setLiveNotifyScreen(true);
                LiveEventReporter.reportCommentOpen("YouTube", caller);
            } else if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
                FacebookPrefs.getInstance().setLiveNotifySent(true);
                LiveEventReporter.reportCommentOpen("Facebook", caller);
            } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
                TwitchLiveSettings.getInstance().setScreenNotify(true);
                LiveEventReporter.reportCommentOpen("Twitch", caller);
            } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
                MultiCastPreferences.getInstance().setNotifyStartCheck(true);
                LiveEventReporter.reportCommentOpen("multicast", caller);
                MulticastEventReporter.reportFloatCommentClick(true);
            }
        }
        GlobalNotificationManager.getInstance(context).refreshNotification();
    }

    /**
     * Flips isPaused before calling the session, so the local flag changes even when there is no
     * session. The pause length is measured here for the clock.
     */
    private void togglePause(String caller) {
        isPaused = !isPaused;
        BaseLiveSession session = LiveManager.getPlatformService();
        if (isPaused) {
            pauseStart = SystemClock.elapsedRealtime();
            if (session != null) {
                session.pauseLive();
            }
            pauseIcon.setImageResource(R.drawable.durec_livefloat_resume_selector);
            liveWindow.setBlinking(true);
            ToastUtil.showToastRes(R.string.durec_live_pause_prompt);
            LiveEventReporter.reportPause(caller);
            LiveEventReporter.reportFloatPause(getPlatformName(), caller);
        } else {
            // Example: a pause at 10000 ms that resumes at 13000 ms adds 3000 to pausedTotal, so
            // the clock shows 3 s less. pauseStart of 0 skips the add when no start was recorded,
            // as when onPaused set isPaused directly.
            if (pauseStart > 0) {
                pausedTotal += SystemClock.elapsedRealtime() - pauseStart;
            }
            pauseStart = 0;
            liveWindow.setBlinking(false);
            if (session != null) {
                session.resumeLive();
            }
            pauseIcon.setImageResource(R.drawable.durec_livefloat_pause_selector);
            LiveEventReporter.reportContinue(caller);
        }
    }

    /**
     * Opens the selected platform's tools window and sends two reports. Any other selection, such
     * as RTMP, does nothing.
     */
    private void openTools(String caller) {
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.LiveToolsDialog.show(context);
            LiveEventReporter.reportTools("YouTube", caller);
            LiveEventReporter.reportFloatTools("YouTube", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
            com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.LiveToolsDialog.show(context);
            LiveEventReporter.reportTools("Facebook", caller);
            LiveEventReporter.reportFloatTools("Facebook", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
            com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog.show(context);
            LiveEventReporter.reportTools("Twitch", caller);
            LiveEventReporter.reportFloatTools("Twitch", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            // Needs the same MulticastState cast as onStopped.
            MulticastState state = (MulticastState) LiveManager.getPlatformApi();
            com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.LiveToolsDialog.show(context, state);
            LiveEventReporter.reportTools("multicast", caller);
            LiveEventReporter.reportFloatTools("multicast", caller);
        } else if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.LiveToolBox.show(context);
            LiveEventReporter.reportTools("Tamago", caller);
            LiveEventReporter.reportFloatTools("Tamago", caller);
        }
    }

    /**
     * Returns null when none of the five platforms is selected, and callers pass that null into
     * their reports.
     */
    private String getPlatformName() {
        return LiveManager.isSelected(LiveManager.Platform.YOUTUBE) ? "YouTube"
                : LiveManager.isSelected(LiveManager.Platform.FACEBOOK) ? "Facebook"
                : LiveManager.isSelected(LiveManager.Platform.TWITCH) ? "Twitch"
                : LiveManager.isSelected(LiveManager.Platform.MULTICAST) ? "multicast"
                : LiveManager.isSelected(LiveManager.Platform.TAMAGO) ? "Tamago"
                : null;
    }

    /**
     * Maps status to the ball's indicator code. BAD and NODATA also show a short toast, and any
     * other status leaves the indicator as it was.
     */
    private void updateNetworkStatus(Status status) {
        if (liveWindow != null) {
            if (status == Status.GOOD) {
                liveWindow.setStatus(1);
            } else if (status == Status.BAD) {
                liveWindow.setStatus(2);
                ToastUtil.showToastRes(R.string.durec_network_status_poor);
            } else if (status == Status.NODATA) {
                liveWindow.setStatus(3);
                ToastUtil.showToastRes(R.string.durec_network_status_poor);
            }
        }
    }

    /**
     * Idle watcher for the ball that runs a check every period ms. Each check reads the display
     * level and, once a quiet time for that level has passed since lastCheckTime, closes the menu,
     * fades the ball, recenters it or half-hides it. When checkQuality returns false, no further
     * check is queued until start() is called.
     */
    private class QualityMonitor {

        private long period = 1000;
        private Handler handler;
        private long lastCheckTime = -1;

        QualityMonitor() {
            // Binds to the constructing thread's looper, so that thread must have a Looper.
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_QUALITY_CHECK) {
                        if (checkQuality()) {
                            sendEmptyMessageDelayed(MSG_QUALITY_CHECK, period);
                        }
                    }
                }
            };
            start();
        }

        /**
         * Restarts the countdown: lastCheckTime is reset, any pending check is dropped, a new
         * check is queued one period out, and the ball is made opaque.
         */
        void start() {
            lastCheckTime = System.currentTimeMillis();
            handler.removeMessages(MSG_QUALITY_CHECK);
            handler.sendEmptyMessageDelayed(MSG_QUALITY_CHECK, period);
            lastCheckTime = System.currentTimeMillis();
            setBallAlpha(false);
        }

        void stop() {
            handler.removeMessages(MSG_QUALITY_CHECK);
        }

        private boolean checkQuality() {
            // The loop ends whenever the center view is not shown.
            if (!liveWindow.isCenterShown()) {
                return false;
            }
            int level = getQualityLevel();
            // A half-hidden ball has nothing to fade, so the loop ends.
            if (level == 3) {
                return false;
            }
            // Example: start() at t=0; the check near 5 s does not pass because 5000 is not
            // greater than 5000. The check near 6 s closes the menu, fades the ball and resets
            // lastCheckTime.
            if (level == 0) {
                if (isTimeout(5 * 1000)) {
                    closeMenu(true);
                    setBallAlpha(true);
                    if (liveWindow.getEdge() != 0) {
                        liveWindow.showCenterSnapped();
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
                return true;
            } else if (level == 1) {
                // After 2 s the opaque ball fades to half alpha, and off edge 0 it also recenters.
                // Later checks then read level 2 once the fade is done.
                if (isTimeout(2000)) {
                    setBallAlpha(true);
                    if (liveWindow.getEdge() != 0) {
                        liveWindow.showCenterSnapped();
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
                return true;
            } else if (level == 2) {
                // A translucent ball on edge 0 ends the loop. On other edges, after 3 s it moves
                // to the half view, and the next check sees level 3 and stops.
                if (liveWindow.getEdge() == 0) {
                    return false;
                }
                if (isTimeout(3000)) {
                    resetPosition();
                    lastCheckTime = System.currentTimeMillis();
                }
                return true;
            }
            return true;
        }

        // 0: radial menu open, 1: ball opaque, 2: ball translucent, 3: half hidden, 4: not live
        private int getQualityLevel() {
            if (radialMenu.isOpened()) {
                return 0;
            }
            if (!liveWindow.isCenterShown()) {
                return 4;
            }
            if (isHalfShown()) {
                return 3;
            }
            // Exact float comparison works because setBallAlpha only ever sets 1.0 or animates to
            // 0.5. Alphas in the middle of the fade fall through and count as level 1.
            if (liveWindow.getCenterAlpha() == 1.0f) {
                return 1;
            } else if (liveWindow.getCenterAlpha() == 0.5f) {
                return 2;
            }
            return 1;
        }

        private boolean isHalfShown() {
            return liveWindow.isHalfShown();
        }

        /**
         * The fade takes 300 ms; restoring full opacity is immediate.
         */
        void setBallAlpha(boolean translucent) {
            if (translucent) {
                liveWindow.getAnimator()
                        .alpha(0.5f)
                        .setDuration(300)
                        .start();
            } else {
                liveWindow.setCenterAlpha(1.0f);
            }
        }

        /**
         * Uses wall-clock time, unlike the live clock, which uses elapsedRealtime. The limit is
         * strict: the time must be greater than the timeout.
         */
        private boolean isTimeout(long timeout) {
            return System.currentTimeMillis() - lastCheckTime > timeout;
        }
    }

    /**
     * Self-rescheduling tick bound to the looper of the thread that created it in
     * refreshLiveState. Each message recomputes elapsedTime and queues the next one after
     * timerPeriod. The loop stops when liveWindow is null or when stopTimer clears the queue.
     */
    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMER) {
                if (liveWindow != null) {
                    // Clears other pending ticks so that only one chain runs, even if startTimer
                    // also queued one.
                    removeMessages(MSG_TIMER);
                    if (!isPaused) {
                        // Example: started at 100000 ms, now 160000 ms, with 5000 ms paused, gives
                        // 55000 ms. While paused, the last value is redrawn, so the clock freezes.
                        elapsedTime = SystemClock.elapsedRealtime() - startTime - pausedTotal;
                    }
                    liveWindow.updateTime(elapsedTime);
                    sendEmptyMessageDelayed(MSG_TIMER, timerPeriod);
                }
            }
        }
    }

    /**
     * On drag start, stops the idle monitor, closes the menu without animation and sets display
     * state 1. Each move repositions the menu. On fling end, shrinks the ball, saves its position
     * and restarts the monitor.
     */
    private class FloatDragListener extends DragFloatingWindow.DragListenerImpl {
        @Override
        public void onAttach(WindowManager.LayoutParams currLayout) {
            setTimerActive(true);
            // hide float menu
            closeMenu(false);
            // lock drag
            liveWindow.setDisplayState(1);
        }

        @Override
        public void onMove(WindowManager.LayoutParams currLayout) {
            // update menu position
            radialMenu.post(new Runnable() {
                @Override
                public void run() {
                    if (radialMenu != null) {
                        radialMenu.updatePosition();
                    }
                }
            });
        }

        @Override
        public void onFlingEnd() {
            liveWindow.shrinkToHalf();
            if (liveWindow != null) {
                // computePosition uses this saved position on the next fresh show.
                savePosition(liveWindow.getPositionX(), liveWindow.getPositionY());
            }
            setTimerActive(false);
        }
    }

    /**
     * Closes the menu only when it is open or mid-close, but always stops the clock, so a menu
     * closed here never leaves the clock ticking.
     */
    private void closeMenu(boolean animate) {
        if (radialMenu == null) {
            return;
        }
        if (radialMenu.isOpened() || radialMenu.isClosing()) {
            radialMenu.close(animate);
        }
        stopTimer();
    }

    /**
     * Clears pending ticks and queues one to run at once, so the time is drawn immediately and
     * only one chain of ticks exists.
     */
    private void startTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER);
            timerHandler.sendEmptyMessage(MSG_TIMER);
        }
        liveWindow.showTime();
    }

    private void stopTimer() {
        if (liveWindow != null) {
            liveWindow.hideTime();
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_TIMER);
        }
    }

    /**
     * Static hook that does nothing when no instance exists.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (instance != null) {
            instance.handleConfigChange(newConfig);
        }
    }

    /**
     * The ball gets the new orientation first. Then the menu closes without animation, which also
     * stops the clock.
     */
    private void handleConfigChange(Configuration newConfig) {
        Logger.info(TAG, "setScreenOrientation:");
        if (liveWindow != null) {
            liveWindow.onScreenOrientationChanged(newConfig);
        }
        // clear menu
        closeMenu(false);
    }

    /**
     * Ignored until show() has run. Pause and resume both call togglePause, so the current
     * isPaused decides the direction, not the action name.
     */
    public void onNotificationAction(String action) {
        if (!isShowing) {
            return;
        }
        if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.pause")) {
            togglePause("noti");
        } else if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.resume")) {
            togglePause("noti");
        } else if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.stop")) {
            stopLive("noti");
        } else if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.comment")) {
            toggleComment("noti");
        } else if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.toolsbox")) {
            openTools("noti");
        }
    }


    /**
     * Sets the radius and angles for the current item count and edge, then either snaps the ball
     * so the arc fits and opens from the snap callback, or opens 50 ms later when no snap is
     * needed. Without a snap, the callback runs at once, before the menu opens; with a snap, it
     * runs after radialMenu.open.
     */
    private void openMenu(final boolean animate, final Runnable callback) {
        if (isRadialMenuOpen()) {
            return;
        }
        updateMenuRadius();
        updateMenuAngles();
        boolean snapped = snapToEdge(new DragFloatingWindow.OnFinishedCallback() {
            @Override
            public void onFinished() {
                liveWindow.setTouchable(true);
                // Undoes the display state 1 that onAttach sets at drag start.
                liveWindow.setDisplayState(0);
                radialMenu.open(animate, false);
                if (callback != null) {
                    callback.run();
                }
            }
        });
        if (!snapped) {
            liveWindow.setTouchable(true);
            liveWindow.postDelayed(new Runnable() {

                @Override
                public void run() {
                    liveWindow.setDisplayState(0);
                    radialMenu.open(animate, false);
                }

            }, 50);
            if (callback != null) {
                callback.run();
            }
        }
    }

}
