/*
 * Singleton that keeps the live goal window in step with GoalDataHelper. It listens for goal
 * changes and caches the latest data for goal types 0 and 1. Each slot is pushed to the window
 * only if that goal's settings allow it; otherwise the slot is cleared. start and stop pair
 * listener registration, window creation and the helper's lifecycle. setEnabled hides or replays
 * the cached goals without losing them. The window and orientation are static and shared with
 * onConfigurationChanged.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.widget;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalDataHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveGoalManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LiveGoalManager instance;
    private volatile static int orientation = Configuration.ORIENTATION_PORTRAIT;
    private static LiveGoalWindow goalWindow;
    /**
     * When false, pushRecord sends nothing, but updateGoal still caches new data.
     */
    private boolean enabled = true;
    /**
     * Latest data for goal type 0, replayed by setEnabled(true); it stays null until the first
     * type-0 update.
     */
    private GoalDataHelper.GoalData recordZero;
    private GoalDataHelper.GoalData recordOne;


    /**
     * The old goal is pushed before the new one, so if both have the same type, the new data is
     * what stays shown.
     */
    private GoalDataHelper.GoalListener donationListener = new GoalDataHelper.GoalListener() {
        @Override
        public void onGoalChanged(GoalDataHelper.GoalData oldGoal, GoalDataHelper.GoalData newGoal) {
            if (oldGoal != null) {
                updateGoal(oldGoal.type, oldGoal.target, oldGoal.current, oldGoal.progress);
            }
            if (newGoal != null) {
                updateGoal(newGoal.type, newGoal.target, newGoal.current, newGoal.progress);
            }
        }

    };

    public static LiveGoalManager getInstance() {
        if (instance == null) {
            synchronized (LiveGoalManager.class) {
                if (instance == null) {
                    instance = new LiveGoalManager();
                }
            }
        }
        return instance;
    }

    private LiveGoalManager() {

    }

    public void updateGoal(int type, String target, String current, int progress) {
        // Without a window nothing is cached either, so data arriving before start is not kept.
        if (goalWindow == null) {
            return;
        }
        // When the overlay check fails, the window gets the current value with no target. This
        // path leaves the cache unchanged and ignores the enabled flag.
        if(!ChannelManager.getHandler().checkOverlayOp(DuRecorderApplication.getAppContext())){
            goalWindow.updateProgress(type, null, current, progress);
            return;
        }
        // Each type fills its own reused record; types other than 0 and 1 are ignored.
        if (type == 0) {
            if (recordZero == null) {
                recordZero = new GoalDataHelper.GoalData();
            }
            recordZero.type = 0;
            recordZero.current = current;
            recordZero.target = target;
            recordZero.progress = progress;
            pushRecord(goalWindow, 0, recordZero);
        } else if (type == 1) {
            if (recordOne == null) {
                recordOne = new GoalDataHelper.GoalData();
            }
            recordOne.type = 1;
            recordOne.current = current;
            recordOne.target = target;
            recordOne.progress = progress;
            pushRecord(goalWindow, 1, recordOne);
        }
    }

    private void showIfNeeded() {
        // Shows the window when at least one goal can appear. Type 0 needs a non-empty getPea
        // value and the quaternary setting; type 1 needs the tertiary setting.
        if ((!TextUtils.isEmpty(LiveToolsPrefs.getPea())
                && LiveSettingPrimary.getInstance().isQuaternaryEnabled())
                || LiveSettingPrimary.getInstance().isTertiaryEnabled()) {
            goalWindow.setOrientation(orientation);
            goalWindow.show();
        }
    }

    public synchronized void start() {
        // Each call adds the listener again. The window is created only once, and the helper is
        // started only if it is not already active.
        GoalDataHelper.getInstance().addListener(donationListener);
        if (goalWindow == null) {
            goalWindow = new LiveGoalWindow(DuRecorderApplication.getAppContext());
        }
        showIfNeeded();
        if (!GoalDataHelper.getInstance().isActive()) {
            GoalDataHelper.getInstance().start();
        }
    }

    public synchronized void stop() {
        // Undoes start: unsubscribes, dismisses and forgets the window, then stops the helper if
        // it is active.
        GoalDataHelper.getInstance().removeListener(this.donationListener);
        if (goalWindow != null) {
            goalWindow.dismiss();
            goalWindow = null;
        }
        if(GoalDataHelper.getInstance().isActive()){
            GoalDataHelper.getInstance().stop();
        }
    }
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (goalWindow != null) {
            // Disabling only dismisses the window. Enabling replays both cached goals, which
            // clears any slot whose record is still null, then shows the window if a goal allows
            // it.
            if (!enabled) {
                goalWindow.dismiss();
            } else {
                pushRecord(goalWindow, 0, recordZero);
                pushRecord(goalWindow, 1, recordOne);
                showIfNeeded();
            }
        }
    }

    private void pushRecord(LiveGoalWindow goalWindow, int type, GoalDataHelper.GoalData record) {
        if (!enabled) {
            return;
        }
        // Type 0 uses the same gate as showIfNeeded. When the gate fails or nothing is cached, the
        // slot is cleared with a null target and current and 0 progress.
        if (type == 0) {
            if (!TextUtils.isEmpty(LiveToolsPrefs.getPea())
                    && LiveSettingPrimary.getInstance().isQuaternaryEnabled()
                    && record != null) {
                goalWindow.updateProgress(0, record.target, record.current, record.progress);
            } else {
                goalWindow.updateProgress(0,null,null, 0);
            }
        } else {
            // Any type other than 0 is treated as type 1 here.
            if (LiveSettingPrimary.getInstance().isTertiaryEnabled() && record != null) {
                goalWindow.updateProgress(1, record.target, record.current, record.progress);
            } else {
                goalWindow.updateProgress(1,null,null, 0);
            }
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        if (goalWindow != null) {
            goalWindow.setOrientation(orientation);
        }
    }

}
