/*
 * Supplies the resolution choices for live-stream settings. It lists labels from highest to
 * lowest, capped by the shorter side of the screen, and picks a default quality tier from that
 * same side. It also opens a single-choice dialog over a caller-supplied list, with the current
 * value preselected. The dialog takes whatever list it is given, usually the output of
 * getResolutionOptions.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.settings;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class ResolutionHelper {

    public static void showResolutionPicker(Context context, List<String> resolutions, String selectedValue,
            SettingsListDialog.ItemClickListener<SettingListController.ListItem> listener) {
        new SettingListController.SettingsListBuilder()
                .setItemClickListener(listener)
                .setItemNames(resolutions)
                .setSelectedValue(selectedValue)
                .setTitle(context.getString(R.string.durec_live_resolution))
                .build(context).show();
    }

    /**
     * With considerHighResolution false the result is always the four labels 720p, 480p, 360p and
     * 240p, in that order.
     */
    public static List<String> getResolutionOptions(boolean considerHighResolution) {
        List<String> resolutionStr = new ArrayList<>();
        if (considerHighResolution) {
            // The shorter side is used so that portrait and landscape give the same answer; a
            // 1080x2340 screen yields 1080.
            int lengthMin = Math.min(
                    SystemUtils.getScreenHeight(DuRecorderApplication.getAppContext()),
                    SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext()));
            // This check is strict, so a screen whose short side is exactly 1080 gets 1080p but
            // not 1440p.
            if (lengthMin > 1080) {
                resolutionStr.add("1440p");
            }
            resolutionStr.add("1080p");
        }
        resolutionStr.add("720p");
        resolutionStr.add("480p");
        resolutionStr.add("360p");
        resolutionStr.add("240p");
        return resolutionStr;
    }

    public static String getDefaultResolution() {
        // Example: a 720x1280 screen gives 720 and the high tier, 540x960 the medium tier, 400x800
        // the low tier, and 320x480 falls through to the lowest.
        int pixelMin = Math.min(
                SystemUtils.getScreenHeight(DuRecorderApplication.getAppContext()),
                SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext()));
        if (pixelMin >= 720) {
            return LiveCategory.getHighQuality().resolution.name;
        } else if (pixelMin >= 480) {
            return LiveCategory.getMediumQuality().resolution.name;
        } else if (pixelMin >= 360) {
            return LiveCategory.getLowQuality().resolution.name;
        }
        return LiveCategory.getLowestQuality().resolution.name;
    }
}
