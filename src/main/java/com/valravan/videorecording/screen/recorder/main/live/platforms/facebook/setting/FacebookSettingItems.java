/*
 * Builds the ordered rows of the Facebook live settings screen and keeps a lookup of those rows by
 * resource id. buildItems creates five rows in display order: resolution, pause image, share,
 * account and log out. It gives each row an icon, title and summary, and sends each click to the
 * listener with the clicked view's id. Each call replaces the lookup map, so getItem only finds
 * rows from the latest build. Until buildItems has run the map is null, so getItem throws a
 * NullPointerException.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingModel;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ShareVideoItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookSettingItems {
    /**
     * Source of the summaries for the resolution and account rows; they are read once, when the
     * rows are built.
     */
    private FacebookLiveSettingModel activity;
    /**
     * Keyed by int resource id, so a lookup needs no boxing; it is filled only in buildItems.
     */
    private SparseArray<SettingItem> itemMap;

    public FacebookSettingItems(FacebookLiveSettingModel activity) {
        this.activity = activity;
    }

    public List<SettingItem> buildItems(Context context, ItemClickListener listener) {
        Resources res = context.getResources();
        List<SettingItem> items = new ArrayList<>();
        // A new map on each build, so rows from an earlier call can no longer be looked up.
        itemMap = new SparseArray<>();

        SettingItem videoSettingItem = new SettingItem(R.id.live_setting_item_video_resolution);
        videoSettingItem
                .setSummary(activity.getAccessToken())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_live_resolution));
        items.add(videoSettingItem);
        itemMap.put(R.id.live_setting_item_video_resolution, videoSettingItem);


        ShareVideoItem setPause = new ShareVideoItem(R.id.live_setting_set_pause);
        setPause.setShowArrow(true)
                .setSummary(res.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_set_live_pause_image));
        items.add(setPause);
        itemMap.put(R.id.live_setting_set_cover, setPause);

        ShareVideoItem shareItem = new ShareVideoItem(R.id.live_setting_item_share_video);
        shareItem
                .setIconRes(R.drawable.durec_settings_share_app_selector)
                .setSummary(res.getString(R.string.durec_facebook_live_share_url_subtitle_prompt))
                .setShowLine(true)
                .setShowDividerEnd(true)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_share_live_stream));
        items.add(shareItem);
        itemMap.put(R.id.live_setting_item_share_video, shareItem);

        SettingItem userInfoItem = new SettingItem(R.id.live_setting_item_user_info);
        userInfoItem
                .setSummary(activity.getLiveTitle())
                .setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_common_account));
        items.add(userInfoItem);
        itemMap.put(R.id.live_setting_item_user_info, userInfoItem);

        ShareVideoItem logout = new ShareVideoItem(R.id.live_setting_item_logout);
        // The localized platform name is put into the change-account prompt's format argument.
        String platform = res.getString(R.string.durec_common_facebook);
        logout.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setSummary(res.getString(R.string.durec_fb_live_change_account_prompt, platform))
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(res.getString(R.string.durec_log_out));
        items.add(logout);
        itemMap.put(R.id.live_setting_item_logout, logout);
        // The order of this list is the display order; callers pass it to the adapter as is.
        return items;
    }

    public SettingItem getItem(int id) {
        return itemMap.get(id);
    }

    /**
     * Gets the id of the clicked view; the same callback serves every row built above.
     */
    public interface ItemClickListener {
        void onItemClick(int id);
    }
}
