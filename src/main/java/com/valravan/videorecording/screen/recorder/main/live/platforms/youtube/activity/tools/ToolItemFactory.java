/*
 * Builds the rows of the live tools settings list by appending each SettingItem to the caller's
 * list, then indexes the whole list by id in the caller's sparse array. Every row's click is
 * forwarded to one ToolClickListener as an R.id value, and the listener dispatches on that id.
 * Most rows also carry a refresh callback that recomputes their disabled text from LiveToolsPrefs
 * or the LiveSettingCombined singleton, so each enablement test is evaluated once at build time
 * and again on refresh.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class ToolItemFactory {

    public enum ToolItemAction {
    }

    /**
     * Receives the resource id of the clicked row. The location row reports one of two ids,
     * depending on which of its targets was clicked.
     */
    interface ToolClickListener {
        void onItemClick(int id);
    }

    /**
     * Appends without clearing, so calling it twice on the same list duplicates rows. The caller
     * owns both collections and must pass an empty list to get one row per tool.
     */
    static void buildToolItems(Context context, List<SettingItem> items, SparseArray<SettingItem> itemsById, ToolClickListener clickListener) {
        // Labels are read through the application context, and the refresh lambdas below capture
        // that context.
        Context appContext = context.getApplicationContext();

        // A null disabled text marks the row as active; otherwise the shared disabled string is
        // shown. For this row the choice is made by isLiveConfigured.
        items.add(SettingItem.createItem(R.id.live_tool_item_donate_info)
                .setIcon(R.drawable.durec_livetool_donation_selector)
                .setTitle(appContext.getString(R.string.donation_info_setting))
                .setHint(appContext.getString(R.string.durec_donation_info_setting_hint))
                .setDisabledText(isLiveConfigured() ? null : appContext.getString(R.string.durec_watermark_disabled))
                .setEnabled(true)
                .setOnClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_donate_info))
                .setOnRefreshListener((item) -> item.setDisabledText(isLiveConfigured() ? null : appContext.getString(R.string.durec_watermark_disabled))));

        items.add(SettingItem.createItem(R.id.live_tool_item_news_noti)
                .setIcon(R.drawable.durec_livetool_noti_selector)
                .setTitle(appContext.getString(R.string.new_info_notification))
                .setHint(appContext.getString(R.string.new_info_notification_hint))
                .setDisabledText(LiveSettingCombined.getInstance().isPrimaryEnabled() ? null : appContext.getString(R.string.durec_watermark_disabled))
                .setEnabled(true)
                .setOnClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_news_noti))
                .setOnRefreshListener((item) -> item.setDisabledText(LiveSettingCombined.getInstance().isPrimaryEnabled() ? null : appContext.getString(R.string.durec_watermark_disabled))));

        items.add(SettingItem.createItem(R.id.live_tool_item_donate_rank)
                .setIcon(R.drawable.durec_livetool_rank_selector)
                .setTitle(appContext.getString(R.string.durec_donation_leader_board))
                .setHint(appContext.getString(R.string.durec_donation_leader_board_hint))
                .setDisabledText(LiveSettingCombined.getInstance().isSecondaryEnabled() ? null : appContext.getString(R.string.durec_watermark_disabled))
                .setEnabled(true)
                .setOnClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_donate_rank))
                .setOnRefreshListener((item) -> item.setDisabledText(LiveSettingCombined.getInstance().isSecondaryEnabled() ? null : appContext.getString(R.string.durec_watermark_disabled))));

        // This row sets no disabled text while building; only its refresh callback assigns one.
        // The row counts as active when either the tertiary or the quaternary setting is on.
        items.add(SettingItem.createItem(R.id.live_tool_item_goal)
                .setIcon(R.drawable.durec_livetool_goal_selector)
                .setTitle(appContext.getString(R.string.durec_live_goals))
                .setHint(appContext.getString(R.string.durec_live_goals_hint))
                .setEnabled(true)
                .setOnClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_goal))
                .setOnRefreshListener((item) -> item.setDisabledText((LiveSettingCombined.getInstance().isTertiaryEnabled() || LiveSettingCombined.getInstance().isQuaternaryEnabled()) ? null : appContext.getString(R.string.durec_watermark_disabled))));

        // The message robot row exists only if isSreEnabled is true at build time. A later change
        // to that pref does not add the row to, or remove it from, an already built list.
        if (LiveToolsPrefs.isSreEnabled()) {
            items.add(SettingItem.createItem(R.id.live_tool_item_msg_robot)
                    .setIcon(R.drawable.durec_livetool_robot_selector)
                    .setTitle(appContext.getString(R.string.durec_message_robot))
                    .setHint(appContext.getString(R.string.durec_message_robot_hint))
                    .setDisabledText(LiveToolsPrefs.isMessageRobot() ? null : appContext.getString(R.string.durec_watermark_disabled))
                    .setEnabled(true)
                    .setOnClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_msg_robot))
                    .setOnRefreshListener((item) -> item.setDisabledText(LiveToolsPrefs.isMessageRobot() ? null : appContext.getString(R.string.durec_watermark_disabled))));
        }

        // The location row has no title, hint or disabled text. It exposes two click targets, each
        // reporting its own id.
        items.add(SettingItem.createLocationItem(R.id.live_tool_item_location)
                .setIcon(R.drawable.durec_livetool_layout_selector)
                .setBroadcasterClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_location_broadcaster))
                .setViewersClickListener(view -> clickListener.onItemClick(R.id.live_tool_item_location_viewers)));

        // Indexes every entry in the list, including any that were present before this call. When
        // an id repeats, the later item wins.
        for (SettingItem item : items) {
            itemsById.put(item.id, item);
        }
    }

    /**
     * True when getPea returns a non-null, non-empty string. The activity's openDonationPage
     * applies the same test.
     */
    private static boolean isLiveConfigured() {
        return !TextUtils.isEmpty(LiveToolsPrefs.getPea());
    }

}
