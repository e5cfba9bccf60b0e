/*
 * Builds the query string shared by backend requests from the package's version info, the locale,
 * the device model, the SDK level and the token from TokenManager, and URL-encodes every text
 * value.
 */
package com.daldato.DXStatService.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * The query parameters that every request to the app's backend carries.
 */
public class StatParams {

    /**
     * For example "pkg=…&vn=…&vc=…&lc=en_US&model=…&sdk=35&tk=…", values URL-encoded.
     */
    public static String getCommonParams(Context context) {
        String versionName = "";
        long versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null in the package info, so it becomes empty before encoding.
            versionName = info.versionName == null ? "" : info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // reported with empty version fields
        }
        // vc and sdk are numbers and go in as written; the other values pass through Uri.encode so
        // an ampersand or space in, say, the model can't break the query.
        return "pkg=" + Uri.encode(context.getPackageName())
                + "&vn=" + Uri.encode(versionName)
                + "&vc=" + versionCode
                + "&lc=" + Uri.encode(LocaleUtil.getLocale(context))
                + "&model=" + Uri.encode(Build.MODEL)
                + "&sdk=" + Build.VERSION.SDK_INT
                + "&tk=" + Uri.encode(TokenManager.getToken(context));
    }
}
