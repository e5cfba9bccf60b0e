/*
 * Chooses at most one promotional entry from the pipe data and builds the matching card view for
 * the recording result screen. createExtraInfoView first checks the enable flag. pickExtraInfoData
 * then parses the JSON list, sorts it by ascending priority, keeps the eligible entries tied at
 * the lowest eligible priority and picks one of them at random. createView maps the picked entry's
 * type to a view subclass and binds the data. Picking an entry also bumps its show counter in
 * ExtraInfoPrefs, so each successful pick changes stored state even if the view is never
 * displayed.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoDataParser;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoPrefs;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view.AppRecommendView;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view.BannerView;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view.ExtraInfoView;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view.NewFunctionView;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view.VideoRecommendView;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExtraInfoLoader {

    public static ExtraInfoView createExtraInfoView(Context context) {
        // The flag defaults to true, so only an explicit disable skips the lookup.
        if (!ExtraInfoPrefs.isRecomYoutubeEndEnabled()) {
            return null;
        }
        ExtraInfoData extraInfoData = pickExtraInfoData(context,
                DataPipeManager.getInstance().getPipeData(19));
        if (extraInfoData == null) {
            return null;
        }
        return createView(context, extraInfoData);
    }

    /**
     * Returns null for any type outside the four known strings, which callers cannot tell apart
     * from the case where no entry was eligible.
     */
    private static ExtraInfoView createView(Context context, ExtraInfoData extraInfoData) {
        ExtraInfoView view = null;
        if (TextUtils.equals(extraInfoData.type, "video")) {
            view = new VideoRecommendView(context);
        } else if (TextUtils.equals(extraInfoData.type, "apprecommender")) {
            view = new AppRecommendView(context);
        } else if (TextUtils.equals(extraInfoData.type, "function")) {
            view = new NewFunctionView(context);
        } else if (TextUtils.equals(extraInfoData.type, "banner")) {
            view = new BannerView(context);
        }

        if (view != null) {
            view.setExtraInfoData(extraInfoData);
        }

        return view;
    }

    private static ExtraInfoData pickExtraInfoData(final Context context, String finishExtraInfoPipeInfo) {
        Logger.info("eim", finishExtraInfoPipeInfo);
        List<ExtraInfoData> resultList = ExtraInfoDataParser.parseList(finishExtraInfoPipeInfo);
        if (resultList == null || resultList.isEmpty()) {
            return null;
        }

        // The comparator clamps the priority difference to -1, 0 or 1, so lower priority values
        // sort first. Collections.sort is stable, so entries with equal priority keep their JSON
        // order.
        Collections.sort(resultList, new Comparator<ExtraInfoData>() {
            @Override
            public int compare(ExtraInfoData o1, ExtraInfoData o2) {
                return compareExtraInfoData(o1, o2);
            }

            public int compareExtraInfoData(ExtraInfoData obj1, ExtraInfoData obj2) {
                return Math.max(Math.min(obj1.priority - obj2.priority, 1), -1);
            }
        });

        // Collect the eligible entries that share the first eligible priority
        List<ExtraInfoData> list = new ArrayList<>();
        // -1 means no eligible entry has been seen yet. Once the first eligible entry sets it, the
        // sort order means any later eligible entry with a different priority is worse and ends
        // the scan. For example, with priorities 1, 1, 2 and the first 1 at its show cap, the list
        // holds only the second 1, and the 2 triggers the break.
        int minPriority = -1;
        for (ExtraInfoData extraInfoData : resultList) {
            int showCount = ExtraInfoPrefs.getInt(extraInfoData.name);
            boolean iconClicked = ExtraInfoPrefs.isIconClicked(extraInfoData.name);
            // A negative maxShow means unlimited; otherwise the stored count must stay below it.
            // So maxShow 3 after 3 shows is skipped, and maxShow 0 is never eligible. Entries
            // marked as clicked are skipped permanently.
            if ((extraInfoData.maxShow < 0 || showCount < extraInfoData.maxShow)
                    && !iconClicked && isDataValid(context, extraInfoData)) {
                if (minPriority != -1 && minPriority != extraInfoData.priority) {
                    break;
                }

                minPriority = extraInfoData.priority;
                list.add(extraInfoData);
            }
        }

        final int size = list.size();
        if (size > 0) {
            // Math.random returns a value in [0,1), so the floored product is always a valid
            // index. With size 3, a draw of 0.7 gives 2.1, which becomes index 2.
            ExtraInfoData extraInfoData = list.get((int) (Math.random() * size));
            int showCount = ExtraInfoPrefs.getInt(extraInfoData.name);
            // The count goes up when the entry is picked, before any view is created or displayed.
            ExtraInfoPrefs.putInt(extraInfoData.name, showCount + 1);
            return extraInfoData;
        } else {
            return null;
        }
    }

    /**
     * Only app recommendations are checked. They need an action with a jump, a non-empty package
     * name and non-empty jump data, and the package must not already be installed. Every other
     * type passes.
     */
    private static boolean isDataValid(Context context, ExtraInfoData extraInfoData) {
        boolean valid = true;
        if (TextUtils.equals(extraInfoData.type, "apprecommender")) {
            if (extraInfoData.action == null || extraInfoData.action.jump == null
                    || TextUtils.isEmpty(extraInfoData.pkgName)
                    || TextUtils.isEmpty(extraInfoData.action.jump.data)
                    || PackageUtils.isPackageInstalled(context, extraInfoData.pkgName)) {
                valid = false;
                Logger.info("eim", "应用已安装或数据不合法");
            }
        }

        return valid;
    }
}
