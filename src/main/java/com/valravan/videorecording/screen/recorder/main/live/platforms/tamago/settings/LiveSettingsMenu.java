/*
 * Builds the five rows of the Tamago live settings screen: resolution, pause image, share stream,
 * account and logout, in that on-screen order. Every row's click sends the clicked view's id to
 * one ItemClickListener, so the caller tells rows apart by id. buildItems also stores the rows in
 * a SparseArray keyed by id, which getItem reads later. For that reason getItem must only be
 * called after buildItems.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ShareVideoItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveConfig;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveSettingsMenu {

    /**
     * Supplies the summary text for the resolution row and the account row.
     */
    private TamagoLiveConfig config;
    private SparseArray<SettingItem> items;

    public LiveSettingsMenu(TamagoLiveConfig config) {
        this.config = config;
    }

    public List<SettingItem> buildItems(Context context, ItemClickListener listener) {
        Resources resources = context.getResources();
        List<SettingItem> result = new ArrayList<SettingItem>();
        // A new map is made on each call, so getItem no longer returns rows from an earlier build.
        items = new SparseArray<SettingItem>();
        SettingItem resolutionItem = new SettingItem(R.id.live_setting_item_video_resolution);
        resolutionItem.setSummary(config.getStreamKey())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_live_resolution));
        result.add(resolutionItem);
        items.put(R.id.live_setting_item_video_resolution, resolutionItem);

        ShareVideoItem setPauseItem = new ShareVideoItem(R.id.live_setting_set_pause);
        setPauseItem.setShowArrow(true).setSummary(context.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_set_live_pause_image));
        result.add(setPauseItem);
        items.put(R.id.live_setting_set_cover, setPauseItem);

        // The share row and the logout row are ProgressSettingItem rows; only the share row turns
        // on setShowLine.
        ProgressSettingItem shareVideoItem = new ProgressSettingItem(R.id.live_setting_item_share_video);
        shareVideoItem.setIconRes(R.drawable.durec_settings_share_app_selector)
                .setShowLine(true)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_share_live_stream));
        result.add(shareVideoItem);
        items.put(R.id.live_setting_item_share_video, shareVideoItem);

        SettingItem userInfoItem = new SettingItem(R.id.live_setting_item_user_info);
        userInfoItem.setSummary(config.getDeviceId()).setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_common_account));
        result.add(userInfoItem);
        items.put(R.id.live_setting_item_user_info, userInfoItem);

        ProgressSettingItem logoutItem = new ProgressSettingItem(R.id.live_setting_item_logout);
        logoutItem.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setOnClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_log_out));
        result.add(logoutItem);
        items.put(R.id.live_setting_item_logout, logoutItem);

        // When this list is handed to SettingsAdapter, position n shows the nth row added above.
        return result;
    }

    public SettingItem getItem(int itemId) {
        // Returns null for an id that was never stored. It throws NullPointerException if
        // buildItems has not run yet, because the map is still null.
        return items.get(itemId);
    }

    /**
     * Receives the id of the view that was clicked, taken from v.getId() in each row's handler.
     */
    public interface ItemClickListener {
        void onItemClick(int itemId);
    }
}
