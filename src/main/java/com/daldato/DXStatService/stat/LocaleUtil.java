/*
 * Turns the locale of the context's current resource configuration into text, and uses the JVM
 * default locale when the configuration holds none.
 */
package com.daldato.DXStatService.stat;

import android.content.Context;

import java.util.Locale;

public class LocaleUtil {

    /**
     * The app's current locale, such as "en_US".
     */
    public static String getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return (locale == null ? Locale.getDefault() : locale).toString();
    }
}
