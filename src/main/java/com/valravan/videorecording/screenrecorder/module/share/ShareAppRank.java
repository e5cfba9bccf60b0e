/*
 * Maps a package name to a fixed sort priority for the share list, lower first, using one of two
 * package tables chosen by a feature flag. ShareDialogHelper stores the result in
 * ShareTarget.rank, where it outweighs last use time when sorting.
 */
package com.valravan.videorecording.screenrecorder.module.share;

import com.valravan.videorecording.screen.recorder.FeatureFlags;

public class ShareAppRank {
    public static int getAppRank(String packageName) {
        if (FeatureFlags.isOverseas.booleanValue()) {
            return rankOverseasApp(packageName);
        } else {
            return rankDomesticApp(packageName);
        }
    }

    private static int rankOverseasApp(String packageName) {
        int rank = 0;
        switch (packageName) {
            case "com.whatsapp":
                rank = 0;
                break;
            case "com.instagram.android":
                rank = 1;
                break;
            case "com.facebook.katana":
                rank = 2;
                break;
            case "com.facebook.orca":
                rank = 3;
                break;
            // Any unlisted package gets 4, one past the last listed entry, so the listed apps
            // always sort before it.
            default:
                rank = 4;
                break;
        }

        return rank;
    }

    private static int rankDomesticApp(String packageName) {
        int rank = 0;
        switch (packageName) {
            case "com.tencent.mm":
                rank = 0;
                break;
            case "com.tencent.mobileqq":
                rank = 1;
                break;
            case "com.sina.weibo":
                rank = 2;
                break;
            // Unlisted packages get 3 here, one past the last listed entry of this table.
            default:
                rank = 3;
                break;
        }

        return rank;
    }
}
