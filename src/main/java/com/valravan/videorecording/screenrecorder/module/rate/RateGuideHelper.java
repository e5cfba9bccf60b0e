/*
 * Decides whether to launch DuRateActivity by checking a feature flag, a stored record setting,
 * whether the Play Store package is installed, and the show count and last-shown time kept in
 * AppPrefs. When every check passes, it stores the current time, increments the count and starts
 * the activity after 500 ms. FLAG_ACTIVITY_NEW_TASK is set so that a non-activity context can
 * start it.
 */
package com.valravan.videorecording.screenrecorder.module.rate;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;

import java.util.TimeZone;

public class RateGuideHelper {

    // Shows the rate dialog at most three times, and no more than once per calendar day.
    public synchronized static boolean showIfEligible(final Context context) {
        boolean eligible = FeatureFlags.rateGuideEnabled.booleanValue() && AppPrefs.isRecordEnabled();
        if (!eligible) {
            return false;
        } else if (!PackageUtils.isPackageInstalled(context, "com.android.vending")) {
            Logger.info("rmr", "未安装GP,不予显示评分引导");
            return false;
        } else {
            int count = AppPrefs.getSyncRetryCount();
            Logger.info("rmr", "显示rate提示框的次数="+count);
            // DuRateActivity adds 3 to this same counter when the user taps rate, which reaches
            // this limit at once.
            if (count >= 3) {
                return false;
            } else {
                boolean isSameDay = isSameDay(AppPrefs.getLastSyncTime(), System.currentTimeMillis());
                Logger.info("rmr", "isSameDay＝"+isSameDay);
                if (!isSameDay) {
                    // State is written before the delayed launch, so a second call on the same day
                    // returns false even before the activity starts; synchronized keeps two
                    // callers from both passing the check.
                    AppPrefs.setLastSyncTime(System.currentTimeMillis());
                    AppPrefs.setSyncRetryCount(count+1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, DuRateActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }, 500);
                    return true;
                } else {
                    return false;
                }
            }
        }


    }

    // Compares the calendar days of both times in the default time zone.
    private static boolean isSameDay(long time1, long time2) {
        // The offset is taken separately for each timestamp and added before dividing by
        // AlarmManager.INTERVAL_DAY (86,400,000 ms). For example, with a +8 h offset, 10:00 and
        // 20:00 UTC share a UTC date but become 18:00 and 04:00 the next day locally, so they
        // count as different days.
        long timeZoneOffset = TimeZone.getDefault().getOffset(time1);
        long day1 = (time1 + timeZoneOffset) / AlarmManager.INTERVAL_DAY;
        timeZoneOffset = TimeZone.getDefault().getOffset(time2);
        long day2 = (time2 + timeZoneOffset) / AlarmManager.INTERVAL_DAY;
        return day1 == day2;
    }
}
