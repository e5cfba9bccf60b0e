/*
 * Stores the app's flags, counters, timestamps and strings in one private SharedPreferences file
 * named "sp_durecorder", with a static getter and setter pair per setting. Each pair is bound to a
 * fixed key, and the getter returns its own default while that key has never been written. Every
 * call goes through the single BasePrefs instance built in the static initializer, which opens the
 * file from the application context on first use. Some methods build keys from a caller's string,
 * some read and then overwrite a one-shot flag in one call, and two take their defaults from a
 * resource or a region check.
 */
package com.valravan.videorecording.screen.recorder.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class AppPrefs {
    /**
     * Shared by every accessor below. The field is private and nothing in this class calls
     * beginBatchEdit, so each put here takes BasePrefs' unbatched path and is applied on its own
     * with apply().
     */
    private static BasePrefs prefs;

    static  {
        // Building the anonymous subclass does not touch the file. getPreferences first runs on
        // the first get or put, so getAppContext() only has to return a usable context by the time
        // an accessor is called, not at class load.
        prefs = new BasePrefs() {
            @Override
            protected SharedPreferences getPreferences() {
                // Every key in this class lives in this one file. Changing the file name or the
                // mode would make all previously stored values unreachable, and each getter would
                // fall back to its default.
                return DuRecorderApplication.getAppContext().getSharedPreferences("sp_durecorder", Context.MODE_PRIVATE);
            }

        };
    }

    public static boolean isShowFloatWindowWhenRecording() {
        // Defaults to true, so a fresh install reports the flag as set until
        // setShowFloatWindowWhenRecording(false) is written.
        return prefs.getBoolean("k_sfwwr", true);
    }

    public static void setShowFloatWindowWhenRecording(boolean v) {
        prefs.putBoolean("k_sfwwr", v);
    }

    /**
     * Passing null to putString removes the key in SharedPreferences, so a later
     * getAppLanguage(def) returns def again.
     */
    public static void setAppLanguage(String v) {
        prefs.putString("k_alang", v);
    }

    /**
     * The caller chooses the fallback, so a caller that passes null can tell "never chosen" apart
     * from a stored language.
     */
    public static String getAppLanguage(String def) {
        return prefs.getString("k_alang", def);
    }

    /**
     * Starts true. clearShowCameraGuide is the only writer and can only set it to false, so
     * nothing in this class turns the guide back on.
     */
    public static boolean isShowCameraGuide() {
        return prefs.getBoolean("k_shcg", true);
    }

    public static void clearShowCameraGuide() {
        prefs.putBoolean("k_shcg", false);
    }

    public static boolean isShowWindow() {
        return prefs.getBoolean("k_shw", true);
    }

    /**
     * A one-way switch: isShowWindow is true until this stores false, and no method here stores
     * true again.
     */
    public static void hideWindow() {
        prefs.putBoolean("k_shw", false);
    }

    /**
     * "Reset" stores false, which ends the prompt. isFirstRunPrompt reads true only until this has
     * been called once.
     */
    public static void resetFirstRunPrompt() {
        prefs.putBoolean("k_frp", false);
    }

    public static boolean isFirstRunPrompt() {
        return prefs.getBoolean("k_frp", true);
    }

    public static boolean isTipShown() {
        return prefs.getBoolean("k_tpc", false);
    }

    public static void markTipShown() {
        prefs.putBoolean("k_tpc", true);
    }

    /**
     * Returns level 1 when nothing is stored. The setter accepts any int, and this class does not
     * check the range.
     */
    public static int getAutoRotateLevel() {
        return prefs.getInt("k_arl", 1);
    }

    public static void setAutoRotateLevel(int level) {
        prefs.putInt("k_arl", level);
    }

    /**
     * Returns 0 until a sync time is stored. A caller that subtracts this from
     * System.currentTimeMillis() therefore gets the whole epoch time on the first run, which is
     * far larger than any normal interval.
     */
    public static long getLastSyncTime() {
        return prefs.getLong("k_lsrt", 0);
    }

    public static void setLastSyncTime(long time) {
        prefs.putLong("k_lsrt", time);
    }

    public static int getSyncRetryCount() {
        return prefs.getInt("k_srts", 0);
    }

    /**
     * Stores the count as an absolute value. Any increment has to be done by the caller as get,
     * then add, then set.
     */
    public static void setSyncRetryCount(int count) {
        prefs.putInt("k_srts", count);
    }

    public static boolean isShakeToStopEnabled() {
        return prefs.getBoolean("k_ossr", false);
    }

    public static void setShakeToStopEnabled(boolean v) {
        prefs.putBoolean("k_ossr", v);
    }

    /**
     * The default is read from a dimension resource in pixels for the current display on every
     * call. For example, a 100dp size at density 2.0 gives 200. A stored value is a plain int, so
     * once a size is saved, later density changes no longer affect it.
     */
    public static int getCameraWindowSize() {
        int def = DuRecorderApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size);
        return prefs.getInt("k_cws", def);
    }

    public static void setCameraWindowSize(int v) {
        prefs.putInt("k_cws", v);
    }

    public static boolean isFaceCamEnabled() {
        return prefs.getBoolean("k_ifc", true);
    }

    public static void setFaceCamEnabled(boolean v) {
        prefs.putBoolean("k_ifc", v);
    }

    public static void enableKeepCameraSetup() {
        prefs.putBoolean("k_kcsh", true);
    }

    /**
     * Defaults to false. enableKeepCameraSetup is the only writer and stores true, so this flag
     * never returns to false through this class.
     */
    public static boolean isKeepCameraSetup() {
        return prefs.getBoolean("k_kcsh", false);
    }

    public static void markNewUserReported() {
        prefs.putBoolean("k_nur", true);
    }

    /**
     * Read together with markNewUserReported to report once: it is false until marked, then true
     * for good.
     */
    public static boolean isNewUserReported() {
        return prefs.getBoolean("k_nur", false);
    }

    public static boolean isWatermarkEnabled() {
        return prefs.getBoolean("k_wm_ena", true);
    }

    public static void setWatermarkEnabled(boolean v) {
        prefs.putBoolean("k_wm_ena", v);
    }

    /**
     * The key is "k_sg" followed by the tag, so tag "x" uses "k_sgx" and a null tag uses
     * "k_sgnull". Tags "bp" and "bc" produce "k_sgbp" and "k_sgbc", the same entries the
     * back-press and back-close guide methods use. The default here is false, even though
     * isBackPressGuideShown defaults to true.
     */
    public static boolean isSwitchGuideShown(String tag) {
        return prefs.getBoolean("k_sg" + tag, false);
    }

    public static void setSwitchGuideShown(String tag, boolean v) {
        prefs.putBoolean("k_sg" + tag, v);
    }

    /**
     * Unlike isBackCloseGuideShown, this defaults to true, so an unset key already reads as shown.
     */
    public static boolean isBackPressGuideShown() {
        return prefs.getBoolean("k_sgbp", true);
    }

    public static void setBackPressGuideShown(boolean v) {
        prefs.putBoolean("k_sgbp", v);
    }

    public static boolean isBackCloseGuideShown() {
        return prefs.getBoolean("k_sgbc", false);
    }

    public static void setBackCloseGuideShown(boolean v) {
        prefs.putBoolean("k_sgbc", v);
    }

    /**
     * Both alert and prompt timestamps read 0 until set. Callers store their own clock values, and
     * nothing here stamps the time automatically.
     */
    public static long getLastUpdateAlertTime() {
        return prefs.getLong("k_lruas", 0);
    }

    public static void setLastUpdateAlertTime(long v) {
        prefs.putLong("k_lruas", v);
    }

    public static long getLastNotifyPromptTime() {
        return prefs.getLong("k_lrnpst", 0);
    }

    public static void setLastNotifyPromptTime(long v) {
        prefs.putLong("k_lrnpst", v);
    }

    /**
     * Starts at 0. The setter overwrites the count, so keeping a running total is up to the
     * caller.
     */
    public static int getShotRecordTimes() {
        return prefs.getInt("k_ssrt", 0);
    }

    public static void setShotRecordTimes(int t) {
        prefs.putInt("k_ssrt", t);
    }

    public static boolean isUpdateAppGuideShown() {
        return prefs.getBoolean("k_tuapg", false);
    }

    public static void markUpdateAppGuideShown() {
        prefs.putBoolean("k_tuapg", true);
    }

    public static boolean isTurnOnPermGuideShown() {
        return prefs.getBoolean("k_tnpg", false);
    }

    public static void markTurnOnPermGuideShown() {
        prefs.putBoolean("k_tnpg", true);
    }

    public static boolean isRateRequested() {
        return prefs.getBoolean("k_hrr", false);
    }

    public static void markRateRequested() {
        prefs.putBoolean("k_hrr", true);
    }

    public static void setDeepLinkReportCount(int t) {
        prefs.putInt("key_report_deep_link_count", t);
    }

    /**
     * Starts at 0 when never set.
     */
    public static int getDeepLinkReportCount() {
        return prefs.getInt("key_report_deep_link_count", 0);
    }

    public static void setDeepLinkString(String str) {
        prefs.putString("key_deep_link_string", str);
    }

    public static String getDeepLinkString() {
        // An unset key reads as an empty string rather than null, so callers get a non-null String
        // back.
        return prefs.getString("key_deep_link_string", "");
    }

    /**
     * Stamps the current wall-clock time. getDeepLinkTime returns 0 until this has run once.
     */
    public static void markDeepLinkTime() {
        prefs.putLong("key_deep_link_time", System.currentTimeMillis());
    }

    public static long getDeepLinkTime() {
        return prefs.getLong("key_deep_link_time", 0);
    }

    public static void setReferrer(String referrer) {
        prefs.putString("key_referrer", referrer);
    }

    public static String getReferrer() {
        // Defaults to null, so a referrer that was never stored is distinct from one stored as an
        // empty string.
        return prefs.getString("key_referrer", null);
    }

    // True when the app has not been updated since it was installed.
    public static boolean isFreshInstall(Context context) {
        // Reads the install metadata kept by the package manager, not this app's preferences, so
        // the result does not depend on any stored key.
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;

        try {
            // Flags 0 request no extra package data. The two timestamps compared below are always
            // part of PackageInfo.
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        assert info != null;
        // On the first install, lastUpdateTime equals firstInstallTime. Each later update moves
        // only lastUpdateTime forward, so an install at time T followed by an update at T2 > T
        // gives false.
        return info.firstInstallTime == info.lastUpdateTime;
    }

    /**
     * Null until a tag has been stored.
     */
    public static String getSigTag() {
        return prefs.getString("k_sig_tag", null);
    }

    public static void setSigTag(String str) {
        prefs.putString("k_sig_tag", str);
    }

    public static void setUpdateDialogLastShown(long v) {
        prefs.putLong("k_udlst", v);
    }

    public static long getUpdateDialogLastShown() {
        return prefs.getLong("k_udlst", 0);
    }

    public static void setOnlyCloseFloatWindow(boolean v) {
        prefs.putBoolean("k_ocfw", v);
    }

    public static boolean isOnlyCloseFloatWindow() {
        return prefs.getBoolean("k_ocfw", false);
    }

    public static void setNewUser(boolean v) {
        prefs.putBoolean("k_nu", v);
    }

    public static boolean isNewUser() {
        return prefs.getBoolean("k_nu", false);
    }

    /**
     * Starts true. clearRequestFloatWindowPermission can only store false, and nothing here sets
     * it back.
     */
    public static boolean isRequestFloatWindowPermission() {
        return prefs.getBoolean("k_rfwpi", true);
    }

    public static void clearRequestFloatWindowPermission() {
        prefs.putBoolean("k_rfwpi", false);
    }

    public static boolean isUserClosedCameraFloatWindow() {
        return prefs.getBoolean("k_ucocfws", false);
    }

    /**
     * One-way: once marked, isUserClosedCameraFloatWindow stays true for the life of the
     * preferences file.
     */
    public static void markUserClosedCameraFloatWindow() {
        prefs.putBoolean("k_ucocfws", true);
    }

    public static void setLastAliveDaysReportTime(long time) {
        prefs.putLong("k_lradt", time);
    }

    public static long getLastAliveDaysReportTime() {
        return prefs.getLong("k_lradt", 0);
    }

    public static void setFirstStart(boolean val) {
        prefs.putBoolean("k_fs", val);
    }

    /**
     * Reads true on a fresh file until setFirstStart(false) is stored.
     */
    public static boolean isFirstStart() {
        return prefs.getBoolean("k_fs", true);
    }

    /**
     * Overwrites any stored value with the current time. Calling it again moves the first-start
     * time forward.
     */
    public static void markFirstStartTime() {
        prefs.putLong("k_fst", System.currentTimeMillis());
    }

    public static long getFirstStartTime() {
        // A stored value of 0 or less, including the 0 default for a missing key, counts as "not
        // yet recorded".
        long result = prefs.getLong("k_fst", 0);
        if (result <= 0) {
            // Initializes the value lazily on read. For example, if the first call happens at time
            // 1000, it stores 1000 and returns 1000, and every later call returns 1000 unless
            // markFirstStartTime is called again.
            markFirstStartTime();
            // Re-reading right after the write works because SharedPreferences.apply() updates the
            // in-memory map at once and only defers the disk write.
            result = prefs.getLong("k_fst", 0);
        }

        return result;
    }

    public static void setFirstEnterSplash(boolean val) {
        prefs.putBoolean("k_fesp", val);
    }

    public static boolean isFirstEnterSplash() {
        return prefs.getBoolean("k_fesp", true);
    }

    public static void setVideoConfirmed(String path, boolean confirmed) {
        // There is one entry per distinct path, under "k_vc" followed by the path. For example,
        // "/a.mp4" becomes "k_vc/a.mp4". Entries are never removed here, so each path ever
        // confirmed or unconfirmed keeps its own key.
        prefs.putBoolean("k_vc" + path, confirmed);
    }

    public static boolean isVideoConfirmed(String path) {
        // A path with no entry reads as confirmed, because the default is true.
        return prefs.getBoolean("k_vc" + path, true);
    }

    public static boolean consumeTvFirstRun() {
        // One-shot read: it returns the stored value and then stores false. The first call ever
        // returns true and every later call returns false, without a separate marking step.
        boolean res = prefs.getBoolean("k_tvfr", true);
        prefs.putBoolean("k_tvfr", false);
        return res;
    }

    public static boolean consumeRemoveVideoFirstRun() {
        // Same one-shot pattern as consumeTvFirstRun, on its own key.
        boolean res = prefs.getBoolean("k_rmvfr", true);
        prefs.putBoolean("k_rmvfr", false);
        return res;
    }

    public static boolean isLocalVideoImportDone() {
        return prefs.getBoolean("k_ilc", false);
    }

    public static void setLocalVideoImportDone(boolean val) {
        prefs.putBoolean("k_ilc", val);
    }

    public static long getDownloadVideoDialogTime() {
        return prefs.getLong("k_dvdti", 0);
    }

    public static void setDownloadVideoDialogTime(long t) {
        prefs.putLong("k_dvdti", t);
    }

    public static void markAdShownTime(String tag) {
        // The key is "k_ast_" followed by the tag, so each tag keeps its own timestamp. For
        // example, tag "home" uses "k_ast_home". getAdShownTime returns 0 for a tag never marked.
        prefs.putLong("k_ast_" + tag, System.currentTimeMillis());
    }

    public static long getAdShownTime(String tag) {
        return prefs.getLong("k_ast_" + tag, 0);
    }

    public static void setPreviousVersionCode(int versionCode) {
        prefs.putInt("k_luvc", versionCode);
    }

    /**
     * The previous and saved version codes use two separate keys, and both read 0 until written,
     * so 0 means "never recorded".
     */
    public static int getPreviousVersionCode() {
        return prefs.getInt("k_luvc", 0);
    }

    public static void setScreenshotNotificationEnabled(boolean v) {
        prefs.putBoolean("k_pnass", v);
    }

    public static boolean isScreenshotNotificationEnabled() {
        return prefs.getBoolean("k_pnass", true);
    }

    /**
     * Defaults to true, so a fresh file reads as a voluntary quit until false is stored.
     */
    public static boolean isUserVoluntarilyQuit() {
        return prefs.getBoolean("k_iuvq", true);
    }

    public static void setUserVoluntarilyQuit(boolean v) {
        prefs.putBoolean("k_iuvq", v);
    }

    public static void setShakeSensitivity(float v) {
        prefs.putFloat("k_ssv", v);
    }

    public static float getShakeSensitivity() {
        // Defaults to 0.5 when no sensitivity has been stored. The setter does not clamp the
        // value.
        return prefs.getFloat("k_ssv", 0.5f);
    }

    public static boolean isNewStartGuide() {
        return prefs.getBoolean("k_nstg", true);
    }

    public static void markNewStartGuideDone() {
        prefs.putBoolean("k_nstg", false);
    }

    public static boolean consumeGifLengthTip() {
        // Returns true once and then stores false, like consumeTvFirstRun.
        boolean res = prefs.getBoolean("k_gcfe20", true);
        prefs.putBoolean("k_gcfe20", false);
        return res;
    }

    public static boolean consumeGifPreciseCutTip() {
        // Returns true once and then stores false, on a key separate from the length tip.
        boolean res = prefs.getBoolean("k_gcfs", true);
        prefs.putBoolean("k_gcfs", false);
        return res;
    }

    public static boolean consumeGifWindowGuide() {
        // Returns true once and then stores false, on its own key.
        boolean res = prefs.getBoolean("k_nsgg", true);
        prefs.putBoolean("k_nsgg", false);
        return res;
    }

    public static void setSavedVersionCode(int versionCode) {
        prefs.putInt("k_buvc", versionCode);
    }

    public static int getSavedVersionCode() {
        return prefs.getInt("k_buvc", 0);
    }

    public static boolean isNotifyShowWindow() {
        return prefs.getBoolean("k_nsw", true);
    }

    public static void setNotifyShowWindow(boolean val) {
        prefs.putBoolean("k_nsw", val);
    }

    public static void setShowFloatDialogWindow(boolean val) {
        prefs.putBoolean("k_sfdw", val);
    }

    public static boolean isShowFloatDialogWindow() {
        return prefs.getBoolean("k_sfdw", true);
    }

    public static boolean isAllowOverlayWindowMode() {
        return prefs.getBoolean("k_aowm", false);
    }

    public static void setAllowOverlayWindowMode(boolean val) {
        prefs.putBoolean("k_aowm", val);
    }

    public static boolean isFullOverlayWindowMode() {
        return prefs.getBoolean("k_fowm", false);
    }

    public static void setFullOverlayWindowMode(boolean val) {
        prefs.putBoolean("k_fowm", val);
    }

    public static boolean isCameraCaptureWindowMode() {
        return prefs.getBoolean("k_ccwm", false);
    }

    public static void setCameraCaptureWindowMode(boolean val) {
        prefs.putBoolean("k_ccwm", val);
    }

    public static boolean isMandatoryOnboardingDone() {
        return prefs.getBoolean("k_mndoiy", false);
    }

    public static void setMandatoryOnboardingDone(boolean val) {
        prefs.putBoolean("k_mndoiy", val);
    }

    public static int getMandatoryCallbackCount() {
        return prefs.getInt("k_mndcb", 0);
    }

    public static void setMandatoryCallbackCount(int val) {
        prefs.putInt("k_mndcb", val);
    }

    public static void setGoogleAdName(String val) {
        prefs.putString("k_gan", val);
    }

    public static String getGoogleAdName() {
        return prefs.getString("k_gan", null);
    }

    public static void setFacebookAdName(String val) {
        prefs.putString("k_fan", val);
    }

    public static String getFacebookAdName() {
        return prefs.getString("k_fan", null);
    }

    public static void setTwitterAdName(String val) {
        prefs.putString("k_tan", val);
    }

    public static String getTwitterAdName() {
        return prefs.getString("k_tan", null);
    }

    public static void setTgoAdName(String val) {
        prefs.putString("k_tgoan", val);
    }

    public static String getTgoAdName() {
        return prefs.getString("k_tgoan", null);
    }

    public static void setGoogleAdAccountUnit(String val) {
        prefs.putString("k_gaau", val);
    }

    public static String getGoogleAdAccountUnit() {
        return prefs.getString("k_gaau", null);
    }

    public static void setFacebookAdAccountUnit(String val) {
        prefs.putString("k_fbaau", val);
    }

    public static String getFacebookAdAccountUnit() {
        return prefs.getString("k_fbaau", null);
    }

    public static void setTwitterAdAccountUnit(String val) {
        prefs.putString("k_taau", val);
    }

    public static String getTwitterAdAccountUnit() {
        return prefs.getString("k_taau", null);
    }

    public static void setTgoAdAccountUnit(String val) {
        prefs.putString("k_tgoau", val);
    }

    public static String getTgoAdAccountUnit() {
        return prefs.getString("k_tgoau", null);
    }

    public static void setFirstEnterVideoFolder(boolean val) {
        prefs.putBoolean("k_fevf", val);
    }

    public static boolean isFirstEnterVideoFolder() {
        return prefs.getBoolean("k_fevf", true);
    }

    public static boolean checkAndMarkInstallReported() {
        // This is the reverse of the consume methods. It returns the previous value, which is
        // false on the first call, and then always stores true. So the first call returns false
        // and every later call returns true.
        boolean result = prefs.getBoolean("k_iitr", false);
        prefs.putBoolean("k_iitr", true);
        return result;
    }

    public static boolean isToolScrollHintPending() {
        return prefs.getBoolean("k_setga", true);
    }

    public static void setToolScrollHintPending(boolean val) {
        prefs.putBoolean("k_setga", val);
    }

    public static boolean isLiveGuidePending() {
        return prefs.getBoolean("k_lgp", true);
    }

    public static void setLiveGuidePending(boolean val) {
        prefs.putBoolean("k_lgp", val);
    }

    public static void setYoutubeLiveEnabled(boolean v) {
        prefs.putBoolean("k_ytle", v);
    }

    public static boolean isYoutubeLiveEnabled() {
        return prefs.getBoolean("k_ytle", true);
    }

    public static void setRequestNotifyPermissionShown(boolean shown) {
        prefs.putBoolean("k_rnps", shown);
    }

    public static boolean isRequestNotifyPermissionShown() {
        return prefs.getBoolean("k_rnps", true);
    }

    public static void setNotiAccessDeviceMatched(boolean v) {
        prefs.putBoolean("k_imrnpd", v);
    }

    public static boolean isNotiAccessDeviceMatched() {
        return prefs.getBoolean("k_imrnpd", false);
    }

    public static void setAddFloatWindowPageGuide(boolean v) {
        prefs.putBoolean("k_afwpg", v);
    }

    public static boolean isAddFloatWindowPageGuide() {
        return prefs.getBoolean("k_afwpg", true);
    }

    public static void setAddSettingNotifyPageGuide(boolean v) {
        prefs.putBoolean("k_asnpg", v);
    }

    public static boolean isAddSettingNotifyPageGuide() {
        return prefs.getBoolean("k_asnpg", true);
    }

    public static void setHomeRecordButtonShown(boolean v) {
        prefs.putBoolean("k_asrbh", v);
    }

    public static boolean isHomeRecordButtonShown() {
        return prefs.getBoolean("k_asrbh", true);
    }

    public static void setRateGuideClickEnabled(boolean v) {
        prefs.putBoolean("k_rgce", v);
    }

    public static boolean isRateGuideClickEnabled() {
        return prefs.getBoolean("k_rgce", true);
    }

    public static void setStorageAppOpReported(boolean reported) {
        prefs.putBoolean("k_cpwes", reported);
    }

    public static boolean isStorageAppOpReported() {
        return prefs.getBoolean("k_cpwes", false);
    }

    public static boolean isHomeRecordCallbackGuide() {
        return prefs.getBoolean("k_hrcbg", false);
    }

    public static void markHomeRecordCallbackGuide() {
        prefs.putBoolean("k_hrcbg", true);
    }

    public static void setRecordEnabled(boolean hasAllow) {
        prefs.putBoolean("k_re", hasAllow);
    }

    /**
     * Defaults to true when unset.
     */
    public static boolean isRecordEnabled() {
        return prefs.getBoolean("k_re", true);
    }

    public static boolean isStartLiveGuidePending() {
        return prefs.getBoolean("k_nslgc", true);
    }

    public static void markStartLiveGuideDone() {
        prefs.putBoolean("k_nslgc", false);
    }

    public static void setRecordEnabledAlt(boolean hasAllow) {
        prefs.putBoolean("k_tle", hasAllow);
    }

    /**
     * Uses a different key from isRecordEnabled. The two flags are stored and read independently,
     * and both default to true.
     */
    public static boolean isRecordEnabledAlt() {
        return prefs.getBoolean("k_tle", true);
    }

    public static boolean isMiuiFloatWindowGuide() {
        return prefs.getBoolean("k_mfwg", true);
    }

    public static void setMiuiFloatWindowGuide(boolean val) {
        prefs.putBoolean("k_mfwg", val);
    }

    public static boolean isNotifyShowHomeGuide() {
        return prefs.getBoolean("k_nshg", false);
    }

    public static void setNotifyShowHomeGuide(boolean val) {
        prefs.putBoolean("k_nshg", val);
    }

    public static boolean isRecordingInProgress() {
        // The value is written to storage, so if the process ends without
        // setRecordingInProgress(false) being called, it still reads true on the next start.
        return prefs.getBoolean("k_irs", false);
    }

    public static void setRecordingInProgress(boolean val) {
        prefs.putBoolean("k_irs", val);
    }

    public static boolean isUnmFloatWindowGuide() {
        return prefs.getBoolean("k_unmfwg", true);
    }

    public static void setUnmFloatWindowGuide(boolean val) {
        prefs.putBoolean("k_unmfwg", val);
    }

    public static boolean isMzFloatWindowGuide() {
        return prefs.getBoolean("k_mzfwg", true);
    }

    public static boolean isRecordWindowMenuGuide() {
        return prefs.getBoolean("k_rwmg", true);
    }

    public static void setRecordWindowMenuGuide(boolean val) {
        prefs.putBoolean("k_rwmg", val);
    }

    public static boolean isLiveGuideFullScreenShown() {
        return prefs.getBoolean("k_lgfss", false);
    }

    public static void setLiveGuideFullScreenShown(boolean val) {
        prefs.putBoolean("k_lgfss", val);
    }

    public static boolean isDismissLiveGuideFullScreenShown() {
        return prefs.getBoolean("k_dlgfss", false);
    }

    public static void markDismissLiveGuideFullScreenShown() {
        prefs.putBoolean("k_dlgfss", true);
    }

    public static void setFloatWindowPosX(int x) {
        prefs.putInt("k_fwpx", x);
    }

    public static void setFloatWindowPosY(int y) {
        prefs.putInt("k_fwpy", y);
    }

    public static int getFloatWindowPosX() {
        // Both axes default to -1 when nothing has been saved. 0 is a valid screen coordinate, so
        // it cannot serve as the "not saved" marker. X and Y are stored under separate keys by
        // separate setters.
        return prefs.getInt("k_fwpx", -1);
    }

    public static int getFloatWindowPosY() {
        return prefs.getInt("k_fwpy", -1);
    }

    public static void setLastHalfDayReportTime(long time) {
        prefs.putLong("k_hdrlt", time);
    }

    public static long getLastHalfDayReportTime() {
        return prefs.getLong("k_hdrlt", 0);
    }

    public static boolean isLiveTalkAllowed() {
        return prefs.getBoolean("k_ltalg", true);
    }

    public static void setLiveTalkAllowed(boolean allow) {
        prefs.putBoolean("k_ltalg", allow);
    }

    public static boolean isTmgLiveEnabled() {
        // Java evaluates the default argument before the call, so the region check runs on every
        // read. Its result is used only while no value has been stored. After setTmgLiveEnabled
        // writes a value, the stored value wins.
        return prefs.getBoolean("k_tmgle", com.valravan.videorecording.screen.recorder.main.live.common.country.SoutheastAsiaChecker.isInSoutheastAsia());
    }

    public static void setTmgLiveEnabled(boolean enable) {
        prefs.putBoolean("k_tmgle", enable);
    }

    // Recording window: the FPS overlay switch and the window's last reset and release.

    /** The FPS overlay during recording; off unless a setting turns it on. */
    public static boolean isShowFps() {
        return prefs.getBoolean("k_show_fps", false);
    }

    public static void setPositionReset(boolean reset) {
        // Each of these two setters writes only its own boolean key.
        prefs.putBoolean("k_fw_pos_reset", reset);
    }

    public static void setWindowReleased(boolean released) {
        prefs.putBoolean("k_fw_released", released);
    }

    /** True until the watermark screen has shown its drag guide once. */
    public static boolean needShowWatermarkDragGuide() {
        return prefs.getBoolean("k_nswdg", true);
    }

    public static void setNeedShowWatermarkDragGuide(boolean need) {
        // Storing false ends the guide that needShowWatermarkDragGuide reports; storing true shows
        // it again.
        prefs.putBoolean("k_nswdg", need);
    }
}
