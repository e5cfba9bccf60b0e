/*
 * Shows incoming live donations, subscriptions and type-3 gifts one at a time in a floating
 * message window. A listener registered on LiveGoalInfoSource queues each event when the primary
 * live setting is on; otherwise it only plays the event's sound and reports a close event. The
 * first enqueue starts a single QueueConsumer that drains pendingQueue. For each item it refreshes
 * the window area, reports the event, adds type-3 amounts to the running total, plays a sound,
 * shows the message, waits for the display duration and dismisses it. Orientation and the window
 * are static state shared with onConfigurationChanged.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoListener;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.QueueConsumer;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.sound.SoundPlayer;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DonationFloatManager {

    /**
     * Last orientation reported by onConfigurationChanged. It is read when the message window is
     * built, so a window created later still starts in the current orientation; volatile makes the
     * write visible across threads.
     */
    private volatile static int orientation = Configuration.ORIENTATION_PORTRAIT;
    private static volatile MessageRemindWindow messageWindow;
    /**
     * Sum of type-3 amounts counted by the consumer since the last reset; zero means formatTotal
     * has nothing to show.
     */
    private static float totalAmount;

    private static final BlockingQueue<LiveGoalInfo> pendingQueue = new LinkedBlockingDeque<>();
    /**
     * Set once the consumer has been started, so later enqueue calls only add to the queue.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private static LiveGoalInfoListener donationListener = donation -> {
        boolean newEnough = LiveSettingPrimary.getInstance().isPrimaryEnabled();
        Logger.info("live float","donation type:"+donation.getType()+" "+newEnough);
        if (newEnough) {
            enqueue(donation);
        }else {
            // With the primary setting off the event is never displayed, but its sound still plays
            // and it is reported as closed.
            playSound(donation.getType());
            logClose(donation.getType());
        }
    };

    public static void register() {
        LiveGoalInfoSource.getInstance().addListener(donationListener);
    }

    public static void unregister() {
        LiveGoalInfoSource.getInstance().removeListener(donationListener);
        reset();
    }

    public static void enqueue(LiveGoalInfo donation) {
        // add on this unbounded LinkedBlockingDeque does not block; processQueue starts the
        // consumer only on the first call.
        pendingQueue.add(donation);
        processQueue();
    }

    public static String formatTotal() {
        // Returns null rather than a zero amount when no gift has been counted, so callers can
        // tell there is no total to show.
        if (totalAmount == 0) {
            return null;
        }
        return "$" + FormatUtils
                .formatAbbreviated(totalAmount, 2, "%.2f");
    }

    /**
     * Clears the total and any events not yet shown, and hides the current message; the window
     * object itself is kept.
     */
    private static void reset() {
        totalAmount = 0;
        pendingQueue.clear();
        if (messageWindow != null) {
            messageWindow.dismiss();
        }
    }

    private static void processQueue() {
        // compareAndSet lets exactly one caller build the window and start the consumer, even when
        // two events arrive together.
        if (running.compareAndSet(false, true)) {
            messageWindow = new MessageRemindWindow(DuRecorderApplication.getAppContext());
            RectF area = getWindowArea();
            messageWindow.setArea(area);
            messageWindow.setOrientation(orientation);
            new QueueConsumer<LiveGoalInfo>(donation -> {
                // The area is read again for every message, so a position saved during the live
                // applies to the next message.
                RectF windowArea = getWindowArea();
                messageWindow.setArea(windowArea);
                if (donation.getType() == 0) {
                    LiveEventReporter.reportBroadcasterShowDonation("suc");
                } else if (donation.getType() == 1) {
                    LiveEventReporter.reportBroadcasterShowSubscription("suc");
                }
                else if (donation.getType() == 3) {
                    LiveEventReporter.reportGiftWindowShow(LiveToolsPrefs.getChannelId(), donation.getAmount().floatValue());
                    accumulate(donation);
                }
                playSound(donation.getType());
                messageWindow.showMessage(donation);
                // Sleeping holds the consumer on this item, so messages never overlap; a display
                // duration of 5 keeps each message up for 5000 ms before dismiss.
                Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsPrefs.getDisplayDuration()));
                messageWindow.dismiss();
            }).start(pendingQueue);
        }
    }

    /**
     * Only type-3 events add to the total; the amount is unboxed here, so it must not be null.
     */
    private static void accumulate(LiveGoalInfo donation) {
        if (donation.getType() != 3) {
            return;
        }
        totalAmount += donation.getAmount();
    }

    /**
     * Packs two saved positions into one RectF: left/top hold the portrait position and
     * right/bottom the landscape one, which is how MessageRemindWindow reads them.
     */
    private static RectF getWindowArea() {
        RectF windowPortAreaDp = LiveToolsPrefs.getRewardInfoPortraitRect(false);
        RectF windowLandAreaDp = LiveToolsPrefs.getRewardInfoRect(false);

        return new RectF(windowPortAreaDp.left, windowPortAreaDp.top,
                windowLandAreaDp.left, windowLandAreaDp.top);
    }

    /**
     * Does nothing when new-message audio is off; types other than 0, 1 and 3 play no sound.
     */
    private static void playSound(int type) {
        if (!LiveToolsPrefs.isNewMsgAudioEnabled()) {
            return;
        }
        Context context = DuRecorderApplication.getAppContext();
        if (type == 0) {
            SoundPlayer.playByType(context, SoundPlayer.TYPE_DONATION);
        } else if (type == 1) {
            SoundPlayer.playByType(context, SoundPlayer.TYPE_SUBSCRIBE);
        }
        else if (type == 3) {
            SoundPlayer.playByType(context, SoundPlayer.TYPE_EXTRA_DONATION);
        }
    }

    /**
     * Type 0 is reported as a closed donation, and every other type as a closed subscription.
     */
    private static void logClose(int type) {
        if (type == 0) {
            LiveEventReporter.reportBroadcasterShowDonation("close");
        } else {
            LiveEventReporter.reportBroadcasterShowSubscription("close");
        }
    }

    /**
     * Stores the new orientation for windows built later and pushes it to the current window if
     * one exists.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        if (messageWindow != null) {
            messageWindow.setOrientation(orientation);
        }
    }
}
