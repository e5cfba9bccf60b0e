/*
 * Shows the live settings list, whose pause image, share link, resolution and logout rows are
 * handled in onItemClick. onCreate builds a TamagoLiveConfig and hands it to LiveSettingsMenu,
 * which produces the items shown by the adapter. The user-info row is then filled from memory,
 * from the handed-off liveConfig, or from a room-info request. shareRequested and pendingShare tie
 * that request to share taps: a tap with no link yet marks the share as pending, and the success
 * callback then builds and sends the text. Logout ends the session and broadcasts LIVE_LOGOUT, so
 * the create screen closes as well.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.tamago.TamagoLoginManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.LivePauseImageManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoRequestManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.settings.LiveSettingsMenu;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.settings.SettingsAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class TamagoLiveSettingActivity extends QuitBroadcastActivity implements LiveSettingsMenu.ItemClickListener {


    /**
     * Static handoff from launch(). onCreate and initRecycler read it, so opening this
     * screen without launch() leaves it null.
     */
    private static TamagoAuthRequest liveConfig;

    private String shareText; // Share content.
    /**
     * Set when share is tapped before any link exists; the success callback then shares, while the
     * error callback drops the share.
     */
    private boolean pendingShare; // Indicate share is waiting for response or not.
    /**
     * Blocks a second getRoomInfo call while one is in flight; both callback paths clear it.
     */
    private boolean shareRequested; // Indicate Share Request has been sent or not.

    /**
     * Builds the setting items and finds them by id. setItemText and setItemLoading rely on
     * getItem returning the same objects that itemList holds, so indexOf finds their position.
     */
    private LiveSettingsMenu liveManager;
    private TamagoLiveConfig settingsData;
    private SettingsAdapter adapter;
    private List<SettingItem> itemList;


    /**
     * Stores liveConfig statically before starting the activity; the value remains after this
     * screen closes, until the next launch replaces it.
     */
    public static void launch(Context context, TamagoAuthRequest liveConfig) {
        TamagoLiveSettingActivity.liveConfig = liveConfig;
        context.startActivity(new Intent(context, TamagoLiveSettingActivity.class));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsData = new TamagoLiveConfig();

        setContentView(R.layout.durec_live_settings_activity_layout);
        // The first call sets up the title bar and the second builds the
        // settings list and starts loading the user info.
        initToolbar();
        initRecycler();
    }

    private void initRecycler() {

        // Items must exist before the summaries below are set, since setItemText looks them up
        // through the menu and the list.
        liveManager = new LiveSettingsMenu(settingsData);
        itemList = liveManager.buildItems(this, this);
        Logger.info("tmglsa", "data size:" + itemList.size());
        adapter = new SettingsAdapter(this, itemList);

        RecyclerView rv = (RecyclerView) findViewById(R.id.recycleview);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        String shareUrl = liveConfig != null ? liveConfig.getProfileUrl() : null;
        if (!TextUtils.isEmpty(settingsData.getDeviceId())) {
            // First try to show content in memory.
            setItemText(settingsData.getDeviceId(), R.id.live_setting_item_user_info);
        } else if (!TextUtils.isEmpty(shareUrl)) {
            // Otherwise fall back to the saved value.
            setItemText(shareUrl, R.id.live_setting_item_user_info);
        } else if (!shareRequested) {
            // If still cannot get data, request it from Network.
            shareRequested = true;
            requestShareLink();
        }
    }

    private void initToolbar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_common_setting);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
    }


    // Setting item click
    @Override
    public void onItemClick(int itemId) {
        switch (itemId) {
            case R.id.live_setting_set_pause: {
                LivePauseImageManager.applyPauseSource("Tamago", this);
            }
            break;
            case R.id.live_setting_item_share_video:
                TamagoReporter.reportShareToggle(false);
                // 如果已经存在了shareText内容，点击直接弹出分享界面
                if (TextUtils.isEmpty(shareText) && TextUtils.isEmpty(settingsData.getRtmpUrl())) {
                    // No link yet: the row shows progress and waits for the callback, and
                    // shareRequested stops a second request if one is already pending.
                    Logger.info("Share Live", "Share Live Link is null.");
                    pendingShare = true;
                    setItemLoading(true, R.id.live_setting_item_share_video);
                    if (!shareRequested) {
                        shareRequested = true;
                        requestShareLink();
                    }
                } else {
                    Logger.info("Share Live", "Get Share Link from Memory or SP.");
                    // With an RTMP URL but no text yet, the text is built and the progress cleared
                    // before sharing; text built earlier is shared as is.
                    if (TextUtils.isEmpty(shareText)) {
                        buildShareText();
                        hideShareLoading();
                    }
                    shareContent();
                }
                break;
            case R.id.live_setting_item_video_resolution:
                // Offers settingsData's categories, with its stream key passed along; the pick
                // arrives in resolutionListener.
                ResolutionHelper.showResolutionPicker(this, settingsData.getCategories(), settingsData.getStreamKey(), resolutionListener);
                break;
            case R.id.live_setting_item_logout:
                TamagoReporter.reportLogoutClick();
                TamagoLiveSettingActivity.this.showLogoutDialog();
                break;
        }
    }

    /**
     * Shows the picked title in the resolution row and passes the picked position to settingsData.
     */
    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> resolutionListener = (v, pos, item) -> {
        setItemText(item.title, R.id.live_setting_item_video_resolution);
        settingsData.selectCategory(pos);
    };


    /**
     * Logs out, cancels requests tagged "tmglsa", releases LiveManager, then broadcasts
     * LIVE_LOGOUT so TamagoCreateLiveActivity finishes, and finally closes this screen.
     */
    private void logout() {
        TamagoLoginManager.getInstance().logout(true);
        TamagoRequestManager.cancelAll("tmglsa");
        LiveManager.release(this);

        Intent intent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("tmglsa", "onDestroy");
        // Cancels requests tagged "tmglsa", the tag that requestShareLink uses.
        TamagoRequestManager.cancelAll("tmglsa");
    }

    /**
     * Builds the text only once, and only from a non-empty RTMP URL; otherwise shareText stays
     * unset and shareContent passes it on unset.
     */
    private void buildShareText() {
        if (TextUtils.isEmpty(shareText)) {
            // 生成分享内容
            String appName = getString(R.string.app_name);
            String watchLiveUrl = settingsData.getRtmpUrl();
            if (!TextUtils.isEmpty(watchLiveUrl)) {
                this.shareText = getString(R.string.durec_share_live_stream_detail, appName, watchLiveUrl);
            }
        }
    }

    private void requestShareLink() {
        TamagoApi.getRoomInfo("tmglsa", userInfoCallback);
    }

    private void shareContent() {
        Logger.info("tmglsa", "share content = " + shareText);
        MediaNavigator.shareText(this, shareText, null);
    }

    private void showLogoutDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText((String) null);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TamagoReporter.reportLogoutConfirm();
                TamagoLiveSettingActivity.this.logout();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.show();

    }

    private void hideShareLoading() {
        setItemLoading(false, R.id.live_setting_item_share_video);
    }

    /**
     * Showing progress also disables clicks on the row, so repeated share taps are ignored until
     * hideShareLoading. The cast requires the row with resId to be a ProgressSettingItem.
     */
    private void setItemLoading(boolean loading, int resId) {
        ProgressSettingItem item = (ProgressSettingItem) liveManager.getItem(resId);
        item.setShowProgress(loading);
        item.setClickable(!loading);
        int pos = itemList.indexOf(item);
        adapter.notifyItemChanged(pos);
    }

    /**
     * Updates the row's summary and redraws only that row, at the position indexOf finds in
     * itemList.
     */
    private void setItemText(String text, int resId) {
        SettingItem si = liveManager.getItem(resId);
        si.setSummary(text);
        int pos = itemList.indexOf(si);
        adapter.notifyItemChanged(pos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 254 with RESULT_OK carries the picked media under "SELECTED_MEDIAS"; only
        // the first item's name is passed on to the picture editor.
        if (requestCode == 254
                && resultCode == RESULT_OK && data != null) {
            ArrayList<ImageItem> images = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (images != null && images.size() > 0) {
                String path = images.get(0).getName();
                Logger.info("tmglsa", "selected pause path:" + path);
                LivePauseImageManager.showPictureEditor(this, path);
            }
        }
    }

    /**
     * Both callbacks reset shareRequested and hide the progress. Only success completes a pending
     * share, building the text from settingsData's RTMP URL rather than from the received user
     * info.
     */
    private TamagoApi.RoomInfoCallback userInfoCallback = new TamagoApi.RoomInfoCallback() {
        @Override
        public void onRoomInfo(TamagoUserInfo userInfo) {
            shareRequested = false;
            // Only a non-empty displayName replaces the user-info summary; an empty one keeps the
            // previous text.
            if (!TextUtils.isEmpty(userInfo.displayName)) {
                setItemText(userInfo.displayName, R.id.live_setting_item_user_info);
            }
            if (pendingShare) {
                pendingShare = false;
                buildShareText();
                shareContent();
            }
            hideShareLoading();
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            Logger.info("tmglsa", "obtain user name error code, " + errorCode);
            shareRequested = false;
            if (pendingShare) {
                pendingShare = false;
            }
            hideShareLoading();
        }
    };

    @Override
    public String getActivityAlias() {
        return "TamagoLiveSettingActivity";
    }

    @Override
    protected String getQuitAffinity() {
        return "tamago";
    }
}
