/*
 * On API 24 and later, returns a Context whose configuration uses the locale for a LanguageManager
 * display name. On earlier versions it returns the given context unchanged.
 */
package com.valravan.videorecording.screenrecorder.base.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 在 api>=24 时返回使用指定语言的 Context
 */
public class LocaleContexts {

    public static Context applyLocale(Context context, String currentLocale) {
        if (Build.VERSION.SDK_INT >= 24) {
            return createLocaleContext(context, currentLocale);
        }
        return context;
    }

    @TargetApi(24)
    private static Context createLocaleContext(Context context, String currentLocale) {
        Locale locale;
        // A null or empty name uses the device default locale. A non-empty name that isn't in the
        // table becomes Locale("en", "").
        if (TextUtils.isEmpty(currentLocale)) {
            locale = Locale.getDefault();
        } else {
            String lang = LanguageManager.getLanguageCode(currentLocale);
            String country = LanguageManager.getLanguageCountry(currentLocale);
            locale = new Locale(lang, country);
        }
        // The new Configuration sets only the locale. createConfigurationContext applies it on top
        // of the base context's configuration.
        final Configuration conf = new Configuration();
        conf.setLocale(locale);
        return context.createConfigurationContext(conf);
    }


}
