/*
 * Settings screen for a Facebook live session, listing rows built by FacebookSettingItems from a
 * FacebookLiveSettingModel and handling row clicks in onItemClick. The session arrives through the
 * static liveInfo field, which start sets before launching. Sharing the live link is a chain of
 * requests. With no saved link, the screen either asks FacebookApi for the share url straight away
 * or first creates the live video, stores the returned ids in the session and then asks for the
 * url. The share row shows progress meanwhile, and hideShareItem clears it before sharing and in
 * most failure handlers. Pending requests live in dataTask and shareUrlTask and are cancelled on
 * back press and destroy.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

import android.app.Activity;
import android.content.Context;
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

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.LivePauseImageManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookErrorHandler;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.ShareCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.setting.FacebookSettingsAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.setting.FacebookSettingItems;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ShareVideoItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookLiveSettingActivity extends QuitBroadcastActivity implements
        FacebookSettingItems.ItemClickListener {
    /**
     * Cached by getShareText; once non-empty it is reused for the life of the activity, even if
     * the saved link changes.
     */
    private String shareText;
    private FacebookLiveSettingModel settingModel;
    private FacebookSettingItems itemProvider;
    private FacebookSettingsAdapter adapter;
    /**
     * The same list the adapter displays, so indexOf on it gives the adapter position passed to
     * notifyItemChanged.
     */
    private List<SettingItem> items;
    /**
     * Handles for the live video creation request and the share url request, kept so cancelTasks
     * can cancel them.
     */
    private ShareCallback dataTask;
    private ShareCallback shareUrlTask;


    /**
     * Receives the resolution picker choice: the title becomes the resolution row summary and the
     * option at that position is saved. selectPrivacy reads the list filled by getSharingOptions,
     * which onItemClick calls before opening the picker.
     */
    private SettingsListDialog.ItemClickListener<SettingListController.ListItem>
            itemClickListener = (view, position, item) -> {
        setItemValue(item.title, R.id.live_setting_item_video_resolution);
        settingModel.selectPrivacy(position);
    };

    /**
     * The session goes into a static field rather than the intent, so every instance shares it
     * until start runs again. The intent has no FLAG_ACTIVITY_NEW_TASK, so context is expected to
     * be an activity.
     */
    public static void start(Context context, FacebookLiveSession session) {
        liveInfo = session;
        Intent intent = new Intent(context, FacebookLiveSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model has to exist before initRecycler, which passes it to FacebookSettingItems and
        // reads the saved title from it.
        settingModel = new FacebookLiveSettingModel();
        setContentView(R.layout.durec_live_settings_activity_layout);
        initToolbar();
        initRecycler();
    }

    private void initRecycler() {
        itemProvider = new FacebookSettingItems(settingModel);
        items = itemProvider.buildItems(this, this);
        Logger.info(TAG, "data size:" + items.size());
        adapter = new FacebookSettingsAdapter(this, items);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
        // The account name is fetched only when none is saved yet.
        if (TextUtils.isEmpty(settingModel.getLiveTitle())) {
            fetchAccountName();
        }
    }
    private void initToolbar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_common_setting);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
    }

    private void fetchAccountName() {
        // The name lookup runs off the UI thread; saving it and updating the account row happen
        // back on the UI thread because setItemValue touches the adapter.
        ThreadUtils.runInBackground(() -> {
            final String currentName = FacebookApi.getAccountName();
            ThreadUtils.runOnUiThread(() -> {
                AppPrefs.setFacebookAdName(currentName);
                setItemValue(currentName, R.id.live_setting_item_user_info);
            });
        });

    }

    private void logoutFacebook(){
        // Logs out first, then releases live resources, then tells local receivers through the
        // "LIVE_LOGOUT" broadcast, and only then closes the screen.
        FacebookLoginManager.getInstance().logout(true);
        LiveManager.release(this);

        Intent intent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private void showLogoutDialog() {
        LiveEventReporter.reportLogout("Facebook");
        CustomDialog dialog = new CustomDialog(this);
        // The cast picks the String overload for the null argument.
        dialog.setTitleText((String)null);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView)contentView.findViewById(R.id.emoji_icon)).setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)contentView.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        dialog.setCustomView(contentView);
        // Only the confirm button reports the confirmation and logs out.
        dialog.setPositiveButton(R.string.durec_common_confirm, (dialog1, which) -> {
            LiveEventReporter.reportLogoutConfirm("Facebook");
            logoutFacebook();
        });

        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.show();
    }

    @Override
    public void onItemClick(int id) {
        switch (id) {
            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;
            case R.id.live_setting_set_pause:
                LivePauseImageManager.applyPauseSource("Facebook", this);
                break;
            case R.id.live_setting_item_video_resolution:
                // The picker gets the resolution options and the saved resolution (which
                // getAccessToken returns), and reports the choice through itemClickListener.
                ResolutionHelper.showResolutionPicker(this, settingModel.getSharingOptions(),
                        settingModel.getAccessToken(), itemClickListener);
                break;
            case R.id.live_setting_item_share_video:
                LiveEventReporter.reportShareLive("Facebook", "settings");
                // With no saved link, the live's share url is fetched first, after the live info
                // when the session has no live video yet; the row shows progress until it comes.
                if (TextUtils.isEmpty(settingModel.getLiveDescription()) && liveInfo != null
                        && !TextUtils.isEmpty(liveInfo.getLiveVideoId())) {
                    // Turning progress on also makes the row unclickable, so a second click cannot
                    // start another request while this one runs.
                    setItemEnabled(true, R.id.live_setting_item_share_video);
                    requestShareUrl();
                } else if (TextUtils.isEmpty(settingModel.getLiveDescription()) && liveInfo != null) {
                    setItemEnabled(true, R.id.live_setting_item_share_video);
                    // On success liveInfoListener stores the new ids and goes on to
                    // requestShareUrl; errors are turned into toasts by ErrorToastCallback.
                    dataTask = FacebookApi.createLiveVideo(liveInfo, liveInfoListener,
                            new ErrorToastCallback(new ErrorCallbackOwner(this)));
                } else {
                    // Reached when a link is saved, or when there is no session; in both cases the
                    // share starts without any request.
                    shareLive();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called on back press and on destroy, so requests started here are cancelled when the screen
     * goes away.
     */
    private void cancelTasks(){
        FacebookApi.cancelRequest(dataTask);
        FacebookApi.cancelRequest(shareUrlTask);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        cancelTasks();
    }

    private String getShareText() {
        // Built only once a link is saved; until then shareText stays empty and is built again on
        // the next call. With link L, the text is durec_share_live_stream_detail formatted with
        // the app name and L.
        if (TextUtils.isEmpty(shareText)) {
            final String appName = getString(R.string.app_name);
            final String message = settingModel.getLiveDescription();
            if (!TextUtils.isEmpty(message)) {
                shareText = getString(R.string.durec_share_live_stream_detail, appName, message);
            }
        }
        return shareText;
    }
    /**
     * Callback for createLiveVideo. It copies the new video id, host url and secret key into the
     * shared session, then fetches the share url for that id.
     */
    private FacebookApi.LiveInfoListener liveInfoListener = new FacebookApi.LiveInfoListener() {
        @Override
        public void onObtainLiveInfo(String liveVideoId, String sLiveHostUrl, String sLiveSecretKey) {
            Logger.info("fblsactivity", "liveVideoId: " + liveVideoId + "  sLiveHostUrl = " + sLiveHostUrl);
            liveInfo.setLiveVideoId(liveVideoId);
            liveInfo.setLiveHostUrl(sLiveHostUrl);
            liveInfo.setLiveSecretKey(sLiveSecretKey);
            requestShareUrl();
        }

        @Override
        public void onAccessTokenInvalid() {
            hideShareItem();
            ToastUtil.showLongToastText(getString(R.string.durec_facebook_live_authorize_prompt));
        }
    };

    private void requestShareUrl() {
        // Any earlier share url request is cancelled before its handle is overwritten.
        FacebookApi.cancelRequest(shareUrlTask);
        shareUrlTask = FacebookApi.requestShareUrl(liveInfo.getLiveVideoId(), new FacebookApi.ShareUrlListener() {
                    @Override
                    public void onObtainShareUrl(String sharingUrl) {
                        // The link is stored in the session, a video id is parsed from it, and it
                        // is saved to FacebookPrefs. This makes getLiveDescription non-empty, so
                        // later clicks share directly.
                        liveInfo.setVideoUrl(sharingUrl);
                        liveInfo.setVideoId(FacebookApi.parseVideoId(sharingUrl));
                        FacebookPrefs.getInstance().setLiveSessionLink(sharingUrl);
                        shareLive();
                    }

                    @Override
                    public void onAccessTokenInvalid() {
                        hideShareItem();
                        ToastUtil.showLongToastText(getString(R.string.durec_facebook_live_authorize_prompt));
                    }

                    @Override
                    public void onObtainDataFailed() {
                        hideShareItem();
                        ToastUtil.showLongToastText(getString(R.string.durec_failed_to_connect_facebook));
                    }
                });

    }

    /**
     * Both listener callbacks are empty, so the outcome of the share is ignored.
     */
    private void shareContent(String facebookLiveLink) {
        Logger.info("fblsactivity", "share content = " + facebookLiveLink);
        MediaNavigator.shareText(this, facebookLiveLink, new ShareDialogHelper.ShareListener() {
            @Override
            public void onShared(String target, String filePath, String path) {

            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void hideShareItem() {
        setItemEnabled(false, R.id.live_setting_item_share_video);
    }

    private void shareLive() {
        String facebookLiveLink = getShareText();
        // Progress is cleared and the row made clickable again before the text is handed off.
        hideShareItem();
        shareContent(facebookLiveLink);
    }

    private void setItemEnabled(boolean enable, int itemId) {
        // The cast expects a ShareVideoItem; the share row id is the only id passed in here.
        ShareVideoItem shareItem = (ShareVideoItem) itemProvider.getItem(itemId);
        shareItem.setShowProgress(enable);
        shareItem.setClickable(!enable);
        // The position comes from the shared items list, so only that row is redrawn.
        int index = items.indexOf(shareItem);
        adapter.notifyItemChanged(index);
    }

    /**
     * Used for the account row and the resolution row: sets the summary text and redraws that one
     * row.
     */
    private void setItemValue(String value, int itemId) {
        SettingItem itemModel = itemProvider.getItem(itemId);
        itemModel.setSummary(value);
        int index = items.indexOf(itemModel);
        adapter.notifyItemChanged(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 254 with RESULT_OK and non-null data is handled; the name of the first
        // selected item is used as the pause image path and opened in the picture editor.
        if (requestCode == 254 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<ImageItem> mSelectItemList = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            // A missing or empty selection is ignored; items after the first are not used.
            if (mSelectItemList != null && mSelectItemList.size() > 0) {
                String pausePath = mSelectItemList.get(0).getName();
                Logger.info("fblsactivity", "selected pause path:" + pausePath);
                LivePauseImageManager.showPictureEditor(this, pausePath);
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "Facebook设置页";
    }

    @Override
    protected String getQuitAffinity() {
        return "facebook";
    }


    private final String TAG = "fblsactivity";
    /**
     * Written by start and updated by the share callbacks; shared by every instance of the screen.
     */
    private static FacebookLiveSession liveInfo;

    static class ActivityReference {
        final FacebookLiveSettingActivity activity;

        ActivityReference(FacebookLiveSettingActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Holds a reference to the owning activity, read by ErrorToastCallback.
     */
    static class ErrorCallbackOwner {
        final FacebookLiveSettingActivity activity;

        ErrorCallbackOwner(FacebookLiveSettingActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Maps Facebook error callbacks to toasts: auth problems and error codes show the authorize
     * prompt, timeouts and other failures show the connect message; a failure also ends the share
     * row's progress.
     */
    static class ErrorToastCallback extends FacebookErrorHandler.EmptyCallback {
        final ErrorCallbackOwner outer;

        ErrorToastCallback(ErrorCallbackOwner outer) {
            super();
            this.outer = outer;
        }

        /**
         * Unlike the other three callbacks, this one leaves the share row's progress as it is.
         */
        @Override
        public void onUnauthorized() {
            // outer.activity is the owning activity, used here to read string resources.
            ToastUtil.showLongToastText(outer.activity.getString(R.string.durec_facebook_live_authorize_prompt));
        }

        @Override
        public void onException(Exception e) {
            outer.activity.hideShareItem();
            ToastUtil.showLongToastText(outer.activity.getString(R.string.durec_failed_to_connect_facebook));
        }

        @Override
        public void onErrorCode(int code) {
            outer.activity.hideShareItem();
            ToastUtil.showLongToastText(outer.activity.getString(R.string.durec_facebook_live_authorize_prompt));
        }

        @Override
        public void onTimeout() {
            outer.activity.hideShareItem();
            ToastUtil.showLongToastText(outer.activity.getString(R.string.durec_failed_to_connect_facebook));
        }
    }
}
