/*
 * Builds and drives the settings screen: on first view creation it fills one ordered list of row
 * builders plus an id-keyed map of the same builders, and a RecyclerView adapter renders that list
 * by each builder's span. Row clicks and switch changes come back through onItemClick,
 * onItemToggleRequested and onItemToggled, which open list dialogs, request permissions, write
 * preferences and report events. Later row changes edit a builder in place and notify the adapter
 * at its list index, while toggleItem adds or drops optional rows right after an anchor row.
 * onResume and onPause pair up watchers for usage and notification access, and a local broadcast
 * receiver registered per view keeps switches, storage text and the YouTube row in step with
 * changes made elsewhere.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarix.AppMixActivity;
import com.valvatec.checker.ui.UserPlanActivity;
import com.valravan.videorecording.screen.recorder.DuNotificationListenerService;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.HomeActivity;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.PermissionGuidanceWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.SystemUiCrashChecker;
import com.valravan.videorecording.screen.recorder.main.scene.share.SceneShareActivity;
import com.valravan.videorecording.screen.recorder.main.settings.debug.DebugActivity;
import com.valravan.videorecording.screen.recorder.main.settings.feedback.FeedbackDialog;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.valravan.videorecording.screen.recorder.main.settings.item.ButtonItemBuilder;
import com.valravan.videorecording.screen.recorder.main.settings.item.SettingItemBuilder;
import com.valravan.videorecording.screen.recorder.main.settings.item.SwitchItemBuilder;
import com.valravan.videorecording.screen.recorder.main.settings.dialog.ShakeSensitivityDialog;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettingActivity;
import com.valravan.videorecording.screen.recorder.main.shortcut.VideoEditShortcutActivity;
import com.valravan.videorecording.screen.recorder.main.update.AppVersionUpdateManager;
import com.valravan.videorecording.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.BrowserUtils;
import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SettingsPrefs;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.LanguageManager;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageLocator;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseFragment
        implements SettingsItems.SettingsActionListener {

    private View rootView;
    private RecyclerView recyclerView;

    private RecyclerView.Adapter adapter;
    /**
     * itemMap and items hold the same builder objects: the map finds a row by its view id, the
     * list gives display order and adapter positions. Every add or remove has to touch both, as
     * toggleItem does, or lookups and indexes drift apart.
     */
    private SparseArray<SettingItemBuilder> itemMap = new SparseArray<>();
    private List<SettingItemBuilder> items = new ArrayList<>();

    /**
     * Package-visible so the two access click listeners can create and store them;
     * usageGuideWindow is dismissed and cleared in onActivityResult when request 9834 returns.
     */
    PermissionGuidanceWindow usageGuideWindow;
    PermissionGuidanceWindow notiGuideWindow;

    /**
     * Static, so it holds no fragment reference and reads the application context instead. The
     * same instance goes to startWatchingMode and stopWatchingMode, which is what lets onPause
     * remove it. When the watched op changes and usage access is now present, it starts
     * AppMixActivity with the "localVideos" argument.
     */
    private static AppOpsManager.OnOpChangedListener opChangedListener = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            Context context = DuRecorderApplication.getAppContext();
            if (context == null) {
                return;
            }

            if (UsageAccessUtils.hasUsageAccess(context)) {
                AppMixActivity.start(context, "localVideos");
            }
        }
    };

    /**
     * Time of the last accepted click in milliseconds, shared by the language row (500 ms window)
     * and the camera switch (1000 ms window), so a quick tap on one can also debounce the other.
     */
    private long lastClickTime = 0;

    /**
     * Set in loadStates and cleared in onPause; onReady opens the home screen with "localVideos"
     * and reports that notification access was turned on from settings.
     */
    private DuNotificationListenerService.ListenerCallback notiListener = new DuNotificationListenerService.ListenerCallback() {

        @Override
        public void onReady() {
            HomeActivity.start(getContext(), "localVideos");
            ReportUtils.reportKeyValue("settings_details", "noti_access_opened", "settings");
        }
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Package-level entry to the static reporter, used from the storage and watermark callbacks;
     * every event goes under the "settings_details" key.
     */
    static void reportSettingsEvent(String action, String source) {
        reportEventStatic(action, source);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and kept across view recreation, so the row list and adapter
        // are created only on the first call and reused afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_settings_activity_layout, null);
            SettingsItems.populateSettings(getContext(), items, itemMap, this);
            initRecyclerView(rootView);
        }
        // A kept root view may still be attached to the previous container; Android throws when
        // adding a view that already has a parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // The storage path and remaining-time text can change while the view is gone, so they are
        // refreshed on every view creation.
        refreshVideoLocation();

        // Registered on every view creation and unregistered in onDestroyView, so each pass ends
        // with one registration.
        registerReceiver();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are armed first, then the access cards and the YouTube row are added or
        // removed to match the current grant and login state.
        loadStates();
        refreshStates();
        refreshYoutubeItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes loadStates so neither callback fires while this screen is not in front.
        DuNotificationListenerService.setListener(null);
        stopWatchingUsage();
    }

    /**
     * Returns true when the last accepted click was less than duration ms ago; only a false result
     * moves lastClickTime. Example with duration 500: clicks at t=1000 and t=1300 give 300 < 500,
     * so the second is too fast and the stored time stays 1000; a click at t=1600 gives 600 and is
     * accepted. An elapsed time of 0 or less is never treated as too fast.
     */
    private boolean isClickTooFast(int duration) {
        boolean b = System.currentTimeMillis() - lastClickTime < duration && System.currentTimeMillis() - lastClickTime > 0;
        if (b)
            return true;
        else {
            lastClickTime = System.currentTimeMillis();
            return false;
        }
    }

    @Override
    public void onItemClick(int id) {
        // Dispatches plain row clicks by view id; ids without a case reach the default and do
        // nothing.
        switch (id) {
            case R.id.setting_item_record_orientation:
                showOrientationDialog();
                break;
            case R.id.setting_item_editshortcut:
                VideoEditShortcutActivity.createShortcut(getContext());
                reportEventStatic("editshortcut_create", null);
                break;
            case R.id.setting_item_feedshortcut:
                VideoFeedActivity.createShortcut(getContext());
                break;
            case R.id.setting_item_resolution:
                showResolutionDialog();
                break;
            case R.id.setting_item_bitrate:
                showBitrateDialog();
                break;
            case R.id.setting_item_framerate:
                showFramerateDialog();
                break;
            case R.id.setting_item_videolocation:
                // Storage permission comes first; the storage text is refreshed and the location
                // dialog opened only on a grant, and a denial does nothing.
                PermissionRequester.requestPermission(getContext(), isGrant -> {
                    if (isGrant) {
                        updateStorageInfo();
                        showStorageDialog();
                        reportEventStatic("video_location", null);
                    }
                }, "setting_video_location", PermissionConstants.STORAGE);
                break;
            case R.id.setting_item_language:
                // A second tap within 500 ms of the last accepted click is dropped so the language
                // dialog does not open twice.
                if (isClickTooFast(500)) {
                    return;
                }
                showLanguageDialog();
                break;
            case R.id.setting_item_countdown:
                showCountdownDialog();
                break;
            case R.id.setting_item_about:
                openAbout();
                break;
            case R.id.setting_item_faq:
                Intent sabout = new Intent(getContext(), DUFAQActivity.class);
                // CLEAR_TOP brings back an FAQ screen already in the task instead of stacking
                // another one.
                sabout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(sabout);
                reportEventStatic("FAQ_click", null);
                break;
            case R.id.setting_item_rateus:
                reportEventStatic("rate", "common");
                // If no market app can be opened, a toast naming Google Play is shown instead.
                try {
                    GooglePlayDownloader.openMarket(getContext(), getContext().getPackageName());
                } catch (GooglePlayDownloader.MarketException ignore) {
                    ToastUtil.showToastText(getString(R.string.durec_no_browser_app, "Google Play"));
                }
                break;
            case R.id.setting_item_praisefacebook:
                reportEventStatic("facebook", null);
                // A missing browser ends in a toast rather than an exception.
                try {
                    BrowserUtils.openBrowser(getContext(), "https://social.example/apppage");
                } catch (BrowserUtils.BrowserNotFoundException ignore) {
                    ToastUtil.showToastText(getString(R.string.durec_no_browser_app, "Facebook"));
                }
                break;
            case R.id.setting_item_update:
                reportEventStatic("version", null);

                // checkUpdate runs before tryShowUpdate; when tryShowUpdate reports that nothing
                // was shown, the user is told the app is already up to date.
                AppVersionUpdateManager mgr = AppVersionUpdateManager.getInstance();
                mgr.checkUpdate();
                boolean showed = mgr.tryShowUpdate(getContext().getApplicationContext(), 2, false);
                if (!showed) {
                    ToastUtil.showToastRes(R.string.durec_update_latest);
                }
                break;
            case R.id.setting_item_user_experience:
                FragmentActivity activity = getActivity();
                // getActivity returns null while the fragment is detached, and the launch is
                // skipped then.
                if (activity != null) {
                    UserPlanActivity.start(activity, R.layout.gdpr_activity_user_plan_custom);
                }
                break;
            case R.id.setting_item_feedback:
                reportEventStatic("feedback", null);
                showFeedbackDialog();
                break;
            case R.id.setting_item_recordmode:
                showRecordModeDialog();
                break;
            case R.id.setting_item_ytb_logout:
                confirmYoutubeLogout();
                break;
            case R.id.setting_item_watermark:
                showWatermarkDialog();
                reportEventStatic("watermark", null);
                break;
            case R.id.setting_item_share:
                // The "form" extra set to "setting" tells the share screen where it was opened
                // from.
                Intent intent = new Intent(getContext(), SceneShareActivity.class);
                intent.putExtra("form", "setting");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            case R.id.setting_item_shakestop:
                new ShakeSensitivityDialog().show(this);
                break;
            case R.id.setting_item_debug_entrance:
                getActivity().startActivity(new Intent(getContext(), DebugActivity.class));
                break;
            case R.id.setting_item_watermark_live:
                WatermarkSettingActivity.launchLiveMode(getContext());
                break;
            case R.id.setting_item_watermark_record:
                WatermarkSettingActivity.launchRecordMode(getContext());
                break;
            case R.id.setting_item_sysuicrash:
                reportEventStatic("systemui_repair",null);
                SystemUiCrashChecker.gotoPermissionSettings(getContext(), false, true);
                break;
            case R.id.setting_item_youtubetunnel:
                reportEventStatic("subscribe_youtube", null);
                // Opens the channel URL from SettingsItems, handing the YouTube app package to
                // openUrlWithPackage.
                PackageUtils.openUrlWithPackage(getContext(), "com.google.android.youtube", SettingsItems.getChannelUrl());
                break;
            default:
                break;
        }
    }
    /**
     * All settings events share the "settings_details" key; action and source pass through
     * unchanged, and source may be null.
     */
    private static void reportEventStatic(String action, String source) {
        ReportUtils.reportKeyValue("settings_details", action, source);
    }
    private static void reportBundleEvent(String eventId, Bundle bundle) {
        ReportUtils.reportEventWithBundle(eventId, bundle);
    }

    @Override
    public void onItemToggled(int id, boolean value) {
        // Called after a switch row changes; value is written to the matching preference or
        // manager and the change is reported.
        switch (id) {
            case R.id.setting_item_audioon:
                SettingsItems.setCaptureEnabled(value);
                // estimateRecordSeconds adds 128,000 to the bitrate when capture is enabled, so
                // the remaining-time text is recomputed after this flag changes.
                updateStorageInfo();
                reportEventStatic(value ? "audio_open" : "audio_close", null);
                break;
            case R.id.setting_item_showtouch:
                SettingsItems.setMicEnabled(value);
                // The system show_touches setting is turned on right away only during a recording;
                // switching the row off always writes 0.
                if (value && FloatingWindowManager.getInstance(getContext()).isRecording()) {
                    SettingsPrefs.putSystemSettingInt(getContext(), "show_touches", 1);
                }

                if (!value) {
                    SettingsPrefs.putSystemSettingInt(getContext(), "show_touches", 0);
                }
                reportEventStatic(value ? "touch_open" : "touch_close", "settings");
                break;
            case R.id.setting_item_srceenoffcontinue:
                MediaRecordParams.setPauseOnScreenOff(value);
                reportEventStatic(value ? "screenoff_open" : "screenoff_close",null);
                break;
            case R.id.setting_item_onlyclosefloat:
                AppPrefs.setOnlyCloseFloatWindow(value);
                AppPrefs.markUserClosedCameraFloatWindow();
                break;
            case R.id.setting_item_homerec:
                // The switch and the preference are inverted: a checked row stores the home record
                // button as not shown.
                AppPrefs.setHomeRecordButtonShown(!value);
                reportEventStatic(!value ? "hide_record_open" : "hide_record_close",null);
                break;
            case R.id.setting_item_hidefloatwhenrec:
                // Also inverted: a checked row stores that the float window is not shown while
                // recording.
                AppPrefs.setShowFloatWindowWhenRecording(!value);
                reportEventStatic(value ? "hide_window_open" : "hide_window_close",null);
                break;
            case R.id.setting_item_invertcolor:
                MediaRecordParams.setRecordBackgroundEnabled(value);
                break;
            case R.id.setting_item_brush: {
                if (value) {
                    BrushManager.enableBrush(getContext());
                    reportEventStatic("draw_open", "settings");
                } else {
                    BrushManager.disableBrush(getContext());
                    reportEventStatic("draw_close", "settings");

                }
                break;
            }
            case R.id.setting_item_gifrec: {
                if (value) {
                    GifFloatManager.enableGif(DuRecorderApplication.getAppContext());
                    reportEventStatic("gif_open", "settings");
                } else {
                    GifFloatManager.disableGif(DuRecorderApplication.getAppContext());
                    reportEventStatic("gif_close", "settings");
                }
                break;
            }
            case R.id.setting_item_screenshot: {
                if (value) {
                    ScreenshotWindowManager.enable(getContext());
                    reportEventStatic("screenshot_open", "settings");
                } else {
                    ScreenshotWindowManager.disable(getContext());
                    reportEventStatic("screenshot_close", "settings");
                }
                break;
            }
            case R.id.setting_item_screenshotnotnoti:
                // Inverted as well: a checked row turns screenshot notifications off.
                AppPrefs.setScreenshotNotificationEnabled(!value);
                break;
            case R.id.setting_item_camera:
                if (value) {
                    CameraManager.getInstance(getContext()).show();
                    reportEventStatic("camera_open", "settings");
                } else {
                    CameraManager.getInstance(getContext()).hide();
                    reportEventStatic("camera_close", "settings");
                }
                break;
            case R.id.setting_item_callerPauseRecording:
                MediaRecordParams.setCountdownEnabled(value);
                if (value) {
                    // The on event is sent as an empty bundle event; the off event uses the
                    // key-value reporter instead.
                    Bundle bundle = new Bundle();
                    reportBundleEvent("call_pause_on", bundle);
                } else {
                    reportEventStatic("call_pause_off", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemToggleRequested(int id, boolean value) {
        // Asked before a switch changes; returning true means a permission flow, a prompt or a
        // debounce took over this click. Permissions are checked only when value is false, and the
        // camera grant path then calls onItemToggled with true, so false here stands for a switch
        // being turned on. Turning a switch off is blocked only by the camera debounce.
        switch (id) {
            case R.id.setting_item_brush: {
                if (!value && checkFloatWindowPermission()) {
                    return true;
                }
                break;
            }
            case R.id.setting_item_gifrec: {
                if (!value && checkStoragePermission("setting_gif")) {
                    return true;
                }
                break;
            }
            case R.id.setting_item_screenshot: {
                if (!value && checkStoragePermission("setting_screenshot")) {
                    return true;
                }
                break;
            }
            case R.id.setting_item_camera: {
                // Applies in both directions to every camera tap within 1000 ms of the last
                // accepted click, whether the permission is present or not.
                if (isClickTooFast(1000)) {
                    return true;
                }
                if (!value && !PermissionChecker.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
                    // On a grant the camera is turned on through onItemToggled directly; a denial
                    // leaves it as it was.
                    PermissionRequester.requestPermission(getContext(),
                            isGrant -> {
                                if (isGrant) {
                                    onItemToggled(id, true);
                                }
                            },
                            "setting_camera",
                            new String[]{Manifest.permission.CAMERA});
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private boolean checkStoragePermission(String source) {
        // Returns true when the caller should stop: either storage permission is missing and a
        // request was started, or the overlay check failed and its request screen was opened. A
        // later storage grant runs only the overlay check; the switch itself is not applied on
        // this path.
        if (!PermissionChecker.hasPermissions(getContext(), PermissionConstants.STORAGE)) {
            PermissionRequester.requestPermission(getContext(),
                    isGrant -> {
                        if (isGrant) {
                            checkFloatWindowPermission();
                        }
                    },
                    source,
                    PermissionConstants.STORAGE);
            return true;
        }

        if (checkFloatWindowPermission()) {
            return true;
        }

        return false;
    }

    private boolean checkFloatWindowPermission() {
        // True means the overlay check failed: the request screen is opened with source "settings"
        // and a long toast explains why. False means the overlay check passed and nothing is
        // shown.
        if (!ChannelManager.getHandler().checkOverlayOp(getContext())) {
            ChannelManager.getHandler().openOverlayRequest(getContext(), "settings");
            ToastUtil.showLongToastRes(R.string.durec_no_pop_window_permission_prompt);
            return true;
        }

        return false;
    }

    private void startWatchingUsage() {
        // Uses the application context's AppOpsManager and this app's own package, so only the
        // usage stats op of this app is watched.
        AppOpsManager appOpsManager = (AppOpsManager) getContext().getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        appOpsManager.startWatchingMode("android:get_usage_stats", getContext().getPackageName(), opChangedListener);
    }

    private void stopWatchingUsage() {
        AppOpsManager appOpsManager = (AppOpsManager) getContext().getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        // Must receive the same static listener instance that startWatchingMode was given, or the
        // watch stays active.
        appOpsManager.stopWatchingMode(opChangedListener);
    }

    /**
     * Clears the dot of a button row and redraws it. A missing id or row is ignored.
     */
    void resetItem(int resid) {
        ButtonItemBuilder btnBuild = (ButtonItemBuilder) itemMap.get(resid);
        if (btnBuild != null) {
            btnBuild.showDot = false;

            int index = items.indexOf(btnBuild);
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * While the screen shows, a grant of usage access opens the app list (opChangedListener) and
     * one of notification access goes home (notiListener); onPause stops both.
     */
    private void loadStates() {
        startWatchingUsage();
        DuNotificationListenerService.setListener(notiListener);
    }

    /**
     * The access cards stand under the first and the last group header only while the access is
     * missing and the system has a screen to grant it.
     */
    private void refreshStates() {
        Context context = getContext();
        // A fresh card is built on every call, but toggleItem keeps a card already in the list, so
        // the dot of a visible card changes only through resetItem.
        toggleItem(buildAccessCard(R.id.setting_item_noti_permission, getString(R.string.durec_guide_open_notification_access),
                        !AppPrefs.isTurnOnPermGuideShown(), new NotiAccessClickListener(this)),
                R.id.setting_item_noti_permission, R.id.setting_item_videosettings,
                DuNotificationListenerService.NotificationAccess.isAccessSettingsAvailable(context)
                        && !DuNotificationListenerService.NotificationAccess.isListenerEnabled(context));
        // Same rule for usage access, with the card placed right after the others row and its dot
        // tied to the guide flag that UsageAccessClickListener sets.
        toggleItem(buildAccessCard(R.id.setting_item_usage, getString(R.string.durec_usage_access),
                        !AppPrefs.isUpdateAppGuideShown(), new UsageAccessClickListener(this)),
                R.id.setting_item_usage, R.id.setting_item_others,
                UsageAccessUtils.isUsageAccessSettingsAvailable(context) && !UsageAccessUtils.hasUsageAccess(context));
    }

    /**
     * A card row; its dot shows until the guide behind it has been opened once.
     */
    private SettingItemBuilder buildAccessCard(int id, String text, boolean dot, View.OnClickListener listener) {
        return SettingItemBuilder.newButtonItem(id).setText(text).setShowDot(dot).setClickListener(listener);
    }

    private void refreshYoutubeItem() {
        // The logout switch sits right after the share row and is present only while a YouTube
        // account is logged in.
        toggleItem(buildYoutubeItem(), R.id.setting_item_ytb_logout, R.id.setting_item_share, YouTubeLoginManager.getInstance(getContext()).isLoggedIn());
    }

    View buildNotiGuideView(Context context, boolean clean) {
        View content = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance,
                null);

        // clean true shows the state text and hides the switch icon; the usage guide passes true
        // and the notification guide passes false.
        if (clean) {
            content.findViewById(R.id.icon_state_switch).setVisibility(View.GONE);
            content.findViewById(R.id.text_state).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
            content.findViewById(R.id.text_state).setVisibility(View.GONE);
        }

        return content;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9834 is the request code UsageAccessClickListener passes when it opens the usage access
        // screen. On return the guide window is dismissed and cleared whatever the result, and the
        // grant is reported only if access is now present.
        switch (requestCode) {
            case 9834:
                if (usageGuideWindow != null) {
                    usageGuideWindow.dismiss();
                    usageGuideWindow = null;
                }

                if (UsageAccessUtils.hasUsageAccess(getContext())) {
                    ReportUtils.reportKeyValue("settings_details", "usage_access_enable", "");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String getPageName() {
        return "SettingsFragment";
    }

    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycleview);
        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAnimation(null);
    }

    /**
     * Reads items directly, so every change to that list has to be followed by the matching notify
     * call on this adapter.
     */
    private class SettingsAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getItemViewType(int position) {
            // A builder's span doubles as the view type that createViewHolderForType maps to a
            // layout and holder.
            return items.get(position).span;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseSettingViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolderForType(parent, viewType);
        }

        public BaseSettingViewHolder createViewHolderForType(ViewGroup parent, int type) {
            // Span 1 gives a switch row, 2 a version row, 3 a card, 4 a title row with the base
            // holder; any other span throws, so a new builder type needs its own branch here.
            if (type == 1) {
                View view = inflater.inflate(R.layout.durec_setting_item_layout, parent, false);
                return new SwitchSettingViewHolder(view);
            } else if (type == 2) {
                View view = inflater.inflate(R.layout.durec_setting_item_version_layout, parent, false);
                return new VersionSettingViewHolder(view);
            } else if (type == 3) {
                View view = inflater.inflate(R.layout.durec_setting_card_layout, parent, false);
                return new SettingCardViewHolder(view);
            } else if (type == 4) {
                View view = inflater.inflate(R.layout.durec_setting_title_layout, parent, false);
                return new BaseSettingViewHolder(view);
            }

            throw new IllegalArgumentException("Unknown type: " + type);
        }

        public void bindItem(BaseSettingViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Writes the builder's hint field, which this screen uses as the visible subtitle, and redraws
     * that row. The id must be in itemMap with a SwitchItemBuilder: a missing id gives a null
     * builder and a NullPointerException, and the cast fails for other builder classes.
     */
    private void setItemSubtitle(int id, String subtitle) {
        SwitchItemBuilder builder = (SwitchItemBuilder) itemMap.get(id);
        builder.hint = subtitle;
        int index = items.indexOf(builder);
        adapter.notifyItemChanged(index);
    }

    /**
     * Writes the builder's subtitle field, which refreshVideoLocation fills with the storage path;
     * same preconditions as setItemSubtitle.
     */
    private void setItemSummary(int id, String summary) {
        SwitchItemBuilder builder = (SwitchItemBuilder) itemMap.get(id);
        builder.subtitle = summary;
        int index = items.indexOf(builder);
        adapter.notifyItemChanged(index);
    }

    /**
     * Used by the broadcast receiver to reflect switch changes made outside this screen; same
     * preconditions as setItemSubtitle.
     */
    private void setItemChecked(int id, boolean checked) {
        SwitchItemBuilder builder = (SwitchItemBuilder) itemMap.get(id);
        builder.switchOn = checked;
        int index = items.indexOf(builder);
        adapter.notifyItemChanged(index);
    }

    /**
     * Inserts or removes the optional row at the slot right after the anchor, keeping itemMap and
     * items in step. A present row is not added again and an absent one is not removed, so
     * repeated calls with the same flag change nothing. Removal expects the row to still sit
     * directly after its anchor. Example: anchor at index 3, show inserts at 4 and notifies insert
     * 4; a later hide removes index 4 and notifies that removal.
     */
    private void toggleItem(SettingItemBuilder builder, int itemId, int anchorId, boolean show) {
        SettingItemBuilder itemBuilder = itemMap.get(anchorId);
        int anchorIndex = items.indexOf(itemBuilder);

        itemBuilder = itemMap.get(itemId);
        if (show) {
            if (itemBuilder == null) {
                itemMap.put(itemId, builder);
                items.add(anchorIndex + 1, builder);
                adapter.notifyItemInserted(anchorIndex + 1);
            }
        } else {
            if (itemBuilder != null) {
                itemMap.remove(itemId);
                items.remove(anchorIndex + 1);
                adapter.notifyItemRemoved(anchorIndex + 1);
            }
        }
    }

    private SettingItemBuilder buildYoutubeItem() {
        return SettingItemBuilder.newSwitchItem(R.id.setting_item_ytb_logout)
                .setIconRes(R.drawable.durec_setting_item_ytb_logout_selector)
                .setText(getContext().getString(R.string.durec_log_out_youtube_account))
                .setHint(AppPrefs.getGoogleAdName())
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logging out is refused with a toast while a live stream is running;
                        // otherwise the confirmation dialog opens.
                        if (LiveManager.isLiving()) {
                            ToastUtil.showToastRes(R.string.durec_can_not_logout_warn);
                        } else {
                            confirmYoutubeLogout();
                        }
                    }
                });
    }

    private void refreshVideoLocation() {
        // Without a root path nothing is updated, not even the remaining-time text.
        String path = AppStoragePaths.RecorderRootPaths.getRootDir();
        if (path == null) {
            return;
        }
        // The path goes into the summary field, and updateStorageInfo then fills the hint with the
        // remaining recording time.
        setItemSummary(R.id.setting_item_videolocation, path);

        updateStorageInfo();
    }

    private String recordModeLabel() {
        String standard = getString(R.string.durec_setting_record_mode_standard);
        String basic = getString(R.string.durec_setting_record_mode_basic);
        // Level 2 maps to the basic label and every other level, 0 included, to standard; the same
        // strings serve as dialog items and as the selected value.
        int level = MediaRecordParams.getEncoderLevel();
        if (level != 0 && 2 == level) {
            return basic;
        }
        return standard;
    }


    /**
     * Resolution and bitrate picks recompute the remaining-time text after applying the chosen
     * index; framerate and countdown picks do not.
     */
    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> resolutionListener =
            new SettingsListDialog.ItemClickListener<SettingListController.ListItem>() {
                @Override public void onItemClick(View view, int pos, SettingListController.ListItem item) {
                    SettingsItems.applyResolution(pos);
                    updateStorageInfo();
                    setItemSubtitle(R.id.setting_item_resolution, item.title);
                    reportEventStatic("video_resolution", item.title);
                }
            };

    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> bitrateListener =
            new SettingsListDialog.ItemClickListener<SettingListController.ListItem>() {
                @Override public void onItemClick(View view, int pos, SettingListController.ListItem item) {
                    SettingsItems.applyBitrate(pos);
                    updateStorageInfo();
                    setItemSubtitle(R.id.setting_item_bitrate, item.title);
                    reportEventStatic("video_quality", item.title);
                }
            };

    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> framerateListener =
            new SettingsListDialog.ItemClickListener<SettingListController.ListItem>() {
                @Override public void onItemClick(View view, int pos, SettingListController.ListItem item) {
                    SettingsItems.applyFramerate(pos);
                    setItemSubtitle(R.id.setting_item_framerate, item.title);
                    reportEventStatic("video_fps", item.title);
                }
            };

    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> countdownListener =
            new SettingsListDialog.ItemClickListener<SettingListController.ListItem>() {
                @Override public void onItemClick(View view, int pos, SettingListController.ListItem item) {
                    // Countdown is applied from the chosen item's title, not from its position.
                    SettingsItems.applyCountdown(getContext(), item.title);
                    setItemSubtitle(R.id.setting_item_countdown, item.title);
                    reportEventStatic("countdown", "" + item.title);
                }
            };

    /**
     * Rebuilt on every getLocationName call, so the names follow the current language.
     */
    private String[] locationNames = null;
    private void updateStorageInfo() {
        // The value read here is the storage choice written by applyStorageLocation: 0 means
        // internal storage, anything else the SD card. That volume's free bytes are turned into a
        // recording time and shown as the row's hint.
        boolean auto = AppPrefs.getAutoRotateLevel() != 0;

        // estimateRecordSeconds returns seconds while formatDuration is given milliseconds, hence
        // the multiplication by 1000.
        String available = auto ? getString(R.string.durec_new_sd_card,
                TimeUtils.formatDuration(estimateRecordSeconds(AppStoragePaths.getSecondaryFreeBytes()) * 1000, true))
                : getString(R.string.durec_new_internal_storage,
                TimeUtils.formatDuration(estimateRecordSeconds(AppStoragePaths.getPrimaryFreeBytes()) * 1000, true));

        setItemSubtitle(R.id.setting_item_videolocation, available);
    }

    private void fillStorageText(long bytes, String[] texts) {
        // texts must have room for two entries: [0] free space in GiB with two decimals, [1]
        // estimated recording time. Example: 5,368,709,120 bytes / 1024 / 1024 / 1024 gives 5.00.
        DecimalFormat df = new DecimalFormat("0.00");
        texts[0] = getString(R.string.durec_available_store_space,
                df.format(bytes / 1024.0 / 1024.0 / 1024.0));
        texts[1] = getString(R.string.durec_time_can_be_recorded,
                TimeUtils.formatDuration(estimateRecordSeconds(bytes) * 1000, true));
    }

    private void loadLocationNames() {
        locationNames = new String[2];
        locationNames[0] = getString(R.string.durec_choose_sdcard_internal_storage);
        locationNames[1] = getString(R.string.durec_choose_sdcard_sd_card);
    }

    /**
     * Indexes outside the array are logged and fall back to the internal storage name at 0.
     */
    private String getLocationName(int idx) {
        loadLocationNames();
        if (idx < 0 || idx >= locationNames.length) {
            Logger.error("SettingsFragment", "invalidate location index");
            idx = 0;
        }
        return locationNames[idx];
    }

    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> storageListener =
            new SettingsListDialog.ItemClickListener<SettingListController.ListItem>() {
                @Override
                public void onItemClick(View view, final int pos, final SettingListController.ListItem item) {
                    // Position 0 is internal storage and applies at once; any other position is
                    // the SD card and needs the attention dialog confirmed first.
                    if (pos == 0) {
                        applyStorageLocation(pos, item.title);
                        reportSettingsEvent("internal", null);
                    } else {
                        showSdcardAttentionDialog(pos, item.title);
                        reportSettingsEvent("sdcard", null);
                    }
                }

                private void showSdcardAttentionDialog(final int pos, final String title) {
                    View content = LayoutInflater.from(getContext()).inflate(
                            R.layout.durec_sdcard_choose_attention_layout, null);
                    TextView tv = (TextView) content.findViewById(R.id.attention);
                    tv.setText(getContext().getString(
                            R.string.durec_choose_sdcard_dialog_attention, getString(R.string.app_name)));

                    // Confirm applies the choice and closes; refuse or cancel leaves the stored
                    // location as it was.
                    new CustomDialog.CustomDialogBuilder(getContext())
                            .setCustomView(content)
                            .setCancelable(true)
                            .setPositiveButton(R.string.durec_choose_sdcard_dialog_ok,
                                    (dialog, which) -> {
                                        applyStorageLocation(pos, title);
                                        dialog.dismiss();
                                        reportSettingsEvent("sdcard_ok",null);
                                    })
                            .setNegativeButton(R.string.durec_choose_sdcard_dialog_refuse,
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        reportSettingsEvent("sdcard_no",null);
                                    }).show();
                }

                private void applyStorageLocation(int pos, String title) {
                    // The position is stored as the storage choice, the row texts are refreshed,
                    // and a local broadcast announces that the save location changed.
                    AppPrefs.setAutoRotateLevel(pos);
                    refreshVideoLocation();
                    LocalBroadcastManager.getInstance(getContext())
                            .sendBroadcast(new Intent("com.capturerecorder.receditor.screen.recorder.action.SAVE_LOCATION_CHANGED"));
                }
            };

    private long estimateRecordSeconds(long avail) {
        // The automatic bitrate plus 128,000 when capture is on; example 4,000,000 becomes
        // 4,128,000. Free bytes and this rate go to calculateBitrate, and its result divided by
        // 1000 is returned as seconds.
        int vbr = MediaRecordParams.getAutoBitrate();
        if (SettingsItems.isCaptureEnabled()) {
            vbr += 128 * 1000;
        }

        long estMillis = EncoderCapabilityUtil.calculateBitrate(avail, vbr);
        return estMillis / 1000;
    }

    private void showLanguageDialog() {
        // The dialog is capped at three fifths of the screen height; example 1920 px gives 1152
        // px.
        int maxHeight = SystemUtils.getScreenHeight(getContext()) * 3 / 5;
        new SettingListController.SettingsListBuilder()
                .setItemClickListener(languageListener)
                .setItemNames(Arrays.asList(SettingsItems.getLanguageLabels()))
                .setSelectedValue(LanguageManager.getCurrentLanguageName())
                .setMaxHeight(maxHeight)
                .setTitle(getString(R.string.durec_languages_dialog_title))
                .build(getContext())
                .show();
    }

    private void showResolutionDialog() {

        new SettingListController.SettingsListBuilder()
                .setItemClickListener(resolutionListener)
                .setItemNames(Arrays.asList(SettingsItems.getResolutionLabels()))
                .setSelectedValue(SettingsItems.getResolutionSummary())
                .setTitle(getString(R.string.durec_setting_resolution))
                .build(getContext())
                .show();
    }

    private void showBitrateDialog() {
        new SettingListController.SettingsListBuilder()
                .setItemClickListener(bitrateListener)
                .setItemNames(Arrays.asList(SettingsItems.getBitrateLabels(getContext())))
                .setSelectedValue(SettingsItems.getBitrateSummary(getContext()))
                .setTitle(getString(R.string.durec_setting_bitrate))
                .build(getContext())
                .show();
    }

    private void showFramerateDialog() {
        new SettingListController.SettingsListBuilder()
                .setItemClickListener(framerateListener)
                .setItemNames(Arrays.asList(SettingsItems.getFramerateLabels(getContext())))
                .setSelectedValue(SettingsItems.getFramerateSummary(getContext()))
                .setTitle(getString(R.string.durec_setting_framerate))
                .build(getContext())
                .show();
    }

    private void showStorageDialog() {

        // The SD card entry and its subhead appear only when a secondary storage path exists;
        // names and subheads are parallel lists, so both get their second entry together.
        boolean hasSdcard = StorageLocator.getStoragePath(DuRecorderApplication.getAppContext())!= null;

        List<String> names = new ArrayList<>();
        names.add(getLocationName(0));
        if (hasSdcard) {
            names.add(getLocationName(1));
        }

        List<String[]> subheads = new ArrayList<>();
        String[] primary = new String[2];
        fillStorageText(AppStoragePaths.getPrimaryFreeBytes(), primary);
        subheads.add(primary);

        if (hasSdcard) {
            String[] sub = new String[2];
            fillStorageText(AppStoragePaths.getSecondaryFreeBytes(), sub);
            subheads.add(sub);
        }

        new SettingListController.SettingsListBuilder()
                .setItemClickListener(storageListener)
                .setItemNames(names)
                .setSubheads(subheads)
                .setDisabledItems(null)
                .setSelectedValue(getLocationName(AppPrefs.getAutoRotateLevel()))
                .setTitle(getString(R.string.durec_choose_sdcard_title))
                .build(getContext())
                .show();
    }

    private void showCountdownDialog() {
        new SettingListController.SettingsListBuilder()
                .setItemClickListener(countdownListener)
                .setItemNames(Arrays.asList(getResources().getStringArray(com.screenshot.REC.screen.recorder.free.durecorder.R.array.durec_countdown_options)))
                .setSelectedValue(SettingsItems.getCountdownSummary(getContext()))
                .setTitle(getString(R.string.durec_setting_countdown))
                .build(getContext())
                .show();
    }

    private void showFeedbackDialog() {
        FeedbackDialog d = new FeedbackDialog(getContext());
        String source = "settings";
        d.setSource(source);
        d.show();
    }

    private void openAbout() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DuAboutActivity.class);
        startActivity(intent);
    }

    private DuSwitchButton watermarkSwitch;
    private ImageView watermarkImage;

    /**
     * The switch and image fields point at this dialog's views so the broadcast receiver can
     * update them while it is open.
     */
    private void showWatermarkDialog() {
        View watermarkView = LayoutInflater.from(getContext()).inflate(R.layout.durec_water_mark_dialog, null);
        watermarkSwitch = (DuSwitchButton) watermarkView.findViewById(R.id.watermark_switch);
        watermarkImage = (ImageView) watermarkView.findViewById(R.id.water_mark_gb);

        // Tapping anywhere on the row forwards to the switch, which then runs the checked-change
        // listener set below.
        watermarkView.findViewById(R.id.item_water_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watermarkSwitch != null) {
                    watermarkSwitch.performClick();
                }
            }
        });

        // Initial state comes from preferences before the listener is attached, so setting it here
        // neither saves nor reports anything.
        boolean enabled = AppPrefs.isWatermarkEnabled();
        watermarkSwitch.setChecked(enabled);
        watermarkImage.setVisibility(enabled ? View.VISIBLE : View.GONE);

        watermarkSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                // Every change saves the flag, updates the preview and the list row, reports the
                // new state, and sets the overlay window mode preference to allowed.
                AppPrefs.setWatermarkEnabled(isChecked);
                updateWatermarkState(isChecked);
                if (isChecked) {
                    reportSettingsEvent("watermark_open", "settings");
                } else {
                    reportSettingsEvent("watermark_close", "settings");
                }
                AppPrefs.setAllowOverlayWindowMode(true);
            }
        });

        CustomDialog dlg = new CustomDialog.CustomDialogBuilder(getActivity())
                .setTitle(R.string.durec_watermark)
                .setCustomView(watermarkView)
                .setCloseVisible(true)
                .setCancelable(true)
                .create();

        // On dismiss only the switch reference is dropped, so later broadcasts no longer touch
        // that switch.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                watermarkSwitch = null;
            }
        });

        dlg.show();
    }

    private void updateWatermarkState(boolean enabled) {
        // The image field is null until a watermark dialog has been opened; the list row text is
        // refreshed either way.
        if (watermarkImage != null) {
            watermarkImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        // Update settings list item
        setItemSubtitle(R.id.setting_item_watermark, SettingsItems.getLiveWatermarkSummary(getContext()));
    }


    private void showRecordModeDialog() {
        String standard
                = getString(R.string.durec_setting_record_mode_standard);
        String basic
                = getString(R.string.durec_setting_record_mode_basic);

        // Positions 0 and 1 in this array map to encoder levels 0 and 2 in the listener below.
        String[] items = { standard, basic };

        String standardSubtitle = getString(R.string.durec_setting_record_mode_standard_subtitle);
        String basicSubtitle = getString(R.string.durec_setting_record_mode_basic_subtitle);
        List<String[]> subtitles = new ArrayList<>(2);

        subtitles.add(new String[] { standardSubtitle });
        subtitles.add(new String[] { basicSubtitle });

        new SettingListController.SettingsListBuilder()
                .setItemClickListener((view, position, item) -> {
                    // Only the standard choice marks the home record guide; after either choice
                    // the row text is rebuilt from the stored level through recordModeLabel.
                    if (position == 0) {
                        MediaRecordParams.setEncoderLevel(0);
                        AppPrefs.markHomeRecordCallbackGuide();
                        reportEventStatic("record_mode_change", "stardard");
                    } else if (position == 1) {
                        MediaRecordParams.setEncoderLevel(2);
                        reportEventStatic("record_mode_change", "basic");
                    }
                    setItemSubtitle(R.id.setting_item_recordmode, recordModeLabel());
                })
                .setItemNames(Arrays.asList(items))
                .setSelectedValue(recordModeLabel())
                .setTitle(getString(R.string.durec_setting_record_mode))
                .build(getContext())
                .show();
    }

    private void showOrientationDialog() {
        // Positions 0, 1 and 2 map to orientation modes 100, 102 and 103; only the two fixed
        // orientations send a bundle event.
        String[] items = {
                getString(R.string.durec_auto),
                getString(R.string.landscape),
                getString(R.string.portrait)
        };
        new SettingListController.SettingsListBuilder()
                .setItemClickListener((view, position, item) ->  {
                    if (position == 0) {
                        MediaRecordParams.setOrientationMode(100);
                    } else if (position == 1) {
                        MediaRecordParams.setOrientationMode(102);
                        reportBundleEvent("video_orientation_landscape", new Bundle());
                    } else if (position == 2) {
                        MediaRecordParams.setOrientationMode(103);
                        reportBundleEvent("video_orientation_portrait", new Bundle());
                    }
                    setItemSubtitle(R.id.setting_item_record_orientation, SettingsItems.getOrientationSummary(getContext()));
                })
                .setItemNames(Arrays.asList(items))
                .setSelectedValue(SettingsItems.getOrientationSummary(getContext()))
                .setTitle(getString(R.string.durec_video_orientation))
                .build(getContext())
                .show();
    }

    /**
     * Nothing happens when the chosen title equals the current language name; otherwise the name
     * is saved, applied, and the home screen is reopened.
     */
    private SettingsListDialog.ItemClickListener<SettingListController.ListItem> languageListener
            = (view, position, item) ->  {
            // if selected is changed
            if (!TextUtils.equals(LanguageManager.getCurrentLanguageName(), item.title)) {
                AppPrefs.setAppLanguage(item.title);
                LanguageManager.setLanguage(item.title);
                openHomeWithLanguage(view.getContext());
            }
    };

    private void openHomeWithLanguage(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HomeActivity.class);
        // CLEAR_TOP plus a "key_tab" extra of "settings" reopens the home screen; a quit-all
        // broadcast and a LANGUAGE_CHANGED local broadcast follow.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_tab", "settings");
        startActivity(intent);

        QuitBroadcastActivity.sendQuitAllBroadcast(context);

        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("com.capturerecorder.receditor.screen.recorder.LANGUAGE_CHANGED"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onCreateView; because the root view is kept, the next
        // view creation registers the receiver again after this removal.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mountReceiver);
    }

    private void registerReceiver() {
        // Every action added here needs a branch in mountReceiver; an action without one is
        // received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");

        filter.addAction("action_show_touch_enable_change");
        filter.addAction("action_watermark_enable_change");
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.SHAKE_STOP_REC");

        filter.addAction("action_screenshot_enable_change");
        filter.addAction("action_youtube_login");
        filter.addAction("action_storage_permission_granted");


        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mountReceiver, filter);
    }

    private BroadcastReceiver mountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can arrive after the fragment is detached; the handlers need its context,
            // resources and adapter, so they are skipped then.
            if (!isAdded()) {
                return;
            }

            String action = intent.getAction();

            // A mount change refreshes the storage texts and forwards a SAVE_LOCATION_CHANGED
            // broadcast.
            if (TextUtils.equals("com.capturerecorder.receditor.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED", action)) {
                refreshVideoLocation();
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("com.capturerecorder.receditor.screen.recorder.action.SAVE_LOCATION_CHANGED"));
            } else if ("action_brush_enable_change".equals(action)) {
                // A missing extra defaults to false, which unchecks the row.
                boolean enabled = intent.getBooleanExtra("extra_brush_enable", false);
                setItemChecked(R.id.setting_item_brush, enabled);
            } else if ("action_gif_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_gif_enable", false);
                setItemChecked(R.id.setting_item_gifrec, enabled);
            } else if ("action_show_touch_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_show_touch_enable", false);
                setItemChecked(R.id.setting_item_showtouch, enabled);
            } else if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                // Closed and error both uncheck the camera row and opened checks it; any other
                // state leaves it unchanged.
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")) {
                    setItemChecked(R.id.setting_item_camera, false);
                } else if (TextUtils.equals(state, "state_opened")) {
                    setItemChecked(R.id.setting_item_camera, true);
                } else if (TextUtils.equals(state, "state_error")){
                    setItemChecked(R.id.setting_item_camera, false);
                }
            } else if ("action_watermark_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_watermark_enable", false);
                // The dialog switch is updated only while the watermark dialog is open, but the
                // list row text is refreshed in every case.
                if (watermarkSwitch != null) {
                    watermarkSwitch.setChecked(enabled);
                }

                updateWatermarkState(enabled);
            } else if ("action_screenshot_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_screenshot_enable", false);
                setItemChecked(R.id.setting_item_screenshot, enabled);
            } else if ("com.capturerecorder.receditor.screen.recorder.action.SHAKE_STOP_REC".equals(action)) {
                String subtitle = SettingsItems.getRecordWatermarkSummary(getContext());
                setItemSubtitle(R.id.setting_item_shakestop, subtitle);
            } else if ("action_youtube_login".equals(action)) {
                boolean hasLogin = intent.getBooleanExtra("extra_youtube_login", false);
                Logger.info("SettingsFragment", "YouTube Login:" + hasLogin);
                // toggleItem keeps a row already present, so the hint is set again afterwards to
                // show the current account name.
                SettingsFragment.this.toggleItem(buildYoutubeItem(), R.id.setting_item_ytb_logout, R.id.setting_item_share, hasLogin);
                if (hasLogin) {
                    setItemSubtitle(R.id.setting_item_ytb_logout, AppPrefs.getGoogleAdName());
                }
            } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                refreshVideoLocation();
            }
        }
    };

    private void logoutYoutube() {
        // Logs out, releases the live manager, and then sends a LIVE_LOGOUT local broadcast.
        YouTubeLoginManager.getInstance(getContext()).logout();

        LiveManager.release(getContext());
        Intent intent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void confirmYoutubeLogout() {
        // Returns without a dialog or a report when no account is logged in.
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            return;
        }

        LiveEventReporter.reportYoutubeLogout();

        CustomDialog dialog = new CustomDialog(getContext());
        dialog.setTitleText((String) null);
        dialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView iv = view.findViewById(R.id.emoji_icon);
        iv.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView tv = view.findViewById(R.id.emoji_message);
        tv.setText(R.string.durec_log_out_prompt);

        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LiveEventReporter.reportYoutubeLogoutConfirm();
                logoutYoutube();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.show();
    }

}
