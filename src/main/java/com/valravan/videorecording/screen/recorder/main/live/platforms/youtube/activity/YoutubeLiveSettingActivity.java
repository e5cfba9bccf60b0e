/*
 * Shows and applies the settings screen for a YouTube live stream, built as a RecyclerView of
 * setting items. A LatencyPresenter supplies the resolution and latency options, and a
 * SettingItemBuilder turns them into items whose ids route clicks back to onItemClick. Handlers
 * change an item through its id: they update the SettingItem held by the builder and then notify
 * the adapter at that item's index in the shared items list. The screen covers the cover image and
 * pause picture picks, the share link, gift totals, channel choice and logout. The auth receiver
 * is registered in onStart and unregistered in onStop, and the waitingForAuth flag makes channel
 * callbacks that arrive after onStop do nothing.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.LivePauseImageManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeSettingReport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.LiveChatHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.options.SettingItemBuilder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.options.SettingsAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeDialogs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorClassifier;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeLiveHelper;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture.PartPictureDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.online.net.api.request.donate.KeyRequest;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.donate.MoneyResponse;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives item clicks as the SettingItemBuilder.ItemClickListener passed to buildItems, and
 * reports its alias and quit affinity to the QuitBroadcastActivity base.
 */
public class YoutubeLiveSettingActivity extends QuitBroadcastActivity implements SettingItemBuilder.ItemClickListener {
    private static final String TAG = "Ytblsa";

    /**
     * The builder, the items list and the adapter must stay in step: items holds the same
     * SettingItem objects that itemManager returns by id, and the adapter is notified at their
     * positions in items.
     */
    private RecyclerView recyclerView;
    private SettingsAdapter adapter;
    private List<SettingItem> items;

    /**
     * Built in onCreate before the item list, because SettingItemBuilder and both picker listeners
     * read their options and current values from it.
     */
    private LatencyPresenter liveSettings;
    /**
     * Written only by the cover click: true if a cover file already existed, false if the picker
     * was opened instead.
     */
    private boolean coverSet = false;
    private SettingItemBuilder itemManager;
    /**
     * Caches the share text after getShareLink first builds it; it stays null until the backup key
     * is non-empty.
     */
    private String shareLink;

    /**
     * Handles a row picked in the latency dialog; position indexes the same lists that onItemClick
     * passed to the dialog builder as labels, hints and values.
     */
    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> delayListener = new SettingsListDialog.ItemClickListener<SettingListController.ListItem>() {
        @Override
        public void onItemClick(View view, int position, SettingListController.ListItem item) {
            // A latency can be disabled because it conflicts with the current resolution; in that
            // case nothing is saved and the conflict toast is shown instead.
            if (liveSettings.isLatencyOptionEnabled(position)) {
                liveSettings.saveLatencyAt(position);
                setItemText(item.title, R.id.live_setting_item_delay_time);

                // Maps the saved mode to its analytics key, e.g. "ultraLow" is reported as
                // "delay_extra_low"; a mode outside the three known names is saved but not
                // reported.
                String mode = liveSettings.getLatencyModeAt(position);
                if ("normal".equals(mode)) {
                    LiveToolsEvents.reportSettingClick("delay_normal");
                } else if ("low".equals(mode)) {
                    LiveToolsEvents.reportSettingClick("delay_low");
                } else if ("ultraLow".equals(mode)) {
                    LiveToolsEvents.reportSettingClick("delay_extra_low");
                }
            } else {
                ToastUtil.showToastRes(R.string.durec_resolution_latency_conflict);
            }

        }
    };

    /**
     * Same rule as the latency listener but in the other direction: a resolution that conflicts
     * with the latency is refused with the same toast.
     */
    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> resolutionListener = (view, position, item) -> {
            if (liveSettings.isResolutionEnabled(position)) {
                liveSettings.selectResolution(position);
                setItemText(item.title, R.id.live_setting_item_video_resolution);
            } else {
                ToastUtil.showToastRes(R.string.durec_resolution_latency_conflict);
            }
    };

    /**
     * Listens on the local broadcast manager for "LIVE_AUTH" results; only results whose "from"
     * extra is "live_stream_create" are handled.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "LIVE_AUTH")) {
                String action = intent.getStringExtra("from");
                Logger.info(TAG, "action_live_auth:" + action);
                if (TextUtils.equals(action, "live_stream_create")) {
                    boolean authResult = intent.getBooleanExtra("auth_result", false);
                    Logger.info(TAG, "LiveStreamManager, action_live_auth:" + authResult);
                    // On success the share link load is retried. On failure the share item's
                    // progress spinner is cleared and a prompt that takes the app name twice is
                    // shown.
                    if (authResult) {
                        loadShareLink();
                    } else {
                        setItemActive(false, R.id.live_setting_item_share_video);
                        String appName = getString(R.string.app_name);
                        ToastUtil.showToastText(getString(R.string.durec_obtail_permission_prompt, appName, appName));
                    }
                }
            }
        }
    };
    /**
     * Set when a channel fetch starts and cleared in onStop, so the fetch callbacks drop results
     * that arrive after the screen is no longer visible.
     */
    private boolean waitingForAuth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initRecyclerView, which hands liveSettings to the item builder.
        liveSettings = new LatencyPresenter(this);

        setContentView(R.layout.durec_live_ytb_settings_layout);

        initTitleBar();

        initRecyclerView();

        // Gift total is fetched once per creation; the gift item is inserted into the list only
        // when the server returns a non-zero amount.
        fetchGiftTotal();
    }

    /**
     * Builds the item list once; later changes go through setItemText, setItemActive, setItemValue
     * and toggleItem, which all rely on the list and builder made here.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        itemManager = new SettingItemBuilder(liveSettings);
        items = itemManager.buildItems(this, this);
        Logger.info(TAG, "data size:" + items.size());

        adapter = new SettingsAdapter(this, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_common_setting);
        View backButton = findViewById(R.id.durec_back);
        backButton.setOnClickListener(view -> finish());
    }

    /**
     * Launches the screen from any Context; no extras are passed.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, YoutubeLiveSettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Dispatches on the id of the clicked setting item; ids that match no case are only logged.
     */
    @Override
    public void onItemClick(int id) {
        Logger.info(TAG, "on item click, id:" + id);
        switch (id) {
            case R.id.live_setting_item_video_resolution:
                // The picker gets the option list and the current choice, and resolutionListener
                // applies the chosen row.
                ResolutionHelper.showResolutionPicker(this,
                        liveSettings.getResolutionOptions(),
                        liveSettings.getCurrentResolution(),
                        resolutionListener);
                break;
            case R.id.live_setting_item_delay_time:
                LiveToolsEvents.reportDelayClick();
                // The labels, hints and values all come from liveSettings, so the clicked position
                // lines up with the indexes that delayListener reads.
                new SettingListController.SettingsListBuilder()
                        .setItemClickListener(delayListener)
                        .setItemNames(liveSettings.getLatencyLabels())
                        .setSubheads(liveSettings.getLatencyHints())
                        .setSelectedValue(liveSettings.getLatencyValues())
                        .setTitle(getString(R.string.durec_live_latency))
                        .build(this)
                        .show();
                break;
            // When the cover path is null nothing happens. An existing cover file opens a preview
            // that offers a change, and a missing file goes straight to the image picker.
            case R.id.live_setting_set_cover:
                String coverPath = AppStoragePaths.ScreenRecorderPaths.getLiveVideoCoverFile();
                if (coverPath != null) {
                    File coverFile = new File(coverPath);
                    if (coverFile.exists()) {
                        LiveToolsEvents.reportCoverToggle(true);
                        coverSet = true;
                        showCoverPreview(coverPath);
                    } else {
                        LiveToolsEvents.reportCoverToggle(false);
                        coverSet = false;
                        pickCover();
                    }
                }
                break;
            // The pause image flow is handed to LivePauseImageManager; its picker result comes
            // back to onActivityResult under request code 254.
            case R.id.live_setting_set_pause:
                LivePauseImageManager.applyPauseSource("YouTube", this);
                break;
            // An empty link means no backup key is known yet, so the progress spinner is shown on
            // the share item until the auth broadcast or onStop clears it.
            case R.id.live_setting_item_share_video:
                LiveEventReporter.reportShareLive("YouTube", "settings");
                String url = getShareLink();
                if (!TextUtils.isEmpty(url)) {
                    shareVideo(url);
                } else {
                    Logger.info("Share Live", "Share Live Link is null.");
                    setItemActive(true, id);
                }
                break;
            case R.id.live_setting_item_receive_gift:
                openGiftApp();
                break;
            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;
            case R.id.live_setting_item_choose_channel_info:
                chooseChannel();
            default:
                break;
        }
    }

    /**
     * Turns live off through YoutubeLiveHelper and clears the gift item's spinner before leaving
     * the app.
     */
    private void openGiftApp() {
        YoutubeLiveHelper.setLiveEnabled(false);
        setItemActive(false, R.id.live_setting_item_receive_gift);

        YoutubeSettingReport.reportWithdrawClick();
        // Launches the fixed external package if installed, otherwise opens its store page; a
        // store failure is swallowed and printed only in debug builds.
        if (PackageUtils.isPackageInstalled(this, "tv.live.gaming.rush")) {
            PackageUtils.launchApp(this, "tv.live.gaming.rush");
        } else {
            try {
                GooglePlayDownloader.openPlayStore(this, "tv.live.gaming.rush", "YouTubeLiveSetting");
            } catch (GooglePlayDownloader.GooglePlayException e) {
                if (FeatureFlags.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a single-image picker without camera or GIFs; the result is delivered to
     * onActivityResult with request code 255.
     */
    private void pickCover() {
        MediaPicker.create()
                .setShowCamera(false).setDataType(2)
                .setShowGif(false)
                .setPreviewEnabled(false).setMaxCount(1)
                .setPreviewListener((action, item) -> {
                    LiveToolsEvents.reportCoverImageClick();

                    // The size check runs only when the listener is given an item; a null item
                    // falls through and returns false.
                    if (item != null) {
                        // The picker item names the picked file by its path.
                        long size = new File(item.getName()).length();
                        Logger.info(TAG, "image size:" + size);
                        // Covers larger than 2 MB are rejected
                        if (size > 2 * 1024 * 1024L) {
                            // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, so a 2,500,000-byte
                            // file gets the toast and the listener returns true, while a
                            // 1,000,000-byte file returns false.
                            ToastUtil.showToastRes(R.string.durec_live_cover_size_limit);
                            return true;
                        }
                    }
                    return false;
                }).start(this, 255);
        // The picker-shown event is reported after start() has been called.
        LiveToolsEvents.reportCoverPickShow();

    }

    /**
     * Asks for confirmation in a warning dialog; only the positive button logs out, and the
     * negative button has no listener.
     */
    private void showLogoutDialog() {
        LiveEventReporter.reportLogout("YouTube");
        CustomDialog dialog = new CustomDialog(YoutubeLiveSettingActivity.this);
        // The dialog gets no title text; the message sits in the inflated emoji layout instead,
        // with that layout's own title hidden.
        dialog.setTitleText((String)null);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(YoutubeLiveSettingActivity.this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView iv = (ImageView) view.findViewById(R.id.emoji_icon);
        iv.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        dialog.setCustomView(view);
        // The confirmation is reported before logout() runs, because logout() finishes the
        // activity.
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LiveEventReporter.reportLogoutConfirm("YouTube");
                logout();
                dialogInterface.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.show();
    }

    /**
     * Order matters: the account is logged out and the live manager released first, then
     * "LIVE_LOGOUT" is sent locally so other listeners see the logged-out state, then the screen
     * closes.
     */
    private void logout() {
        YouTubeLoginManager.getInstance(this).logout();
        LiveManager.release(this);
        Intent action = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(action);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but reports the gift total only once fetchGiftTotal has inserted
        // the gift item.
        refreshGiftTotal();
    }

    /**
     * Fills the channel item from the cached channel title. When no title is cached, it fetches
     * the channel info and then shares the link at once.
     */
    private void loadShareLink() {
        String currentTitle = LiveSettings.getInstance().getChannelTitle();
        // A null title starts a fetch, and each callback checks waitingForAuth first so that
        // results arriving after onStop do nothing.
        if (currentTitle == null) {
            // Channel info is not known yet, fetch it.
            waitingForAuth = true;
            YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher.ChannelIdCallback() {
                @Override
                public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult result) {
                    if (!waitingForAuth) {
                        return;
                    }

                    // On success the channel title is shown, the share spinner cleared and the
                    // share link opened, which may still be null if no backup key exists.
                    setItemText(result.getChannelTitle(), R.id.live_setting_item_choose_channel_info);
                    setItemActive(false, R.id.live_setting_item_share_video);
                    shareVideo(getShareLink());
                }

                @Override
                public void onAuthFailed() {
                    if (!waitingForAuth) {
                        return;
                    }

                    ToastUtil.showLongToastRes(R.string.durec_failed_to_get_share_link);
                }

                @Override
                public void onError(Exception e) {
                    if (!waitingForAuth) {
                        return;
                    }

                    // Errors are classified by handleLiveError, which may show its own dialog or
                    // toast, and then the failure toast is shown as well.
                    handleLiveError(e);
                    ToastUtil.showLongToastRes(R.string.durec_failed_to_get_share_link);
                }
            });
        } else {
            // A cached title needs no fetch and no share is started.
            setItemText(currentTitle, R.id.live_setting_item_choose_channel_info);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The link load starts before the receiver is registered; an auth result broadcast after
        // registration triggers a second load.
        loadShareLink();
        registerAuthReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen clears the share spinner and disarms pending channel callbacks
        // through waitingForAuth.
        setItemActive(false, R.id.live_setting_item_share_video);
        unregisterAuthReceiver();
        waitingForAuth = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the first selected image is used for both request codes; -1 is the value of
     * Activity.RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 255) {
            if(resultCode == -1 && data != null) {
                // The picker puts its selection under "SELECTED_MEDIAS" as parcelable ImageItems
                // whose name is the file path.
                ArrayList selectedMediaPaths = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if(selectedMediaPaths != null && selectedMediaPaths.size() > 0) {
                    ImageItem item = (ImageItem) selectedMediaPaths.get(0);
                    String fileName = item.getName();
                    Logger.info(TAG, "selected cover path:" + fileName);

                    uploadCover(fileName);
                }
            }
        } else if (requestCode == 254) {
            // Request code 254 carries the pause picture pick; its first image goes to the pause
            // picture editor instead of the cover upload.
            if(resultCode == -1 && data != null) {
                ArrayList selectedMediaPaths = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if(selectedMediaPaths != null && selectedMediaPaths.size() > 0) {
                    ImageItem item = (ImageItem) selectedMediaPaths.get(0);
                    String fileName = item.getName();
                    Logger.info(TAG, "selected cover path:" + fileName);
                    LivePauseImageManager.showPictureEditor(this, fileName);
                }
            }
        }


    }

    /**
     * Shows the picked image in a preview dialog; on confirm, the bitmap from the dialog is
     * written to the fixed live cover file on a background thread.
     */
    private void uploadCover(String fileName) {
        PartPictureDialog dialog = new PartPictureDialog(this);
        dialog.setTitle(R.string.durec_common_preview);
        dialog.setMessage(this.getString(R.string.durec_change_live_cover_operation_tips));
        dialog.loadSource(fileName);
        // The confirm click is reported even when the bitmap is null, which ends in the error
        // toast.
        dialog.setCallback(bitmap -> {
            LiveToolsEvents.reportCoverPreviewOkClick();
            if (bitmap != null) {
                ThreadUtils.runInBackground(() -> {
                    // Each failure (null path, unknown MIME type, failed save) goes through
                    // reportCoverError, which moves the toast back to the UI thread.
                    String coverPath = AppStoragePaths.ScreenRecorderPaths.getLiveVideoCoverFile();
                    if (coverPath != null) {
                        File coverFile = new File(coverPath);

                        String mimeType = ImageUtils.getMimeType(fileName);

                        Logger.info(TAG, "selected cover mime type:" + mimeType);

                        if (mimeType != null) {
                            // The output format follows the source's MIME type: "image/png" keeps
                            // PNG and any other known type is written as JPEG, at quality 100
                            // either way.
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            if ("image/png".equalsIgnoreCase(mimeType)) {
                                format = Bitmap.CompressFormat.PNG;
                            }

                            String coverFileName = ImageUtils.saveBitmap(coverFile, bitmap, format, 100);
                            Logger.info(TAG, "saved cover path:" + coverFileName);

                            if (coverFileName != null) {
                                // The success toast is posted to the UI thread because this block
                                // runs in the background.
                                ThreadUtils.runOnUiThread(() -> {
                                    LiveToolsEvents.reportSetCoverSuccess();
                                    ToastUtil.showToastText(getString(R.string.durec_success_to_set_cover,
                                            getString(R.string.app_name)));
                                });
                                // Scene change is turned on whenever the save returned a non-empty
                                // path.
                                LiveSettings.getInstance().setSceneChangeEnabled(!TextUtils.isEmpty(coverFileName));
                            } else {

                                reportCoverError("Failed to save cover bitmap.");

                            }
                        } else {
                            reportCoverError("MimeType of cover is unknown.");
                        }
                    } else {
                        reportCoverError("Path of cover is null.");
                    }
                });
            } else {
                reportCoverError("Selected bitmap is null.");
            }
        });
        dialog.show();
        LiveToolsEvents.reportCoverPreviewOkShow();
    }

    /**
     * Callable from any thread: both the failure report and the toast are posted to the UI thread.
     */
    private void reportCoverError(String msg) {
        ThreadUtils.runOnUiThread(() -> {
            LiveToolsEvents.reportSetCoverFail(msg);
            ToastUtil.showToastRes(R.string.durec_failde_to_change_live_cover);
        });
    }

    /**
     * Loads the current cover with memory and disk caching skipped, so a cover just overwritten at
     * the same path shows its new content.
     */
    private void showCoverPreview(String fileName) {
        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_pause_image_preview_layout, null);
        ImageView ivPreview = (ImageView) view.findViewById(R.id.durec_preview_image);
        RecorderGlide.with(this)
                .load(fileName)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder).into(ivPreview);

        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(R.string.durec_common_preview);
        dialog.setCustomView(view);
        dialog.setCloseVisible(false);
        dialog.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        // "Change" reopens the image picker and closes the preview; "Cancel" only closes it.
        dialog.setPositiveButton(R.string.durec_common_change, (di, i) -> {
            LiveToolsEvents.reportCoverPreviewChangeClick();
            pickCover();
            dialog.dismiss();
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, (di, i) -> dialog.dismiss());
        dialog.show();
        LiveToolsEvents.reportCoverPreviewChangeShow();
    }

    /**
     * Builds the share text from the app name and the backup key, e.g. key "abc" gives the detail
     * string formatted with (app name, "abc"); a non-empty result is cached in shareLink.
     */
    private String getShareLink() {
        if (TextUtils.isEmpty(shareLink)) {
            String appName = getString(R.string.app_name);

            String backupKey = liveSettings.getBackupKey();
            if (!TextUtils.isEmpty(backupKey)) {
                shareLink = getString(R.string.durec_share_live_stream_detail, appName, backupKey);
            }
        }

        // Returns null when no backup key is available and no link was cached before.
        return shareLink;
    }

    /**
     * Hands the text to the share dialog; both callbacks are left empty.
     */
    private void shareVideo(String shareLink) {
        MediaNavigator.shareText(this, shareLink, new ShareDialogHelper.ShareListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onShared(String platformTitle, String platformId, String url) {

            }
        });
    }

    /**
     * The id must name an item that itemManager holds and that is present in items, so that the
     * adapter refreshes the correct row.
     */
    private void setItemText(String str, int id) {
        SettingItem item = itemManager.getItem(id);
        item.setSummary(str);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    private void setItemChecked(boolean checked, int id) {
        SettingItem item = itemManager.getItem(id);
        item.setDotVisible(checked);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    /**
     * Registered on LocalBroadcastManager, so only broadcasts sent inside this app reach
     * authReceiver.
     */
    private void registerAuthReceiver() {
        IntentFilter authFilter = new IntentFilter();
        authFilter.addAction("LIVE_AUTH");
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(authReceiver, authFilter);
    }

    private void unregisterAuthReceiver() {
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(authReceiver);
    }

    /**
     * Acts on the classifier's action code: 2001 and 2003 show the same toast, 2002 and 2007 clear
     * the share spinner before showing a dialog or toast, and 2006 opens the authorization screen
     * with the classifier's intent; other codes do nothing.
     */
    private void handleLiveError(Exception e) {
        YoutubeErrorClassifier.ErrorAction action = YoutubeErrorClassifier.getErrorAction(e);
        switch (action.getCode()) {
            case 2001:
                ToastUtil.showToastRes(R.string.durec_live_enabled__by_youtube_reason);
                break;
            case 2002:
                setItemActive(false, R.id.live_setting_item_share_video);
                YoutubeDialogs.showVerificationDialog(this);
                break;
            case 2003:
                ToastUtil.showToastRes(R.string.durec_live_enabled__by_youtube_reason);
                break;
            case 2006:
                YoutubeAuthorizationActivity.fromSource(this, action.getIntent(), "live_stream_setting");
                break;
            case 2007:
                setItemActive(false, R.id.live_setting_item_share_video);
                ToastUtil.showToastRes(R.string.durec_account_happen_problem_prompt);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a web login to pick another channel; the screen finishes only when the listener's
     * onStart fires.
     */
    private void chooseChannel() {
        LiveEventReporter.reportChooseChannel();

        YouTubeLoginManager login = YouTubeLoginManager.getInstance(this);

        login.loginViaWeb(new StateListener() {
            // onStart is treated as success: chat defaults are reset and the live creation screen
            // is opened with true before this screen finishes.
            @Override
            public void onStart() {
                Logger.info(TAG, "choose channel success");
                LiveChatHelper.resetLiveChatDefaults();

                YoutubeCreateLiveActivity.start(YoutubeLiveSettingActivity.this, true);
                finish();
            }

            // onProgress is treated as the failure path and only logs the code.
            @Override
            public void onProgress(int code) {
                Logger.info(TAG, "choose channel failed." + code);
            }
        });
    }

    /**
     * Shows or hides the progress spinner on an item; the id must map to a ProgressSettingItem,
     * because the item is cast to that type.
     */
    private void setItemActive(boolean active, int itemId) {
        ProgressSettingItem item = (ProgressSettingItem) itemManager.getItem(itemId);
        item.setShowProgress(active);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    /**
     * Updates an item's summary text and refreshes its row.
     */
    private void setItemValue(int itemId, String value) {
        SettingItem item = itemManager.getItem(itemId);
        item.setSummary(value);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    // Inserts or removes the item right after the anchored item.
    private void toggleItem(SettingItem newItem, int itemId, int anchoredId, boolean enable) {
        // The anchor's index is read before any change; the toggled item always sits at
        // anchoredIndex + 1.
        SettingItem anchoredItem = itemManager.getItem(anchoredId);
        int anchoredIndex = items.indexOf(anchoredItem);

        SettingItem currentItem = itemManager.getItem(itemId);
        if (enable) {
            // Inserting is skipped when the builder already holds an item for this id, so calling
            // again with enable true does not add a second row.
            if (currentItem == null) {
                itemManager.putItem(itemId, newItem);
                items.add(anchoredIndex + 1, newItem);
                adapter.notifyItemInserted(anchoredIndex + 1);
            }
        } else {
            // Removal trusts that the row right after the anchor is the toggled item; the builder
            // entry and the list row are removed together.
            if (currentItem != null) {
                itemManager.removeItem(itemId);
                items.remove(anchoredIndex + 1);
                adapter.notifyItemRemoved(anchoredIndex + 1);
            }
        }
    }

    /**
     * Builds the gift row, whose button opens the external gift app, with the bitmap label as the
     * initial summary and the dot shown when the encoder is supported.
     */
    private SettingItem createGiftItem() {
        SettingItem giftItem = new SettingItem(R.id.live_setting_item_receive_gift);
        giftItem
                .setDotVisible(liveSettings.isEncoderSupported())
                .setShowButton(true)
                .setButtonText(getString(R.string.durec_common_withdraw))
                .setShowDividerEnd(true)
                .setSummary(liveSettings.getBitrateLabel())
                .setIconRes(R.drawable.durec_live_setting_gift_selector)
                .setOnClickListener(v -> openGiftApp())
                .setTitle(getString(R.string.durec_live_setting_receive_gift));
        return giftItem;
    }

    /**
     * Does nothing without a stored channel id; otherwise it requests the gift total for that
     * channel.
     */
    private void fetchGiftTotal() {
        String channelId = LiveToolsPrefs.getChannelId();
        if (TextUtils.isEmpty(channelId)) {
            return;
        }

        KeyRequest request = new KeyRequest(channelId, new BaseRequest.Listener<MoneyResponse>() {
            @Override
            public void onSuccess(MoneyResponse response) {
                // The success path touches views only while the activity is neither finishing nor
                // destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    if (response != null && response.money != null) {
                        float total = (float) response.money.amount;
                        // A total of exactly 0 leaves the list as it is, so no gift row is shown.
                        if (total == 0F) {
                            return;
                        }

                        if (!hasGiftItem()) {
                            refreshGiftTotal();
                        }

                        // The amount is stored as the live level, then the gift row is inserted
                        // after the pause item and its summary is set, e.g. 12.5 gives "$12.5".
                        YoutubeLiveHelper.setLiveLevel(total);
                        toggleItem(createGiftItem(), R.id.live_setting_item_receive_gift, R.id.live_setting_set_pause, true);
                        setItemValue(R.id.live_setting_item_receive_gift, "$" + Float.toString(total));
                    }
                } else {
                    Logger.info(TAG, "activity is finishing or destroyed.");
                }
            }

            // Failures show a toast and report the sync failure; the list is left unchanged.
            @Override
            public void onFailure(String reason) {
                Logger.info(TAG, reason);

                ToastUtil.showToastRes(R.string.durec_live_gift_get_failed);
                YoutubeSettingReport.reportGiftSyncFail();
            }
        });
        request.start();
    }

    /**
     * The gift item exists in the builder only after toggleItem has inserted it.
     */
    private boolean hasGiftItem() {
        return itemManager.getItem(R.id.live_setting_item_receive_gift) != null;
    }

    /**
     * Reports the gift row being shown with the stored channel id and live level; nothing happens
     * while the row is absent.
     */
    private void refreshGiftTotal() {
        if (hasGiftItem()) {
            YoutubeSettingReport.reportGiftShow(LiveToolsPrefs.getChannelId(), YoutubeLiveHelper.getLiveLevel());
        }
    }

    /**
     * Identifies this screen to the QuitBroadcastActivity base.
     */
    @Override
    public String getActivityAlias() {
        return "YoutubeLiveSettingActivity";
    }

    /**
     * Groups this screen under "youtube" for the base class's quit handling.
     */
    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }
}
