/*
 * Shows the Twitch live settings screen as a RecyclerView of items that LiveSettingsProvider
 * builds from a TwitchSettingsData, and handles taps on the logout, pause image, resolution and
 * share items. The LiveConfig must be handed over through start(), since onCreate reads it from a
 * static field. The user name summary comes from saved prefs, then from the config title, and only
 * then from a network fetch; that fetch also stores the stream link used for sharing.
 * userInfoLoading keeps at most one fetch running at a time, and pendingShare lets a share tap
 * wait for that fetch to finish.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.LivePauseImageManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.TwitchProfile;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.setting.LiveSettingsAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.setting.LiveSettingsProvider;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class TwitchLiveSettingActivity extends QuitBroadcastActivity
        implements LiveSettingsProvider.OnItemClickListener {
  private static final String TAG = "twilsa";

  /**
   * Static, so it is set by start() before the activity is created; opening the activity any other
   * way leaves it null and the activity finishes at once.
   */
  private static LiveConfig twitchConfig;
  private boolean userInfoLoading;

  private List<SettingItem> items;
  private LiveSettingsAdapter adapter;
  private LiveSettingsProvider itemProvider;

  private TwitchSettingsData settings;
  private String shareContent;
  private boolean pendingShare;
  /**
   * Runs when a resolution is picked: the row summary shows the chosen title, and the position
   * indexes the list from settings.getResolutions() that was handed to the picker.
   */
  private SettingsListDialog.ItemClickListener<SettingListController.ListItem> resolutionCallback = (view, position, item) -> {
    setItemText(item.title, R.id.live_setting_item_video_resolution);
    settings.selectResolution(position);
  };
  /**
   * Both paths clear userInfoLoading and end with resetShareItem, so the share item never stays in
   * its progress state after a fetch ends.
   */
  private TwitchApi.UserInfoCallback userInfoCallback = new TwitchApi.UserInfoCallback() {
    @Override
    public void onUserInfo(TwitchProfile twitchProfile) {
      userInfoLoading = false;
      // An empty name leaves both the saved pref and the row summary unchanged, while the stream
      // link below is stored whatever its value.
      if (!TextUtils.isEmpty(twitchProfile.name)) {
        AppPrefs.setTwitterAdName(twitchProfile.name);
        setItemText(twitchProfile.name, R.id.live_setting_item_user_info);
      }
      TwitchLiveSettings.getInstance().setStreamLink(twitchProfile.streamLink);
      // A share tap that arrived during loading is finished here: the message is built from the
      // link just stored and sent at once, and the flag is cleared first so the share fires only
      // once.
      if (pendingShare) {
        pendingShare = false;
        prepareShareLink();
        shareLive();
      }
      resetShareItem();
    }

    @Override
    public void onError(int code, VolleyError volleyError) {
      Logger.info(TAG, "obtain user name error code, " + code);
      userInfoLoading = false;
      // Dropping the pending share means a later successful fetch won't share unasked; the user
      // has to tap again.
      if (pendingShare) {
        pendingShare = false;
      }
      // The code only picks a log message; any other code logs just the line above, and every code
      // ends the same way.
      if (code == 1) {
        Logger.info(TAG, "twitch setting timeout");
      } else if (code == 2) {
        Logger.info(TAG, "twitch setting non network");
      } else if (code == 4) {
        Logger.info(TAG, "twitch setting server error = " + volleyError);
      } else if (code == 3) {
        Logger.info(TAG, "twitch setting error normal");
      } else if (code == 5) {
        Logger.info(TAG, "twitch setting error api limit");
      }
      resetShareItem();
    }
  };

  /**
   * The config is stored in the static field before launching, so onCreate of the new instance can
   * read it; a second call replaces it for any later instance.
   */
  public static void start(Context context, LiveConfig config) {
    twitchConfig = config;
    Intent intent = new Intent(context, TwitchLiveSettingActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected String getQuitAffinity() {
    return "twitch";
  }

  @Override
  public String getActivityAlias() {
    return "TwitchLiveSettingActivity";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (twitchConfig == null) {
      finish();
      return;
    }
    settings = new TwitchSettingsData();
    setContentView(R.layout.durec_live_settings_activity_layout);
    // This sets the title and back button and then builds the list; the list
    // must exist before setItemText is used.
    initToolbar();
    initRecycler();
  }

  private void initRecycler() {
    itemProvider = new LiveSettingsProvider(settings);
    items = itemProvider.buildItems(this, this);
    Logger.info(TAG, "data size:" + items.size());
    adapter = new LiveSettingsAdapter(this, items);
    RecyclerView recyclerView = findViewById(R.id.recycleview);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
        false));
    // Name source order: the saved pref first, then the config title, which is also saved so the
    // first branch wins next time, and a network fetch only when both are empty.
    String twitterName = twitchConfig.getTitle();
    if (!TextUtils.isEmpty(settings.getSavedUserInfo())) {
      setItemText(settings.getSavedUserInfo(), R.id.live_setting_item_user_info);
    } else if (!TextUtils.isEmpty(twitterName)) {
      setItemText(twitterName, R.id.live_setting_item_user_info);
      AppPrefs.setTwitterAdName(twitterName);
    } else {
      // The flag stops a second fetch while one is running; both callback paths clear it.
      if (!userInfoLoading) {
        userInfoLoading = true;
        fetchUserInfo();
      }
    }
  }

  private void initToolbar() {
    TextView tv_Title = findViewById(R.id.durec_title);
    tv_Title.setText(R.string.durec_common_setting);
    findViewById(R.id.durec_back).setOnClickListener(v -> finish());
  }

  @Override
  public void onItemClick(int id) {
    switch (id) {
      case R.id.live_setting_item_logout:
        showLogoutDialog();
        break;
      case R.id.live_setting_set_pause:
        LivePauseImageManager.applyPauseSource("Twitch", this);
        break;
      case R.id.live_setting_item_video_resolution:
        // The picker gets the cached resolution list and the stored resolution, and the choice
        // comes back through resolutionCallback.
        ResolutionHelper.showResolutionPicker(this, settings.getResolutions(),
            settings.getChannelName(),
            resolutionCallback);
        break;
      case R.id.live_setting_item_share_video:
        LiveEventReporter.reportShareLive("Twitch", "settings");
        // With no built message and no stored link there is nothing to share yet: the tap is
        // remembered, the item shows progress and stops taking clicks, and the fetch result then
        // finishes or drops the share.
        if (TextUtils.isEmpty(shareContent) && TextUtils.isEmpty(settings.getChannelUrl())) {
          Logger.info("Share Live", "Share Live Link is null.");
          pendingShare = true;
          setItemState(true, R.id.live_setting_item_share_video);
          if (!userInfoLoading) {
            userInfoLoading = true;
            fetchUserInfo();
          }
        } else {
          Logger.info("Share Live", "Get Share Link from Memory or SP.");
          // A stored link with no message yet, for example a link saved on an earlier run, gets
          // the message built from it before sharing; once built, shareContent is reused on later
          // taps.
          if (TextUtils.isEmpty(shareContent)) {
            prepareShareLink();
            resetShareItem();
          }
          shareLive();
        }
        break;
      default:
        break;
    }
  }

  private void logout() {
    // Requests sent with this screen's tag, the one fetchUserInfo uses, are cancelled after
    // logout, and the LIVE_LOGOUT broadcast goes through LocalBroadcastManager, so it reaches only
    // receivers in this app's process.
    TwitchAccountManager.getInstance().logout(true);
    TwitchRequestManager.cancelRequests(TAG);
    LiveManager.release(this);
    Intent logoutInt = new Intent("LIVE_LOGOUT");
    android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(logoutInt);
    finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.info(TAG, "onDestroy");
    // Cancels requests made with TAG, which fetchUserInfo passes, because userInfoCallback updates
    // this activity's list.
    TwitchRequestManager.cancelRequests(TAG);
  }

  private void prepareShareLink() {
    // The message is built only once; when the stored link is empty, shareContent stays unset and
    // a later call tries again. Example: a link L yields the durec_share_live_stream_detail text
    // formatted with the app name string and L.
    if (TextUtils.isEmpty(shareContent)) {
      String appStoreLink = getString(R.string.app_name);
      String streamLink = settings.getChannelUrl();
      if (!TextUtils.isEmpty(streamLink)) {
        shareContent = getString(R.string.durec_share_live_stream_detail,
            appStoreLink,
            streamLink);
      }
    }
  }

  private void fetchUserInfo() {
    // The result arrives on userInfoCallback, and the request carries TAG so it can be cancelled
    // together with the others from this screen.
    TwitchApi.getUserInfo(twitchConfig.getAuthorization(), TAG, userInfoCallback);
  }

  private void shareLive() {
    Logger.info(TAG, "share content = " + shareContent);
    MediaNavigator.shareText(this, shareContent, null);
  }

  private void showLogoutDialog() {
    // The logout event is reported as soon as the dialog opens; only the confirm button reports
    // the confirmation and logs out, and the cancel button has no listener.
    LiveEventReporter.reportLogout("Twitch");
    CustomDialog logoutAlertDialog = new CustomDialog(this);
    logoutAlertDialog.setTitleText(null);
    logoutAlertDialog.setCanceledOnTouchOutside(true);
    View dialogView = LayoutInflater.from(TwitchLiveSettingActivity.this)
        .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
    ((ImageView) dialogView.findViewById(R.id.emoji_icon))
        .setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
    dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
    ((TextView) dialogView.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
    logoutAlertDialog.setCustomView(dialogView);
    logoutAlertDialog.setPositiveButton(R.string.durec_common_confirm,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LiveEventReporter.reportLogoutConfirm("Twitch");
            logout();
          }
        });
    logoutAlertDialog.setNegativeButton(R.string.durec_common_cancel, null);
    logoutAlertDialog.show();
  }

  private void resetShareItem() {
    setItemState(false, R.id.live_setting_item_share_video);
  }

  // While the progress is shown the item can't be clicked.
  private void setItemState(boolean showProgress, int itemId) {
    // The cast assumes the item with this id is a ProgressSettingItem, as the share item is when
    // it is passed here.
    ProgressSettingItem item = (ProgressSettingItem) itemProvider.getItem(itemId);
    item.setShowProgress(showProgress);
    item.setClickable(!showProgress);
    // The position is looked up in the same items list the adapter holds, so only that row is
    // rebound.
    int indexOf = items.indexOf(item);
    adapter.notifyItemChanged(indexOf);
  }

  private void setItemText(String text, int itemId) {
    // The summary is set on the item object the provider returns, which must be the same object
    // stored in items for indexOf to find its row.
    SettingItem item = itemProvider.getItem(itemId);
    item.setSummary(text);
    int indexOf = items.indexOf(item);
    adapter.notifyItemChanged(indexOf);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 254: result of the pause image picker
    if (requestCode == 254) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        // Only the first selected image is used, and its getName() is taken as the file path for
        // the editor; a cancelled or empty pick does nothing.
        ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
        if (imageItems != null && imageItems.size() > 0) {
          String path = imageItems.get(0).getName();
          Logger.info(TAG, "selected pause path:" + path);
          LivePauseImageManager.showPictureEditor(this, path);
        }
      }
    }
  }
}
