/*
 * Formats the current time in the device's default locale. A new SimpleDateFormat is made on every
 * call because that class keeps state and must not be shared between threads.
 */
package com.valravan.videorecording.screen.recorder.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date and time as the live titles show them.
 */
public class DateUtils {

    /** For example "2024-05-31". */
    public static String getDateString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /** For example "2024-05-31 18:05". */
    public static String getTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }
}
