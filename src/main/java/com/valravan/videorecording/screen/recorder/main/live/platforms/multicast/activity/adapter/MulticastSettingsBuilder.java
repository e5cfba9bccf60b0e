/*
 * Builds the multicast settings rows from current login and preference state. buildItems appends,
 * in order, a resolution row, a channel row when YouTube is logged in, a share row, a row from
 * newActionItem(0), and a logout row listing each qualifying platform, then indexes the list by
 * type. Every click goes to one OnItemActionListener with the row's id; logout clicks also pass
 * the tapped PlatformAccount. getResolutions must run before selectResolution, which indexes the
 * list getResolutions caches.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter.LogoutSettingItem.PlatformAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class MulticastSettingsBuilder {

    /**
     * data is null for every row except logout, where it is the PlatformAccount that was clicked.
     */
    public interface OnItemActionListener {
        void onAction(int id, Object data);
    }

    private Context appContext;

    /**
     * Only its facebook field is read, to require facebook.isLive() in addition to a Facebook
     * login.
     */
    private MulticastState accountManager;

    private List<String> resolutionOptions;

    public MulticastSettingsBuilder(Context context, MulticastState state) {
        appContext = context.getApplicationContext();
        accountManager = state;
    }

    /**
     * Appends to the caller's collections without clearing them, so each call adds a full new set
     * of rows; the adapter calls it once, with empty ones.
     */
    public void buildItems(List<OptionItem> items, SparseArray<OptionItem> itemsById, OnItemActionListener actionListener) {

        items.add(
            OptionItem.newSwitchItem(R.id.multicast_live_setting_item_video_resolution)
                .setTitle(appContext.getString(R.string.durec_live_resolution))
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setHint(getCurrentResolution())
                .setClickListener(v -> actionListener.onAction(R.id.multicast_live_setting_item_video_resolution, null))
        );
        // The same check gates the YouTube logout entry below, which uses the same channel title
        // as its label.
        if (isYoutubeLoggedIn()) {
            items.add(
                OptionItem.newSwitchItem(R.id.multicast_live_setting_choose_ytb_channel)
                    .setTitle(appContext.getString(R.string.durec_change_account))
                    .setIconRes(R.drawable.durec_live_settings_choose_channel_selector)
                    .setHint(LiveSettings.getInstance().getChannelTitle())
                    .setClickListener(v -> actionListener.onAction(R.id.multicast_live_setting_choose_ytb_channel, null))
            );
        }
        items.add(
            OptionItem.newSwitchItem(R.id.multicast_live_setting_share_live_address)
                .setTitle(appContext.getString(R.string.durec_share_live_stream))
                .setIconRes(R.drawable.durec_settings_share_app_selector)
                .setClickListener(v -> actionListener.onAction(R.id.multicast_live_setting_share_live_address, null))
                .setShowLine(false)
        );

        items.add(OptionItem.newActionItem(0));

        // Created with the divider hidden; entries are added in YouTube, Facebook, Twitch order,
        // which is their display order.
        LogoutSettingItem logoutItem = new LogoutSettingItem(R.id.multicast_live_setting_logout)
            .setVisible(false);

        if (isYoutubeLoggedIn()) {
            logoutItem.addPlatform(new PlatformAccount(PlatformAccount.PlatformType.YOUTUBE)
                .setIconRes(R.drawable.durec_multicast_logout_youtube_icon_selector)
                .setLabel(LiveSettings.getInstance().getChannelTitle())
                .setListener((platformAccount) -> actionListener.onAction(R.id.multicast_live_setting_logout, platformAccount))
            );
        }
        if (accountManager.facebook.isLive() && isFacebookLoggedIn()) {
            logoutItem.addPlatform(new PlatformAccount(PlatformAccount.PlatformType.FACEBOOK)
                .setIconRes(R.drawable.durec_multicast_logout_facebook_icon_selector)
                .setLabel(AppPrefs.getFacebookAdName())
                .setListener((platformAccount) -> actionListener.onAction(R.id.multicast_live_setting_logout, platformAccount))
            );
        }
        if (isTwitchLoggedIn()) {
            logoutItem.addPlatform(new PlatformAccount(PlatformAccount.PlatformType.TWITCH)
                .setIconRes(R.drawable.durec_multicast_logout_twitch_icon_selector)
                .setLabel(AppPrefs.getTwitterAdName())
                .setListener((platformAccount) -> actionListener.onAction(R.id.multicast_live_setting_logout, platformAccount))
            );
        }

        // With no accounts the logout row is left out, so itemsById has no entry for its id and
        // the adapter's removeLogoutPlatform returns early.
        if (!logoutItem.platforms.isEmpty()) {
            items.add(logoutItem);
        }

        // Runs after all adds so the index covers every item in the list; items sharing a type
        // keep only the last one.
        for (OptionItem item : items) {
            itemsById.put(item.type, item);
        }
    }

    public List<String> getResolutions() {
        // Computed on first call and cached; later calls return the same list.
        if (resolutionOptions == null) {
            resolutionOptions = ResolutionHelper.getResolutionOptions(true);
        }
        return resolutionOptions;
    }

    public String getCurrentResolution() {
        return MultiCastPreferences.getInstance().getResolution();
    }

    public void selectResolution(int position) {
        // position indexes the cached list, so it must come from the list getResolutions returned.
        String resolution = resolutionOptions.get(position);
        MultiCastPreferences.getInstance().setResolution(resolution);
    }

    public boolean isYoutubeLoggedIn() {
        return YouTubeLoginManager.getInstance(appContext).isLoggedIn();
    }

    public boolean isFacebookLoggedIn() {
        return FacebookLoginManager.getInstance().isLoggedIn();
    }

    public boolean isTwitchLoggedIn() {
        return TwitchAccountManager.getInstance().isLoggedIn();
    }
}
