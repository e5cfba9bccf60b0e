/*
 * Maps a day count to localized rank-range and rank-list strings. Only 1, 7 and 30 are recognized,
 * and every other value falls through to the all-time case.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class RankLabels {

    /**
     * Returns the four range labels in the order single stream, week, month, all time. This
     * matches the day counts 1, 7, 30 and "anything else" that getRankRangeLabel uses.
     */
    public static List<String> getRankRangeLabels(Context context) {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.durec_live_tools_rank_range_by_single_stream));
        list.add(context.getString(R.string.durec_live_tools_rank_range_by_week));
        list.add(context.getString(R.string.durec_live_tools_rank_range_by_month));
        list.add(context.getString(R.string.durec_live_tools_rank_range_by_all_time));
        return list;
    }

    public static String getRankRangeLabel(Context context, int day) {
        if (day == 1) {
            return context.getString(R.string.durec_live_tools_rank_range_by_single_stream);
        } else if (day == 7) {
            return context.getString(R.string.durec_live_tools_rank_range_by_week);
        } else if (day == 30) {
            return context.getString(R.string.durec_live_tools_rank_range_by_month);
        } else {
            return context.getString(R.string.durec_live_tools_rank_range_by_all_time);
        }
    }

    /**
     * Unlike getRankRangeLabel, day 1 yields an empty string rather than a title. For example, 7
     * gives the weekly title, while 0 and 365 both give the all-time one.
     */
    public static String getRankListTitle(Context context, int day) {
        if (day == 1) {
            return "";
        } else if (day == 7) {
            return context.getString(R.string.durec_live_tools_rank_weekly_list);
        } else if (day == 30) {
            return context.getString(R.string.durec_live_tools_rank_monehly_list);
        } else {
            return context.getString(R.string.durec_live_tools_rank_totally_list);
        }
    }
}
