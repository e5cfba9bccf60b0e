/*
 * Builds the ordered list of rows for the YouTube live settings screen and keeps an id-to-row map
 * so callers can find, add or drop rows later. buildItems reads current values (latency, delay
 * text, bitrate label, server URL, encoder support) from the LatencyPresenter given to the
 * constructor. It fills each row's title, icon and summary, and gives every row a click listener
 * that hands the clicked view's id to the single ItemClickListener. getItem, putItem and
 * removeItem work on the map made by the latest buildItems call, so that call must come first.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.options;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ShareVideoItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.LatencyPresenter;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class SettingItemBuilder {

    /**
     * Single callback for all rows; it receives the clicked view's id, so one handler can switch
     * on the row ids used in buildItems.
     */
    public interface ItemClickListener {
        void onItemClick(int i);
    }

    /**
     * Lookup from row id to row object. It is null until buildItems runs, and each call replaces
     * it wholesale, which drops any rows added or removed through putItem or removeItem.
     */
    private SparseArray<SettingItem> itemsById;
    private LatencyPresenter owner;

    public SettingItemBuilder(LatencyPresenter ownerActivity) {
        this.owner = ownerActivity;
    }

    /**
     * Rows go into the returned list in a fixed order: resolution, delay, cover, pause image, the
     * optional gift row, account, change account, share, logout. Summaries are read from the owner
     * once here, so later changes in the owner show only after another build or a direct update of
     * the row.
     */
    public List<SettingItem> buildItems(Context context, final ItemClickListener itemClickListener) {
        Resources res = context.getResources();
        List<SettingItem> items = new ArrayList<SettingItem>();
        itemsById = new SparseArray<SettingItem>();

        SettingItem resolutionItem = new SettingItem(R.id.live_setting_item_video_resolution);
        resolutionItem.setSummary(owner.getCurrentLatency())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                }).setTitle(res.getString(R.string.durec_live_resolution));

        items.add(resolutionItem);
        itemsById.put(R.id.live_setting_item_video_resolution, resolutionItem);

        SettingItem delayItem = new SettingItem(R.id.live_setting_item_delay_time);
        delayItem.setSummary(owner.getDelayTimeText())
                .setIconRes(R.drawable.durec_live_settings_delay_time_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                }).setTitle(res.getString(R.string.durec_live_latency));

        items.add(delayItem);
        itemsById.put(R.id.live_setting_item_delay_time, delayItem);

        // The cover row uses the progress variant and shows an arrow instead of a summary.
        ProgressSettingItem coverSettingItem = new ProgressSettingItem(R.id.live_setting_set_cover);
        coverSettingItem.setShowArrow(true)
                .setIconRes(R.drawable.durec_live_settings_cover_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                })
                .setTitle(res.getString(R.string.durec_set_cover));

        items.add(coverSettingItem);
        itemsById.put(R.id.live_setting_set_cover, coverSettingItem);

        ShareVideoItem shareVideoItem = new ShareVideoItem(R.id.live_setting_set_pause);
        shareVideoItem.setShowArrow(true).setShowDividerEnd(true).setSummary(context.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                })
                .setTitle(res.getString(R.string.durec_set_live_pause_image));
        items.add(shareVideoItem);
        itemsById.put(R.id.live_setting_set_pause, shareVideoItem);

        // The gift row exists only when the owner returns a non-null bitrate label, which also
        // becomes its summary; its dot shows when the owner reports encoder support. When the row
        // is skipped, getItem for its id returns null.
        if (owner.getBitrateLabel() != null) {
            SettingItem receiveGift = new SettingItem(R.id.live_setting_item_receive_gift);
            receiveGift.setDotVisible(owner.isEncoderSupported()).setShowButton(true)
                    .setButtonText(res.getString(R.string.durec_common_withdraw)).setShowDividerEnd(true)
                    .setSummary(owner.getBitrateLabel())
                    .setIconRes(R.drawable.durec_live_setting_gift_selector)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick(v.getId());
                        }
                    }).setTitle(res.getString(R.string.durec_live_setting_receive_gift));

            items.add(receiveGift);
            itemsById.put(R.id.live_setting_item_receive_gift, receiveGift);
        }

        // Both account rows, this one and the change-account row below, take the owner's server
        // URL as their summary.
        SettingItem userInfo = new SettingItem(R.id.live_setting_item_user_info);
        userInfo.setSummary(owner.getServerUrl())
                .setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                }).setTitle(res.getString(R.string.durec_common_account));

        items.add(userInfo);
        itemsById.put(R.id.live_setting_item_user_info, userInfo);

        SettingItem chooseChannelInfo = new SettingItem(R.id.live_setting_item_choose_channel_info);
        chooseChannelInfo.setSummary(owner.getServerUrl())
                .setIconRes(R.drawable.durec_live_settings_choose_channel_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                }).setTitle(res.getString(R.string.durec_change_account));

        items.add(chooseChannelInfo);
        itemsById.put(R.id.live_setting_item_choose_channel_info, chooseChannelInfo);

        ProgressSettingItem shareSettingItem = new ProgressSettingItem(R.id.live_setting_item_share_video);
        shareSettingItem.setIconRes(R.drawable.durec_settings_share_app_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                })
                .setTitle(res.getString(R.string.durec_share_live_stream));

        items.add(shareSettingItem);
        itemsById.put(R.id.live_setting_item_share_video, shareSettingItem);

        ProgressSettingItem logoutSettingItem = new ProgressSettingItem(R.id.live_setting_item_logout);
        logoutSettingItem.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v.getId());
                    }
                }).setTitle(res.getString(R.string.durec_log_out));

        items.add(logoutSettingItem);
        itemsById.put(R.id.live_setting_item_logout, logoutSettingItem);

        return items;
    }

    /**
     * Returns null for any id with no row, such as the gift row when it was skipped.
     */
    public SettingItem getItem(int viewId) {
        return itemsById.get(viewId);
    }

    /**
     * Changes only the lookup map; the list returned by buildItems, and anything showing it, stays
     * as it was.
     */
    public void putItem(int viewId, SettingItem item) {
        itemsById.put(viewId, item);
    }

    /**
     * An absent id leaves the SparseArray unchanged; as with putItem, the built list is not
     * touched.
     */
    public void removeItem(int viewId) {
        itemsById.remove(viewId);
    }

}
