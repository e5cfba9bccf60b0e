/*
 * Holds one app recommendation read from promotion JSON and decides whether it can be shown:
 * isValid needs every text field and the jump action to be present and the recommended package to
 * be absent from the device. toString puts each field on its own line for logging.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.model;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;

public class AppRecommendInfo {
    public String icon;
    public String title;
    public String shortDesc;
    public String pkgName;
    public boolean showAdMark;
    public CommonIntentFactory.ActionData jump;

    /**
     * A complete entry for an installed package is still invalid, so the recommendation hides once
     * the user has the app. showAdMark is not checked because a primitive boolean cannot be
     * missing.
     */
    public boolean isValid(Context context) {
        if (icon == null || title == null || shortDesc == null || pkgName == null || jump == null)
            return false;

        return !PackageUtils.isPackageInstalled(context, pkgName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.concat(
                "icon:", icon,
                "\n title:", title,
                "\n shortDesc:", shortDesc,
                "\n pkgName", pkgName,
                "\n showAdMark", String.valueOf(showAdMark),
                "\n jump:", jump == null ? "null" : jump.toString()
        ));

        return builder.toString();
    }
}
