/*
 * Decides per channel whether a subscribe attempt is allowed, and shows a warning dialog when it
 * is not. The record is kept in shared preferences as a comma list: a block start time (0 when not
 * blocked) followed by recent attempt times. When two recorded attempts fall within five minutes
 * before a new one, the new one is refused and a one hour block starts. Each call rewrites the
 * record.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class SubscribeLimitHelper {

    /**
     * make sure the user not subscribe over times in 5 minutes
     * @return true if not over limit
     */
    public static boolean checkLimit(Context context, String channelId) {
        // The Activity check runs first, so a non-Activity context throws even when the attempt
        // would be allowed.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("You must use a context instance of Activity");
        }

        // This call also records the attempt, so checkLimit should run once per subscribe action.
        if (SubscribeRateLimit.isAllowed(channelId)) {
            return true;
        } else {
            View v = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ImageView iconView = v.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_icon);
            iconView.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
            View titleView = v.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_title);
            titleView.setVisibility(View.GONE);
            TextView messageView = v.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_message);
            messageView.setText(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_subscribe_operations_frequent_warning);

            new CustomDialog.CustomDialogBuilder(context)
                    .setTitle((String) null)
                    .setCustomView(v)
                    .setCancelable(true)
                    .setPositiveButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_ok, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
        // Reached only after the warning dialog has been shown.
        return false;
    }

    private static class SubscribeRateLimit {

        // one hour limit
        private static final long PERIOD_TIME = 60 * 60 * 1000;
        // window in which recent subscriptions are counted
        private static final long MIN_TIME = 5 * 60 * 1000;

        /**
         * A new attempt is refused once this many earlier attempts are counted inside MIN_TIME.
         */
        private static final int SUBSCRIBE_LIMIT_COUNT = 2;

        /**
         * The preferences file is opened from the application context, so the store holds no
         * activity.
         */
        private static BasePrefs prefsStore = new BasePrefs() {
            @Override
            protected SharedPreferences getPreferences() {
                return DuRecorderApplication.getAppContext()
                        .getSharedPreferences("sp_sublimit", Context.MODE_PRIVATE);
            }
        };
        /**
         * Check if the request would be subscribe limited.
         * The stored value is the limit start time (0 when not limited) followed by recent subscribe times.
         *
         * @return true if the request it allowed
         */
        static boolean isAllowed(String channelId) {
            // The record is keyed by channel, so each channel is limited on its own.
            long currentTime = System.currentTimeMillis();
            String key = "k_sclp_" + channelId;
            String times = prefsStore.getString(key, null);
            String[] newTimes = null;
            long firstTime = 0;

            if (!TextUtils.isEmpty(times)) {
                String[] array = times.split(",");
                if (array.length > 0) {
                    try {
                        firstTime = Long.parseLong(array[0]);
                        // A positive first field means a block began at that time.
                        if (firstTime > 0) {
                            long passed = currentTime - firstTime;
                            // A negative elapsed time, from a clock set back, also ends the block;
                            // the current attempt is allowed and starts a fresh history.
                            if (passed > PERIOD_TIME || passed < 0) {
                                // the limit period is over
                                newTimes = new String[]{Long.toString(currentTime)};
                                Logger.info("sulc", "超过限制时间，可以继续订阅");
                                firstTime = 0;
                            } else {
                                // still within the limit period
                                Logger.info("sulc", "已被限制订阅");
                                // The existing record is kept and the attempt is refused.
                                newTimes = array;
                            }
                        } else {
                            try {
                                // count the subscriptions in the last few minutes
                                int subscribeCount = 0;
                                // Walks back from the newest time, stopping at index 0, the block
                                // field, or at the first time older than MIN_TIME. Only that
                                // unbroken recent run is counted. Example: record "0,1000,2000" at
                                // 3000 ms counts 2, while "0,1000" counts 1.
                                for (int index = array.length - 1;
                                     index > 0 && currentTime - Long.parseLong(array[index]) <= MIN_TIME; index--) {
                                    subscribeCount++;
                                }
                                if (subscribeCount < SUBSCRIBE_LIMIT_COUNT) {
                                    // Keeps only the counted times plus now; older ones are
                                    // dropped. Example: "0,1000" at 3000 ms becomes "0,1000,3000".
                                    newTimes = new String[subscribeCount + 1];
                                    if (subscribeCount > 0) {
                                        System.arraycopy(array, array.length - subscribeCount, newTimes, 0, subscribeCount);
                                    }
                                    newTimes[newTimes.length - 1] = Long.toString(currentTime);
                                } else {
                                    // over limit in a short time, start the limit period
                                    Logger.info("sulc", "超过最短时间内订阅次数限制，限制订阅");
                                    // newTimes stays null, so the record becomes just the block
                                    // start. Example: "0,1000,2000" at 3000 ms is stored as "3000"
                                    // and refused.
                                    firstTime = currentTime;
                                }
                            } catch (NumberFormatException e) {
                                // An unreadable time restarts the history with this attempt, which
                                // is allowed.
                                newTimes = new String[]{Long.toString(currentTime)};
                            }
                        }
                    } catch (NumberFormatException e) {
                        firstTime = 0;
                        // An unreadable block field is treated the same way: the history restarts
                        // and the attempt is allowed.
                        newTimes = new String[]{Long.toString(currentTime)};
                    }
                } else {
                    newTimes = new String[]{Long.toString(currentTime)};
                    firstTime = 0;
                }
            } else {
                newTimes = new String[]{Long.toString(currentTime)};
                firstTime = 0;
            }

            // The record is written on every call, allowed or not.
            StringBuilder builder = new StringBuilder(Long.toString(firstTime));
            if (newTimes != null) {
                for (String t : newTimes) {
                    builder.append(",").append(t);
                }
            }
            String keyf = "k_sclp_" + channelId;
            prefsStore.putString(keyf, builder.toString());
            // Allowed only when no block is active after this call.
            return firstTime <= 0;
        }
    }
}
