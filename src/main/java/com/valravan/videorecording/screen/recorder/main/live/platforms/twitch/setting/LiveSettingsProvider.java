/*
 * Builds the settings rows for a Twitch live screen in a fixed order: resolution, pause image,
 * share stream, account and logout. Summaries are read from the TwitchSettingsData host at build
 * time, and each row's click sends the clicked view's id to one OnItemClickListener. Rows are also
 * stored by id so getItem can return them later.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ShareVideoItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchSettingsData;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveSettingsProvider {

    public interface OnItemClickListener {
        void onItemClick(int itemId);
    }

    private TwitchSettingsData host;
    /**
     * Set only by buildItems, so getItem before the first build throws a NullPointerException.
     */
    private SparseArray<SettingItem> itemsById;

    public LiveSettingsProvider(TwitchSettingsData host) {
        this.host = host;
    }

    /**
     * Each call makes a new list and a new map, so getItem returns rows from the latest call only.
     */
    public List<SettingItem> buildItems(Context context,
                                        OnItemClickListener clickListener) {

        Resources res = context.getResources();
        List<SettingItem> items = new ArrayList<SettingItem>();
        itemsById = new SparseArray<>();

        // Video resolution
        SettingItem videoResolutionItem = new SettingItem(R.id.live_setting_item_video_resolution);
        // The summary is read from host once here and does not follow later changes; each row's
        // click hands the listener the clicked view's id rather than the item.
        videoResolutionItem.setSummary(host.getChannelName())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setOnClickListener(v -> clickListener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_live_resolution));
        items.add(videoResolutionItem);
        itemsById.put(R.id.live_setting_item_video_resolution, videoResolutionItem);

        //live background setting
        ShareVideoItem stream = new ShareVideoItem(R.id.live_setting_set_pause);
        // setShowArrow is set only on this row, and its summary is a fixed tip string, not host
        // data.
        stream.setShowArrow(true)
                .setSummary(context.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setOnClickListener(v -> clickListener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_set_live_pause_image));
        items.add(stream);
        itemsById.put(R.id.live_setting_set_cover, stream);

        // Share live stream
        ProgressSettingItem shareVideo = new ProgressSettingItem(R.id.live_setting_item_share_video);
        // Only this row turns on setShowLine and setShowDividerEnd.
        shareVideo.setIconRes(R.drawable.durec_settings_share_app_selector)
                .setShowLine(true)
                .setShowDividerEnd(true)
                .setOnClickListener(v -> clickListener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_share_live_stream));
        items.add(shareVideo);
        itemsById.put(R.id.live_setting_item_share_video, shareVideo);

        // Twitch account info
        SettingItem userInfoItem = new SettingItem(R.id.live_setting_item_user_info);
        // The account row's summary is whatever host.getSavedUserInfo returns at build time.
        userInfoItem.setSummary(host.getSavedUserInfo())
                .setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setOnClickListener(v -> clickListener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_common_account));
        items.add(userInfoItem);
        itemsById.put(R.id.live_setting_item_user_info, userInfoItem);

        // Logout twitch account
        ProgressSettingItem logoutItem = new ProgressSettingItem(R.id.live_setting_item_logout);
        logoutItem.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setOnClickListener(v -> clickListener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_log_out));
        items.add(logoutItem);
        itemsById.put(R.id.live_setting_item_logout, logoutItem);

        return items;
    }

    /**
     * SparseArray.get returns null for an id that no row was stored under.
     */
    public SettingItem getItem(int id) {
        return itemsById.get(id);
    }

}
