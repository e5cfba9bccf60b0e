/*
 * Hosts the app's main screen: a ViewPager with four tab fragments, a floating record button and a
 * live-feed button. onCreate has to call bindViews before handleIntentTab, because the tab
 * handling returns early while viewPager is null. Local broadcasts, some of them sent by the
 * pager's own page listener, switch tabs, toggle the record button and set flags. onResume reads
 * those flags to show the rate or subscribe guides, and the receiver registered in onCreate is
 * unregistered in onDestroy. Picker results come back through onActivityResult and are routed to
 * editors by request code.
 */
package com.valravan.videorecording.screen.recorder.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuNotificationListenerService;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.scene.share2.SubscribeGuide;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.foreground.headsup.HeadsUpWindowFactory;
import com.valravan.videorecording.screen.recorder.main.home.HomePageDialogManager;
import com.valravan.videorecording.screen.recorder.main.tools.ToolsBadge;
import com.valravan.videorecording.screen.recorder.main.tools.ToolsFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport.LiveReporter;
import com.valravan.videorecording.screen.recorder.main.picture.PictureCompositionActivity;
import com.valravan.videorecording.screen.recorder.main.picture.PictureListFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.main.recorder.homepage.HomePageRecView;
import com.valravan.videorecording.screen.recorder.main.settings.SettingsFragment;
import com.valravan.videorecording.screen.recorder.main.update.AppVersionUpdateManager;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideosFragment;
import com.valravan.videorecording.screen.recorder.main.videos.live.LiveFeedSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.main.videos.live.ui.LiveFeedStartView;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.ui.DuTabLayout;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.valravan.videorecording.screenrecorder.module.rate.RateGuideHelper;
import com.prirorel.exit.ExitAdDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
    /**
     * Each action below is both registered in registerReceiver and compared in onReceive, so
     * renaming one means changing the sender's Intent to match.
     */
    private static final String ACTION_PREFIX = "com.capturerecorder.receditor.";
    private static final String ACTION_CHANGE_HOME_TAB = ACTION_PREFIX + "screen.recorder.action.change_home_tab";
    private static final String ACTION_TRIGGER_RATE_DIALOG = ACTION_PREFIX + "screen.recorder.action.trigger_rate";
    private static final String ACTION_SHOW_RECORD_REC = ACTION_PREFIX + "rec.homepage.rec";
    private static final String ACTION_HOMEPAGE_RECBTN_GUIDANCE = ACTION_PREFIX + "rec.homepage.recbtn.guidance";
    private static final String ACTION_CHANGE_BATCH_DELETE_MODE = ACTION_PREFIX + "rec.batch.delete.mode";
    private static final String ACTION_HOMEPAGE_LIVING_INDICATOR = ACTION_PREFIX + "rec.living";
    private static final String ACTION_SHOW_RECORD_NOTIFICATION_HEADS_UP = ACTION_PREFIX + "rec.notification.guide.heads.up";

    /**
     * Unlike the other actions, this one carries no prefix; the receiver checks it with its own if
     * after the else-if chain.
     */
    private static final String ACTION_SHARE_VIDEO_TO_YTB = "action_share_video_to_ytb";

    private final static String TAB_KEY_KEY = "key_tab";
    private final static String TAB_KEY_RECORDED_VIDEOS = "localVideos";
    private final static String TAB_KEY_SCREEN_SHOT = "screenShot";
    private final static String TAB_KEY_TOOLS = "tools";
    private final static String TAB_KEY_SETTINGS = "settings";
    private final static String TAB_KEY_LIVE_VIDEOS = "liveVideos";

    /**
     * Built lazily by getTabIndex. Its order must match the fragment order in createFragments,
     * because the index it returns is used directly as a pager position.
     */
    private List<String> tabKeys = null;

    /**
     * CLEAR_TOP together with SINGLE_TOP lets a running instance get the tab through onNewIntent
     * instead of a new instance being created. The Intent is wrapped in a PendingIntent with
     * request code 2 and FLAG_UPDATE_CURRENT, so a repeat call replaces the extras of the earlier
     * one.
     */
    public static void start(Context context, String tabKey) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(TAB_KEY_KEY, tabKey);
        PendingIntent pIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private ViewPager viewPager;
    private HomePageRecView recordButton;
    private LiveFeedStartView liveFeedButton;
    private Fragment currentFragment;
    private HomePagerAdapter pagerAdapter;

    private TextView tipView;

    private boolean rateTriggered;
    private boolean shareToYtbPending;
    private boolean batchDeleteMode;
    private boolean liveEnabled;
    private boolean isLiveTab = false;

    private View settingsRedDot;
    private View toolsRedDot;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An unknown or missing tab key yields -1 and is ignored. A null viewPager, before
            // bindViews has run, is ignored as well.
            if (TextUtils.equals(ACTION_CHANGE_HOME_TAB, action)) {
                String tab = intent.getStringExtra(TAB_KEY_KEY);
                int index = getTabIndex(tab);
                if (index != -1 && viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
            } else if (TextUtils.equals(ACTION_TRIGGER_RATE_DIALOG, action)) {
                String reason = intent.getStringExtra("reason");
                // Only the "resultShare" reason arms the flag; onResume reads it and clears it.
                if (TextUtils.equals(reason, "resultShare")) {
                    rateTriggered = true;
                }
            } else if (TextUtils.equals(ACTION_SHOW_RECORD_REC, action)) {
                boolean showRecord = AppPrefs.isHomeRecordButtonShown();
                boolean recVisible = intent.getBooleanExtra("rec_visible", false);
                // All three conditions must hold for the button to show: the stored preference,
                // the extra, and not being in batch-delete mode. Any one of them failing hides the
                // button.
                if (showRecord && recVisible && !batchDeleteMode) {
                    recordButton.setVisibility(View.VISIBLE);
                } else {
                    recordButton.setVisibility(View.GONE);
                }
            } else if (TextUtils.equals(ACTION_HOMEPAGE_RECBTN_GUIDANCE, action)) {
                // This branch shows the guide without checking the preference. The check is done
                // by sendRecordButtonGuidance before it broadcasts.
                recordButton.showGuide();
                AppPrefs.markHomeRecordCallbackGuide();
            } else if (TextUtils.equals(ACTION_CHANGE_BATCH_DELETE_MODE, action)) {
                // Only the flag is stored here. It takes effect on the next record-button
                // broadcast, so a button that is already visible stays visible until then.
                batchDeleteMode = intent.getBooleanExtra("batchDeleteMode", false);
            } else if (TextUtils.equals(ACTION_HOMEPAGE_RECBTN_GUIDANCE, action)) {
                showRecGuidance();
            } else if (TextUtils.equals(ACTION_SHOW_RECORD_NOTIFICATION_HEADS_UP, action)) {
                HeadsUpWindowFactory.showRecordNotification(HomeActivity.this);
            } else if (TextUtils.equals(ACTION_HOMEPAGE_LIVING_INDICATOR, action)) {
                boolean isLiveStart = intent.getBooleanExtra("isLiveStart", false);
                // When a live stream starts, the feed button is hidden. When it ends, the button
                // comes back only while the live tab is the current page.
                if (isLiveStart) {
                    if (liveFeedButton.getVisibility() == View.VISIBLE) {
                        liveFeedButton.setVisibility(View.GONE);
                    }
                } else {
                    if (isLiveTab && liveFeedButton.getVisibility() != View.VISIBLE) {
                        liveFeedButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (TextUtils.equals(action, ACTION_SHARE_VIDEO_TO_YTB)) {
                shareToYtbPending = true;
            }
        }
    };

    private void initViews() {
        initHeaderAndFooter();
        initBanner();
        initContent();
    }

    private void initLauncher() {
        DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
        // The boolean and the "launcher" tag are passed through unchanged to the application's
        // floating-window start.
        app.startFloatingWindow(false, "launcher");
    }

    private int getTabIndex(String tabKey) {
        if (tabKeys == null) {
            tabKeys = new ArrayList<>();
            tabKeys.add(TAB_KEY_RECORDED_VIDEOS);
            tabKeys.add(TAB_KEY_SCREEN_SHOT);
            tabKeys.add(TAB_KEY_TOOLS);
            tabKeys.add(TAB_KEY_SETTINGS);
        }
        // ArrayList.indexOf returns -1 for a key that is absent or null. For example, "tools"
        // gives 2 and "liveVideos" gives -1.
        return tabKeys.indexOf(tabKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_home_activity);
        initViews();
        initExtras();
        // Both the feature flag and the user setting must be true.
        liveEnabled = FeatureFlags.liveSupported
                && LiveFeedSettings.isLiveEnabled();
        bindViews();
        // This must run after bindViews, which sets viewPager and recordButton. It applies any tab
        // passed in the launch Intent.
        handleIntentTab(getIntent());
        registerReceiver();
        // 第一次进入就dismiss scene-guide
        NotificationHelper.cancelByTag(getApplicationContext(), "SCENE_GUIDE");
        showUpdatePrompt();
        showHomePageDialog();
        stampFirstStartAndShowGuide();
        LiveReporter.recoverFromForceStop();
        initLauncher();
    }

    private void showUpdatePrompt() {
        // The listener is attached only when tryShowUpdate reports that an update prompt was
        // shown. Either answer with success stops every app service through the application.
        if (AppVersionUpdateManager.getInstance().tryShowUpdate(getApplicationContext(), 1, true)) {
            AppVersionUpdateManager.getInstance().setUpdateListener(new AppVersionUpdateManager.UpdateListener() {
                @Override
                public void onUpdateConfirmed(boolean success) {
                    if (success) {
                        stopAllServices();
                    }
                }

                @Override
                public void onUpdateLater(boolean success) {
                    if (success) {
                        stopAllServices();
                    }
                }
            });
        }
    }

    private void showRecGuidance() {
        // The preference makes this guide show once, because it is marked right after it is shown.
        if (!AppPrefs.isHomeRecordCallbackGuide()) {
            recordButton.showGuide();
            AppPrefs.markHomeRecordCallbackGuide();
        }
    }

    private void showHomePageDialog() {
        // The home-page dialog is shown only while the isShowWindow preference is false.
        if (!AppPrefs.isShowWindow()) {
            HomePageDialogManager.showHomePage(HomeActivity.this);
        }
    }

    private void stopAllServices() {
        DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
        app.stopAllServices();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    private void initHeaderAndFooter() {
    }

    private void initBanner() {
    }

    private void initContent() {
    }

    private void initExtras() {
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CHANGE_HOME_TAB);
        filter.addAction(ACTION_SHARE_VIDEO_TO_YTB);
        filter.addAction(ACTION_TRIGGER_RATE_DIALOG);
        filter.addAction(ACTION_SHOW_RECORD_REC);
        filter.addAction(ACTION_HOMEPAGE_RECBTN_GUIDANCE);
        filter.addAction(ACTION_CHANGE_BATCH_DELETE_MODE);
        filter.addAction(ACTION_HOMEPAGE_RECBTN_GUIDANCE);
        filter.addAction(ACTION_SHOW_RECORD_NOTIFICATION_HEADS_UP);
        filter.addAction(ACTION_HOMEPAGE_LIVING_INDICATOR);
        // LocalBroadcastManager delivers only broadcasts sent inside this process through the same
        // manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void handleIntentTab(Intent intent) {
        if (intent == null || viewPager == null) {
            return;
        }
        String tab = intent.getStringExtra(TAB_KEY_KEY);
        int index = getTabIndex(tab);
        // A negative index leaves the current page as it is. The record-button decision below
        // still runs, so a missing tab extra hides the button.
        if (index >= 0) {
            viewPager.setCurrentItem(index);
        }
        if (AppPrefs.isHomeRecordButtonShown() && TAB_KEY_RECORDED_VIDEOS.equals(tab)) {
            recordButton.setVisibility(View.VISIBLE);
        } else {
            recordButton.setVisibility(View.GONE);
        }
    }

    /**
     * The order here defines the pager positions 0 to 3, and it must stay in step with the tabKeys
     * order in getTabIndex.
     */
    private List<BaseFragment> createFragments(boolean liveEnable) {
        List<BaseFragment> list = new ArrayList<>();
        list.add(LocalVideosFragment.newInstance());
        list.add(PictureListFragment.newInstance());
        list.add(ToolsFragment.newInstance());
        list.add(SettingsFragment.newInstance());
        return list;
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_view_pager);
        DuTabLayout tabLayout = (DuTabLayout) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_home_tab_bar);
        List<BaseFragment> fragmentList = createFragments(liveEnabled);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        // The adapter also acts as the page listener, so onPageSelected can reach the activity's
        // views and broadcast to it. onDestroy removes it again.
        viewPager.addOnPageChangeListener(pagerAdapter);

        // A limit of 5 is more than the four pages, so every fragment stays attached while the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        // setupWithViewPager creates one tab per adapter page, which is why the tab lookups below
        // use the same indices as getTabIndex.
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.Tab recordedVideoTab = tabLayout.getTabAt(getTabIndex(TAB_KEY_RECORDED_VIDEOS));
        if (recordedVideoTab != null) {
            recordedVideoTab.setIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_local_video_icon_selector);
        }

        TabLayout.Tab screenShotTab = tabLayout.getTabAt(getTabIndex(TAB_KEY_SCREEN_SHOT));
        if (screenShotTab != null) {
            screenShotTab.setIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_list_icon_selector);
        }

        TabLayout.Tab toolsTab = tabLayout.getTabAt(getTabIndex(TAB_KEY_TOOLS));
        if (toolsTab != null) {
            // The tools tab reuses the settings layout that carries a red dot and puts its own
            // icon in it. The settings tab keeps the icon that the layout already has.
            toolsTab.setCustomView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_settings_icon_with_dot);
            ImageView icon = (ImageView) toolsTab.getCustomView().findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.icon);
            icon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_tools_icon_selector);
            // The red-dot views are set only when their tabs exist, and updateBadges and
            // onPageSelected use them without null checks.
            toolsRedDot = toolsTab.getCustomView().findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_small_red_dot);
        }

        TabLayout.Tab settingsTab = tabLayout.getTabAt(getTabIndex(TAB_KEY_SETTINGS));
        if (settingsTab != null) {
            settingsTab.setCustomView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_settings_icon_with_dot);
            settingsRedDot = settingsTab.getCustomView().findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_small_red_dot);
        }

        recordButton = (HomePageRecView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_home_recorder_button);

        liveFeedButton = (LiveFeedStartView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_live_feed_start_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadges();

        if (rateTriggered) {
            Context context = DuRecorderApplication.getAppContext();
            // If the rate dialog is shown, the pending subscribe guide is dropped so the two never
            // appear on the same resume. rateTriggered is reset either way.
            if (RateGuideHelper.showIfEligible(context)) {
                shareToYtbPending = false;
            }
            rateTriggered = false;
        }

        // Back from sharing a video to YouTube: the one-time guide to subscribe to the channel.
        if (shareToYtbPending) {
            // The flag is cleared before the guide is shown, so each share broadcast leads to at
            // most one guide.
            shareToYtbPending = false;
            SubscribeGuide.showSubscribeGuide(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void updateBadges() {
        final Context context = this;
        boolean usageAccessAvailable = UsageAccessUtils.isUsageAccessSettingsAvailable(context);
        final boolean showUsageAccessGuide = usageAccessAvailable
                && !UsageAccessUtils.hasUsageAccess(context)
                && !AppPrefs.isUpdateAppGuideShown();

        // show red dot for notification guide
        boolean showNotificationAccessGuide = DuNotificationListenerService.NotificationAccess.isAccessSettingsAvailable(context)
                && !AppPrefs.isTurnOnPermGuideShown()
                && !DuNotificationListenerService.NotificationAccess.isListenerEnabled(context)
                && !SystemUtils.isRedmi3();
        // The settings dot shows when either the usage-access guide or the notification-access
        // guide applies. INVISIBLE keeps the tab layout's space.
        if (showUsageAccessGuide || showNotificationAccessGuide) {
            settingsRedDot.setVisibility(View.VISIBLE);
        } else {
            settingsRedDot.setVisibility(View.INVISIBLE);
        }

        boolean showNewTools = ToolsBadge.shouldShowNewBadge();
        toolsRedDot.setVisibility(showNewTools ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This is reached when start() brings an existing instance forward, so the requested tab
        // is applied again here.
        handleIntentTab(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves batch mode on the local-videos page. Otherwise the exit dialog is
        // shown instead of calling super, so back does not finish the activity here.
        if (currentFragment instanceof LocalVideosFragment) {
            LocalVideosFragment fragment = (LocalVideosFragment) currentFragment;
            if (fragment.isInBatchMode()) {
                fragment.exitBatchMode();
                return;
            }
        }

        ExitAdDialog.show(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so broadcasts can no longer reach views that are
        // being torn down. The recorder button is released before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        FileManager.cleanMissingRecords();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }

        if (recordButton != null) {
            recordButton.release();
        }
        super.onDestroy();
    }

    @Override
    public String getActivityAlias() {
        return "HomeActivity";
    }

    public void stampFirstStartAndShowGuide() {
        // Stamps the first start time on the first launch; later launches keep it.
        AppPrefs.getFirstStartTime();
        showRecGuidance();
    }

    /**
     * Serves a fixed, prebuilt list of fragments and also listens for page changes, so tab
     * selection can update the activity's buttons and badges.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private List<? extends Fragment> fragments;

        public HomePagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page now in front. onBackPressed uses it to check for batch mode.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Visibility is sent as a broadcast rather than set directly, so the receiver applies
            // the preference and batch-delete checks in a single place.
            if (position == getTabIndex(TAB_KEY_RECORDED_VIDEOS)) {
                Intent intent = new Intent(ACTION_SHOW_RECORD_REC);
                intent.putExtra("rec_visible", true);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            } else {
                Intent intent = new Intent(ACTION_SHOW_RECORD_REC);
                intent.putExtra("rec_visible", false);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            }

            int liveIndex = getTabIndex(TAB_KEY_LIVE_VIDEOS);
            if (position == liveIndex) {
                LiveEvents.trackFeedShow();
                isLiveTab = true;
                liveFeedButton.setVisibility(LiveStatus.living ? View.GONE : View.VISIBLE);
                if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
                    tipView.setVisibility(View.INVISIBLE);
                    LiveFeedSettings.setNotifyEnabled(false);
                }
            } else {
                // Any page other than the live index clears isLiveTab, which the living-indicator
                // broadcast reads, and hides the feed button.
                isLiveTab = false;
                liveFeedButton.setVisibility(View.GONE);
            }

            // Opening the tools tab hides its dot at once and marks the badge read, so
            // updateBadges keeps it hidden on later resumes.
            if (position == getTabIndex(TAB_KEY_TOOLS)) {
                // clear the red dot who just enter
                toolsRedDot.setVisibility(View.INVISIBLE);
                ToolsBadge.markNewBadgeRead();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * onActivityResult compares against these request codes; each code selects what is done with
     * the returned "SELECTED_MEDIAS" list.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_PIC_COMPOSITION = 2;
    private static final int REQUEST_VIDEO_EDIT = 3;
    private static final int REQUEST_MERGE = 4;
    private static final int REQUEST_GIF_CONVERT = 5;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_IMAGE) {
            if (data != null) {
                ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (imageItems != null && imageItems.size() > 0) {
                    ImageItem item = imageItems.get(0);
                    // Only the first selected image is opened in the picture editor, with 0 as its
                    // extra argument.
                    MediaNavigator.openPictureEditor(this, item.getName(), 0);
                }
            }
        } else if (requestCode == REQUEST_VIDEO_EDIT) {
            if (data != null) {
                ArrayList<VideoItem> videoItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (videoItems != null && videoItems.size() > 0) {
                    VideoItem item = videoItems.get(0);
                    // Only the first selected video is edited, and the click is reported with the
                    // "home_page_tools" source.
                    MediaNavigator.editVideo(this, item.getName(), "tool");
                    EventReporter.clickVideoEdit("home_page_tools");
                }
            }
        } else if (requestCode == REQUEST_PIC_COMPOSITION) {
            if (data != null) {
                String outputPath = null;
                ArrayList<MediaItem> pictureItems = data
                        .getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (pictureItems != null && pictureItems.size() > 0) {
                    ArrayList<String> paths = new ArrayList<>();
                    for (MediaItem mediaItem : pictureItems) {
                        paths.add(mediaItem.getName());
                    }
                    // Every selected path is passed on in its selection order, together with a
                    // null output path.
                    PictureCompositionActivity.start(this, paths, outputPath);
                }
            }
        } else if (requestCode == REQUEST_MERGE) {
            if (data != null) {
                ArrayList<VideoItem> videoItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (videoItems != null && videoItems.size() > 0) {
                    // The whole selection goes to the merge screen. GIF conversion below uses only
                    // the first video.
                    MediaNavigator.openMerge(this, videoItems);
                }
            }
        } else if (requestCode == REQUEST_GIF_CONVERT) {
            if (data != null) {
                ArrayList<VideoItem> videoItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (videoItems != null && videoItems.size() > 0) {
                    MediaNavigator.openGifConvert(this, videoItems.get(0).getName());
                }
            }
        }
    }

    public static void sendRecordButtonGuidance() {
        // Nothing is sent once the guide has been marked. The receiver's guidance branch then
        // shows the guide and marks it, so it appears only once across launches.
        if (AppPrefs.isHomeRecordCallbackGuide()) {
            return;
        }
        Intent intent = new Intent(ACTION_HOMEPAGE_RECBTN_GUIDANCE);
        Context context = DuRecorderApplication.getAppContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
