/*
 * Time and number formatting helpers. They format millisecond durations as [HH:]MM:SS, format
 * numbers with grouping by a language read from a string resource, and compare two instants by
 * local calendar day. formatNumber keeps the last language and its DecimalFormat in static fields
 * and rebuilds the format only when the resource value changes.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    private static String language;
    private static DecimalFormat numberFormat;
    private static int[] digits = new int[10];

    /**
     * @param durationMs The duration in milliseconds.
     * @param force      True to force inclusion of hours, even if the value is zero.
     * @return The formatted string.
     */
    public static String formatDuration(long durationMs, boolean force) {
        long duration = durationMs / 1000;
        long h = duration / 3600;
        long m = (duration / 60) % 60;
        long s = duration % 60;
        StringBuilder durationText = new StringBuilder();
        if (h > 0 || force) {
            if (h < 10) {
                durationText.append('0');
            }
            durationText.append(h);
            durationText.append(':');
        }
        if (m < 10) {
            durationText.append('0');
        }
        durationText.append(m);
        durationText.append(':');
        if (s < 10) {
            durationText.append('0');
        }
        durationText.append(s);
        return durationText.toString();
    }

    /**
     * @param durationMs The duration in milliseconds.
     * @return The formatted string.
     */
    public static String formatDurationShort(long durationMs) {
        return formatDuration(durationMs, false);
    }

    /**
     * 格式化number（不同地区"，"和"."的位置不一样）
     *
     * @param number The number to format.
     * @return The delimited number.
     */
    public static String formatNumber(long number, int langResourceId) {
        // language switch check
        Context context = DuRecorderApplication.getAppContext();
        // The language is read again on every call, so a change of app language takes effect on
        // the next call.
        String newLanguage = context.getString(langResourceId);

        if (language == null || !TextUtils.equals(newLanguage, language)) {
            Logger.info("TimeUtil", "[formatNumberWithDelimiter] language changed from " + language + " to " + newLanguage);
            numberFormat = null;
            language = newLanguage;
        }

        if (numberFormat == null) {
            // Groups by thousands using that locale's symbols: 1234567 gives "1,234,567" for "en"
            // and "1.234.567" for "de".
            numberFormat = new DecimalFormat("#,###", new DecimalFormatSymbols(new Locale(language)));
        }

        return numberFormat.format(number);
    }

    /**
     * 根据时区判断是否在同一天(根据毫秒数)
     * <p>
     * 时间戳（time_t）通常被定义为从UTC时间1970年1月1日午夜（称为Unix纪元）
     * 到现在的秒数，该秒数在不考虑闰秒的情况下，被唯一定义，与时区无关。
     *
     * @return boolean
     */
    public static boolean isSameDay(long currentTimeMillis, long cloudTimeMillis) {
        long days;
        long localCurrentMillis;
        long localCloudMillis;
        long oneDayMillis = 86400000;

        // Each instant gets the default time zone's offset at that moment, so daylight saving is
        // handled per instant. Integer division by one day then gives the local day number. For
        // example, in UTC+8, 23:30 and 00:30 local on the next day give different day numbers.
        localCurrentMillis = currentTimeMillis
                + TimeZone.getDefault().getOffset(currentTimeMillis);
        days = localCurrentMillis / oneDayMillis;
        localCloudMillis = cloudTimeMillis
                + TimeZone.getDefault().getOffset(cloudTimeMillis);
        if (days == localCloudMillis / oneDayMillis) {
            return true;
        }
        return false;
    }
}
