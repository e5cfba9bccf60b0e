/*
 * Sets up each app process at startup and runs the start and stop cycle of the floating recorder
 * tools. onCreate sets the static context and the appActive flag first, then returns early in the
 * guard process and in the ':local' process; every other process goes on to SDK, reporting, alarm,
 * language, install-tracking, media and router setup in a fixed order. startFloatingWindow and
 * stopAllServices flip appActive, which isStopped and isInitialized expose, and start or tear down
 * the services, windows, watchers and caches the floating tools use. Install reporting keeps its
 * progress in AppPrefs and in system settings keys, so each step runs a bounded number of times
 * across launches. Each configuration change is passed on to the orientation flags and the
 * floating-window managers.
 */
package com.valravan.videorecording.screen.recorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.daldato.DXStatService.stat.LocaleUtil;
import com.daldato.DXStatService.stat.TokenManager;
import com.daldato.library.executor.TaskExecutor;
import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.utils.ApkParser;
import com.daldato.notify.ui.NotifyUi;
import com.processguard.core.ProcessGuard;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.config.ServerConfig;
import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalAnalyticsListener;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.LandscapeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.PortraitFlag;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.DonationFloatManager;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.DonationRankManager;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.LiveGoalManager;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow.LiveFloatWindowManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.PathListCache;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.bubble.BubbleView;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.AudioPermissionRequester;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DeviceMatcher;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.NotificationPermissionGate;
import com.valravan.videorecording.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.valravan.videorecording.screen.recorder.main.videos.repair.RepairManager;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.PlaylistUtils;
import com.valravan.videorecording.screen.recorder.media.FileWatcher;
import com.valravan.videorecording.screen.recorder.media.MediaInitializer;
import com.valravan.videorecording.screen.recorder.media.callback.ErrorCallback;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.report.pasta.ReportManager;
import com.valravan.videorecording.screen.recorder.report.usage.UsageTracker;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.AdvertisingIdUtils;
import com.valravan.videorecording.screen.recorder.utils.CrashReporter;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.ProcessNameUtils;
import com.valravan.videorecording.screen.recorder.utils.SettingsPrefs;
import com.valravan.videorecording.screen.recorder.utils.SignatureUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.router.CompositeRouter;
import com.valravan.videorecording.screenrecorder.base.router.RouteRegistry;
import com.valravan.videorecording.screenrecorder.base.router.plugin.DeepLinkRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.router.plugin.MarketRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.router.plugin.SafeRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.router.plugin.WebRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.util.LanguageManager;
import com.valravan.videorecording.screenrecorder.base.util.LocaleContexts;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.toolkit.android.core.SdkConfig;
import com.toolkit.android.core.stats.StatsListener;
import com.toolkit.android.core.stats.StatsReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application class
 */
public class DuRecorderApplication extends MultiDexApplication {
    private static final String TAG = "DuRecorderApplication";

    /**
     * Set to this application in onCreate before any early return, so getAppContext() returns null
     * only before onCreate has run in the process.
     */
    private static Context applicationContext;

    /**
     * Null until onCreate(); true after stopAllServices(),
     * false after onCreate() and startFloatingWindow().
     */
    private static Boolean appActive;

    /**
     * Registered for connectivity changes in onCreate on API 24 and above and unregistered in
     * stopAllServices under the same API check; both calls must use this same instance.
     */
    private DuReceiver receiver = new DuReceiver();

    public DuRecorderApplication() {
    }

    /**
     * Get the app context
     *
     * @return the app {@link Context}
     */
    public static Context getAppContext() {
        return DuRecorderApplication.applicationContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the locale LocaleContexts applies before the framework
        // attaches it, so resources resolved through this application follow that locale.
        super.attachBaseContext(LocaleContexts.applyLocale(base, null));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        // Set before the process checks below, so isInitialized() returns true even in the
        // processes that return early.
        appActive = Boolean.FALSE;

        // The guard process stops here, before ProcessGuard.install, so install runs only in the
        // other processes.
        if (ProcessGuard.isGuardProcess(this)) {
            return;
        }
        ProcessGuard.install(this);

        // Matched by exact name: for package p only 'p:local' returns here, while the main process
        // and any other process go on with the full setup.
        String processName = getPackageName() + ":local";
        if (ProcessNameUtils.getCurrentProcessName(this).equals(processName)) {
            return;
        }

        //init crash reporter
        CrashReporter.initialize(this);

        // Server and notify configuration and the data pipes are set up before ReportUtils and
        // ReportManager are initialised below.
        initSdks();

        if (FeatureFlags.debugEnabled) {
        }
        Logger.info(TAG, "Facebook SDK initialized.");

        // ThreadUtils is initialised ahead of handleStartup, whose install report posts delayed
        // work through ThreadUtils.postDelayed.
        ThreadUtils.init();
        ReportUtils.init(this);
        ReportManager.getInstance(this).reportAlive();

        SceneGuideChecker.startPolling(getApplicationContext());
        TaskExecutor.init();

        // Each launch replaces the existing alarm, so repeated process starts keep one twelve-hour
        // schedule instead of adding more.
        scheduleHalfDayTask();

        // Applied on every launch; onConfigurationChanged applies it again after each
        // configuration change.
        applySavedLanguage();

        initReserved2();

        initReserved3();

        initReserved1();

        // Onboarding state is reset on every process start, and stopAllServices resets the same
        // two values, so neither survives a stop or a restart.
        AppPrefs.setMandatoryOnboardingDone(false);
        AppPrefs.setMandatoryCallbackCount(-1);

        // The flag is read before handleStartup stores false, so only a launch that still finds it
        // set takes the first-start branch.
        handleStartup(AppPrefs.isFirstStart());

        // Device matching runs only once the notification permission prompt has been shown at
        // least once.
        if (AppPrefs.isRequestNotifyPermissionShown()) {
            new DeviceMatcher().fetchAndMatch();
        }

        // The flag is read and cleared here, so a recording of an earlier process never counts
        // for this one.
        if (AppPrefs.isRecordingInProgress()) {
            AppPrefs.setRecordingInProgress(false);
        }

        initCrashReporter();

        initDonation();

        initMediaLogger();

        //detect max resolution
        EncoderCapabilityUtil.detectMaxResolution();

        // Router setup comes last in onCreate, after reporting and media are ready.
        initBaseModules();

        // VERSION_CODES.N is 24, the same level stopAllServices checks, so the receiver is
        // unregistered only where it was registered.
        if (Build.VERSION.SDK_INT >= 24) {
            registerConnectivityReceiver();
        }

    }

    /**
     * Runs once per eligible process start, before the reporting setup in onCreate.
     */
    private void initSdks() {
        TokenManager.setDebug(true);

        ServerConfig.configure(this);

        initNotifyConfig();
        DataPipeManager.getInstance().registerPipes();
    }

    /**
     * Sends media-module problems into ReportUtils: a bare throwable is reported, a message with a
     * throwable is logged, and each counter is passed through with its category, key and value
     * unchanged.
     */
    private void initMediaLogger() {

        MediaInitializer.InitConfig initConfig = new MediaInitializer.InitConfig();
        initConfig.context = this.getApplicationContext();
        initConfig.enableUtilLog = true;
        MediaInitializer.init(initConfig, new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                ReportUtils.reportError(error);
            }

            @Override
            public void onError(String msg, Throwable error) {
                ReportUtils.logError(msg, error);
            }

            @Override
            public void onCounter(String category, String key, String value) {
                ReportUtils.reportCounter(category, key, value);
            }
        });
    }

    /**
     * Attaches one analytics listener to the live-goal info source each time the process starts.
     */
    private void initDonation() {
        LiveGoalInfoSource.getInstance().addListener(new LiveGoalAnalyticsListener());
    }

    /**
     * reportNewUser is called on every launch but reports only once. On the first start the
     * install time in system settings is checked and then refreshed, before the first-start time
     * is marked and the flag is cleared. Install reporting and the usage install report then run
     * on every launch and each guards itself.
     */
    private void handleStartup(boolean isFirstStart) {
        reportNewUser();
        if (isFirstStart) {
            // false means system settings are not writable; updateInstallTimeInfo is skipped then
            // because it reads and writes the same settings keys.
            if (checkInstallTime()) {
                updateInstallTimeInfo();
            }
            AppPrefs.markFirstStartTime();
            AppPrefs.setFirstStart(false);
        }

        reportInstallIfNew();

        // Usage install is reported only when checkAndMarkInstallReported() returns false.
        if (!AppPrefs.checkAndMarkInstallReported()) {
            UsageTracker.reportInstall();
        }
    }

    /**
     * Runs on the main process for every configuration change, including rotation and locale
     * changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySavedLanguage();
        Logger.info(TAG, "onConfigurationChanged:");
        // The orientation flags are updated before the managers are told, so any manager that
        // reads them sees the new orientation.
        PortraitFlag.updatePortrait(newConfig.orientation);
        LandscapeFlag.updateLandscape(newConfig.orientation);
        RecordService.getInstance(this).onConfigurationChanged(newConfig);
        GifFloatManager.onConfigurationChanged(newConfig);
        LiveFloatWindowManager.onConfigurationChanged(newConfig);
        LiveManager.onConfigurationChanged(newConfig);
        ScreenshotWindowManager.onConfigurationChanged(newConfig);
        BrushManager.onConfigurationChanged(newConfig);
        DonationFloatManager.onConfigurationChanged(newConfig);
        LiveGoalManager.onConfigurationChanged(newConfig);
        GlobalNotificationManager.onConfigurationChanged(newConfig);
        DonationRankManager.onConfigurationChanged(newConfig);
        // Any bubble showing is dismissed rather than laid out again for the new configuration.
        BubbleView.dismissInstance();
    }

    private void applySavedLanguage() {
        // A null default means no language is saved, and the current language is then left
        // unchanged.
        String language = AppPrefs.getAppLanguage(null);
        if (language != null) {
            LanguageManager.setLanguage(language);
        }
    }

    /**
     * Schedules DuReceiver to get 'action_half_day_task_trigger' every 12 hours, the first run 12
     * hours from now: 1000 * 60 * 60 * 12 = 43,200,000 ms, with RTC_WAKEUP waking the device.
     */
    private void scheduleHalfDayTask() {
        Intent intent = new Intent(getApplicationContext(), DuReceiver.class);
        intent.setAction("action_half_day_task_trigger");
        // Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on each
        // launch, which is what lets cancel() below remove the alarm set by an earlier launch.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Any failure from the alarm service is swallowed, leaving the task unscheduled for this
        // launch.
        try {
            alarmManager.cancel(pendingIntent);
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis()+ 1000 * 60 * 60 * 12,
                    1000 * 60 * 60 * 12,
                    pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Configures the notify UI library for the production environment with debug off; the package
     * name is a fixed string, not read from the context.
     */
    private void initNotifyConfig() {
        AppContext.Config cfg = new AppContext.Config();
        cfg.url = "https://notify-api.example/get";
        cfg.context = getApplicationContext();
        cfg.debug = false;
        cfg.packageName = "com.screenshot.REC.screen.recorder.free.durecorder";
        cfg.env = "prod";
        NotifyUi.init(cfg);
    }

    /**
     * Acts only on a fresh install with a network connection and a deep-link report count below 3.
     * When the device check below is true this branch changes nothing; otherwise the deep link is
     * cleared, the count is set to 3 and reportInstallInfo is scheduled.
     */
    private void reportInstallIfNew() {
        if (!AppPrefs.isFreshInstall(this.getApplicationContext())) {
            if (FeatureFlags.debugEnabled) {
                Logger.debug(TAG, "not new user, do not report install info");
            }
            return;
        }

        int count = AppPrefs.getDeepLinkReportCount();
        // A count of 3 or more means a report was already scheduled: it is set to 3 below before
        // scheduling and to 4 once the report runs, so later launches stop here.
        if (count >= 3 || !NetworkUtils.isNetworkConnected(this)) {
            return;
        }

        // When this check is true the count and the deep link are left as they are, so the check
        // runs again on the next fresh-install launch.
        if (isNotMeizuDevice()) {
            new Object() {
            };
        } else {
            AppPrefs.setDeepLinkString("");
            AppPrefs.setDeepLinkReportCount(3);
            reportInstallInfo(this.getApplicationContext());
        }
    }

    /**
     * 在system设置中记录 installTime 值（若尚未记录）
     *
     * @return false表示 system设置不可写, 否则为true
     */
    private boolean checkInstallTime() {
        //无权限 上报日志， failed
        if (!SettingsPrefs.canWriteSettings(this)) {
            Logger.info(TAG, "Settings.System is not writable.");
            ReportUtils.reportKeyValue("category_base", "system_settings_not_writable", null);
            return false;
        }
        // 'k_it' is written only while it is absent (read back as 0), so an install time saved
        // earlier stays in system settings, which live outside the app's own preferences;
        // updateInstallTimeInfo compares against it.
        long installTime = SettingsPrefs.getLong(this, "k_it", 0);
        if (installTime == 0) {
            installTime = PackageUtils.getFirstInstallTime(this);
            SettingsPrefs.putLong(this, "k_it", installTime);
        }

        Logger.info(TAG, "installTime : " + installTime);

        return true;
    }

    /**
     * Compares the saved 'k_it' with the current first-install time, using 'k_s' == 0 as the
     * started-before mark. Example: a first install saves T and 'k_s' is -1, so the last branch
     * sets it to 0. A later first-start launch with T unchanged finds 0 and reports the recorder
     * root as 'clear_data'. A reinstall with time T2 != T rewrites 'k_it' to T2 and 'k_s' to 0.
     */
    private void updateInstallTimeInfo() {
        long oldInstallTime = SettingsPrefs.getLong(this, "k_it", 0);
        int hasStartup = SettingsPrefs.getInt(this, "k_s", -1);
        Logger.info(TAG, "Saved installTime/isStartup : " + oldInstallTime + "/" + hasStartup);

        long newInstallTime = PackageUtils.getFirstInstallTime(this);
        // checkInstallTime keeps an older non-zero value, so a mismatch here means the package was
        // installed again since that value was saved.
        if (newInstallTime != oldInstallTime) {
            //更新installTime & hasStartup的值
            Logger.info(TAG, "update installTime & hasStartup info.");
            // A failed settings write is swallowed, and the old values stay for the next first
            // start.
            try {
                SettingsPrefs.putLong(this, "k_it", newInstallTime);
                SettingsPrefs.putInt(this, "k_s", 0);
            } catch (Exception e) {
            }
        } else if (hasStartup == 0) {
            Logger.info(TAG, "hasStartup is true, report save path.");
            String filePath = AppStoragePaths.RecorderRootPaths.getRootDir();
            Logger.info(TAG, "save media data file path:" + filePath);
            ReportUtils.reportKeyValue("category_base", "clear_data", filePath);
        } else {
            Logger.info(TAG, "hasStartup is false, record hasStartup as true.");
            SettingsPrefs.putInt(this, "k_s", 0);
        }
    }

    /**
     * True unless the system reports the vendor's own OS build, the board name contains the vendor
     * string in any letter case, or the API level is below 15 (ICE_CREAM_SANDWICH_MR1).
     */
    private static boolean isNotMeizuDevice() {
        return !SystemUtils.isFlyme()
                && !Build.BOARD.toUpperCase().contains("MEIZU")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Show the floating window.
     *
     * @param toggleMenu whether to open the menu of the floating window
     */
    public void startFloatingWindow(boolean toggleMenu, String from) {
        // Clearing appActive makes isStopped() return false, even on the pre-LOLLIPOP path below
        // that starts nothing.
        appActive = false;
        LiveStatus.living = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 启动全局通知栏
            GlobalNotificationManager.getInstance(this).start();

            DuJobService.start(this);
            DaemonService.start(getApplicationContext());

            Bundle bundle = new Bundle();
            final FloatingWindowManager bubbleManager = FloatingWindowManager.getInstance(this);
            // 'open_menu' is put only when the window is not center-anchored, so a center-anchored
            // window never gets the menu toggle, even when toggleMenu is true.
            if (!bubbleManager.isCenterAnchored()) {
                bundle.putBoolean("open_menu", toggleMenu);
            }
            bundle.putString("from", from);
            bundle.putString("brush_type", "drag");
            // The same value 62 is paused in stopAllServices; the two calls must be kept in step
            // or features would stay paused or running.
            FloatingToolController.startFeatures(62, bundle);

            CameraManager.getInstance(this).refresh();
            // Pairs with FileWatcher.stopAll at the end of stopAllServices.
            FileWatcher.startAll();
        } else {
            Logger.error(TAG, "the sdk is not newer than LOLLIPOP so the float window can't display!");
        }
    }

    /**
     * Stop some necessary service.
     */
    public void stopAllServices() {
        // isStopped() now returns true until startFloatingWindow runs again.
        appActive = true;
        DuJobService.stop(this);
        RecordService.getInstance(DuRecorderApplication.this)
                .discardRecord();
        // Camera visibility is read before release(), so the saved state is that of the live
        // camera window and the next start can restore it.
        CameraPrefs.setEnabled(CameraManager.getInstance(this).isCameraShown());
        CameraManager.release();

        ToolboxManager.dismiss();

        GlobalNotificationManager.getInstance(this).stop();

        DaemonService.stop(this);

        // Pauses the same features startFloatingWindow starts with value 62.
        FloatingToolController.pauseFeatures(62);

        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the quit action.
        sendQuitBroadcast(this);
        RepairManager.clearAll();
        AppPrefs.setMandatoryOnboardingDone(false);
        AppPrefs.setMandatoryCallbackCount(-1);

        PathListCache.clearAll();

        PlaylistUtils.clear();

        Glide.get(this).clearMemory();

        AudioPermissionRequester.releaseRecorder();

        // 清理现场
        NotificationPermissionGate.reset();
        PlatformAccountManager.destroy();

        FileWatcher.stopAll();

        // Same API 24 check as the registration in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterConnectivityReceiver();
        }
    }

    /**
     * Static so code without this application instance can send the same quit action; it is local
     * to the process.
     */
    public static void sendQuitBroadcast(Context context) {
        Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Will be called when the process get died
     */
    public void onProcessDied(boolean toggleMenu, String from) {
        // The menu is never opened on restart: false is passed whatever toggleMenu is, and
        // toggleMenu here only decides whether the restart toast is shown.
        startFloatingWindow(false, from);
        ReportUtils.reportKeyValue("record_details", "record_process_died", from);
        if (toggleMenu) {
            // The app name fills both placeholders of the restart prompt.
            String appName = getString(R.string.app_name);
            ToastUtil.showLongToastText(this,
                    getString(R.string.durec_restart_process_prompt, appName, appName));
        }
        if ("notification".equals(from)
                && !DuNotificationListenerService.NotificationAccess.isListenerEnabled(this)) {
        }
    }

    public static boolean isStopped() {
        // The uninitialised null state counts as not stopped.
        return appActive == null ? false : appActive;
    }

    public static boolean isInitialized() {
        // True once onCreate has set appActive in this process, including processes that returned
        // early.
        return appActive != null;
    }

    /**
     * Reports the install channel once: the flag is marked only after the report call, so the
     * report is sent again on a later launch if marking never happens.
     */
    public void reportNewUser() {
        if (!AppPrefs.isNewUserReported()) {
            String channel = PackageUtils.getChannel(DuRecorderApplication.applicationContext);
            ReportUtils.reportKeyValue("category_base",
                    "newUser", channel);
            AppPrefs.markNewUserReported();
        }
    }

    /**
     * With no referrer stored and an install less than 67 s old, the report waits 60,000 + 7,000 =
     * 67,000 ms so a referrer can arrive first. Example: 10 s after install with no referrer gives
     * a 67 s delay; 2 minutes after install, or with a referrer, gives 0.
     */
    private void reportInstallInfo(final Context context) {
        final String referrer = AppPrefs.getReferrer();
        long now = System.currentTimeMillis();
        long installTime = PackageUtils.getFirstInstallTime(context);
        final int REFERRER_TIMEOUT_MILLIS = 60 * 1000;
        int delayTime = 0;
        if (TextUtils.isEmpty(referrer) && now - installTime < REFERRER_TIMEOUT_MILLIS +7000 ) {
            delayTime = REFERRER_TIMEOUT_MILLIS +7000 ;
        }
        if (FeatureFlags.debugEnabled) {
            Logger.info(TAG, "reportInstallInfo delay time: " + delayTime);
        }
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // reportInstallIfNew set the count to 3 and it becomes 4 at the end, so each
                // scheduled report sends once and a later run stops here.
                int count = AppPrefs.getDeepLinkReportCount();
                if (count > 3) {
                    return;
                }
                String sign = SignatureUtils.getSignature(context);
                if (null == sign) {
                    sign = "";
                }

                String aid;
                String gaid = AdvertisingIdUtils.getAdvertisingId(context);
                if (null == gaid) {
                    gaid = "";
                }

                String installer = ApkParser.getInstaller(context, context.getPackageName());
                String dl = AppPrefs.getDeepLinkString();
                // Read again after the delay, so a referrer stored during the wait is the one
                // sent.
                String referrer = AppPrefs.getReferrer();
                try {
                    JSONObject message = new JSONObject();
                    message.put("install_time", installTime);
                    message.put("sign", sign);
                    message.put("lc", LocaleUtil.getLocale(context));
                    message.put("referrer", referrer == null ? "" : referrer);
                    message.put("deep_link", dl);
                    message.put("deep_link_time", AppPrefs.getDeepLinkTime());
                    message.put("deep_link_retry", count);
                    // ANDROID_ID from the secure settings is sent as 'aid' next to the advertising
                    // id.
                    aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    message.put("aid", aid);
                    message.put("gaid",gaid);
                    message.put("installer", installer == null ? "" : installer);
                    ReportManager.getInstance(context).reportEvent("install_info", message);
                } catch (JSONException e) {
                    if (FeatureFlags.debugEnabled) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
                // Set to 4 even when building the JSON failed, so a failed report is not retried.
                AppPrefs.setDeepLinkReportCount(4);
            }
        }, delayTime);
    }

    /**
     * Forwards each StatsReporter event to ReportUtils.reportKeyValue with category, key and value
     * unchanged, and turns SDK debug output off.
     */
    private void initCrashReporter() {
        StatsReporter.setListener(new StatsListener() {
            @Override
            public void onEvent(String category, String key, String value) {
                ReportUtils.reportKeyValue(category, key, value);
            }
        });
        SdkConfig.setDebug(false);
    }

    private void initFacebookSDk() {
    }

    private void initReserved2() {
    }

    private void initReserved3() {
    }

    private void initReserved1() {
    }

    /**
     * Builds one composite of activity, web, market and deep-link routers and registers it in
     * RouteRegistry wrapped in SafeRouterPlugin; the wrap happens only after all four routers are
     * added.
     */
    private void initBaseModules() {
        // setup base module
        RouteRegistry routeRegistry = RouteRegistry.getInstance();
        // 使用复合模式，添加对应的生效模块
        CompositeRouter compositeRouter = new CompositeRouter();
        // 页面落地注册
        compositeRouter.addRouter(new ActivityRegistry(this));

        // H5页面动态跳转注册
        compositeRouter.addRouter(new WebRouterPlugin());
        // 跳转应用市场页面注册
        compositeRouter.addRouter(new MarketRouterPlugin());
        // 应用内深度跳转注册
        compositeRouter.addRouter(new DeepLinkRouterPlugin());
        // 使用安全模式
        routeRegistry.addRouter(new SafeRouterPlugin(compositeRouter));
    }

    /**
     * Connectivity change is always in the filter; the user-present action is added only on API 26
     * and above.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        }
        registerReceiver(receiver, intentFilter);
    }

    private void unregisterConnectivityReceiver() {
        // Swallows the exception unregisterReceiver throws for a receiver that is not registered,
        // as when stopAllServices runs twice.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {}
    }
}
