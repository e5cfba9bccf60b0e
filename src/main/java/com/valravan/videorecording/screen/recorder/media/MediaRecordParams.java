/*
 * Reads and writes the recorder's capture settings in a private shared-preferences file and turns
 * stored choices into the values used for recording. Resolution, bitrate and frame rate each go
 * through a ParamSelector. The stored value is used only if it is not the auto marker and appears
 * in the supported list; otherwise the profile at the quality index supplies it. A per-type
 * adjustment then fits the value to the screen or caps it. The supported lists and the profile
 * table are parsed together on first use and cached in static fields. The bitrate cap depends on
 * the resolution, so getAutoBitrate resolves the resolution first.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class MediaRecordParams {

    /**
     * Supported values and index-keyed profiles are all null until the first getter calls
     * loadLists, which fills all four at once.
     */
    private static List<Integer> bitrates;
    private static List<Integer> frameRates;
    private static List<Pair<Integer, Integer>> resolutions;

    private static Map<Integer, ProfileEntry> profiles;

    /**
     * Each setting type T has its own implementation; O is whatever extra input resolveWith needs
     * to adjust the chosen value.
     */
    public interface ParamStrategy<T, O> {
        boolean isValid(T param);
        T byIndex(int index);
        T fromPrefs(String keyIndex);
        boolean isAuto(T param);
        T resolveWith(T param, O option);
    }

    /**
     * option and defaultIndex are fixed at construction, and resolve calls the strategy methods in
     * a fixed order: fromPrefs, isAuto, isValid, byIndex, then resolveWith.
     */
    public abstract static class ParamSelector<T, O> implements ParamStrategy<T, O> {
        O option;
        int defaultIndex;

        public ParamSelector(O option, int index) {
            this.option = option;
            this.defaultIndex = index;
        }

        public T resolve(String key) {
            T initialParam = fromPrefs(key);
            T resolvedParam;
            // A missing or unsupported stored value falls back to the profile at defaultIndex,
            // just as an explicit auto value does.
            if (! isAuto(initialParam) && isValid(initialParam)) {
                resolvedParam = initialParam;
            } else {
                resolvedParam = byIndex(defaultIndex);
            }
            T adjustedParam = resolveWith(resolvedParam, option);
            // A null adjustment keeps the chosen value rather than returning null.
            if (adjustedParam == null) {
                adjustedParam = resolvedParam;
            }
            return adjustedParam;
        }
    }

    /**
     * The option is the orientation mode, which only fitToScreen uses, to decide which side
     * becomes the width.
     */
    public static class ResolutionSelector extends ParamSelector<Pair<Integer, Integer>, Integer> {
        public ResolutionSelector(Integer o, int index) {
            super(o, index);
        }

        @Override
        public boolean isValid(Pair<Integer, Integer> resolution) {
            return isSupported(resolution);
        }

        @Override
        public Pair<Integer, Integer> byIndex(int index) {
            return resolutionAt(index);
        }

        @Override
        public Pair<Integer, Integer> fromPrefs(String keyIndex) {
            return readPref(keyIndex);
        }

        @Override
        public boolean isAuto(Pair<Integer, Integer> resolution) {
            return isAutoSafe(resolution);
        }

        @Override
        public Pair<Integer, Integer> resolveWith(Pair<Integer, Integer> param, Integer option) {
            return fitToScreen(param, option);
        }

        /**
         * Reads the raw string stored under the given key, or null when it is absent, and parses
         * it.
         */
        public Pair<Integer, Integer> readPref(String prefKeyIndex) {
            return parseResolution(prefs.getString(prefKeyIndex, null));
        }

        /**
         * Parses the width*height form written by setResolution, so 1280*720 gives (1280, 720).
         * Null input, a part count other than two, or a non-integer part yields null.
         */
        public static Pair<Integer, Integer> parseResolution(String encodedResolution) {
            if (encodedResolution != null) {
                // The star is escaped because split takes a regular expression.
                String[] parts = encodedResolution.split("\\*");
                if (parts != null && parts.length == 2) {
                    try {
                        return new Pair<>(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            return null;
        }

        public boolean isSupported(Pair<Integer, Integer> resolution) {
            return getResolutions().contains(resolution);
        }

        /**
         * Always false, so for resolutions only isSupported decides whether the stored value is
         * kept.
         */
        public boolean isAutoSafe(Pair<Integer, Integer> resolution) {
            return false;
        }

        /**
         * Looks the profile up by map key, so index must be a key present in the profile table.
         */
        public Pair<Integer, Integer> resolutionAt(int index) {
            return getProfiles().get(index).resolution;
        }

        /**
         * Clamps the video resolution to the real screen size: the longer video side to the longer
         * screen side, the shorter video side to the shorter screen side.
         * For orientation mode 102, or mode 100 on a screen wider than tall, the longer side goes
         * first; otherwise the shorter side goes first.
         */
        public Pair<Integer, Integer> fitToScreen(Pair<Integer, Integer> videoResolution,
                                                  Integer orientation) {
            int screenHeight = SystemUtils.getRealScreenHeight(DuRecorderApplication.getAppContext());
            int screenWidth = SystemUtils.getRealScreenWidth(DuRecorderApplication.getAppContext());
            int maxScreenSize = Math.max(screenHeight, screenWidth);
            int minScreenSize = Math.min(screenHeight, screenWidth);

            // The first component is taken as the longer side, which is how setResolution stores
            // it. Example: video (1920, 1080) on a 1080x2340 screen in mode 100 gives longer 1920
            // and shorter 1080, not landscape, so (1080, 1920); in mode 102 the result is (1920,
            // 1080).
            int longerVideoSize = Math.min(videoResolution.first, maxScreenSize);
            int shorterVideoSize = Math.min(videoResolution.second, minScreenSize);
            boolean landscapeVideo = orientation == 102 || (orientation == 100 && screenWidth  > screenHeight);
            int realWidth = landscapeVideo ? longerVideoSize : shorterVideoSize;
            int realHeight = landscapeVideo ? shorterVideoSize : longerVideoSize;

            return new Pair<>(realWidth, realHeight);
        }
    }

    /**
     * The option is the already resolved video resolution, consulted only to decide whether to cap
     * the bitrate.
     */
    private static class BitrateSelector extends ParamSelector<Integer, Pair<Integer, Integer>> {

        public BitrateSelector(Pair<Integer, Integer> option, int index) {
            super(option, index);
        }

        @Override
        public boolean isValid(Integer bitrateVal) {
            return isSupported(bitrateVal);
        }

        @Override
        public Integer byIndex(int index) {
            return bitrateAt(index);
        }

        @Override
        public Integer fromPrefs(String keyIndex) {
            return readPref(keyIndex);
        }

        @Override
        public boolean isAuto(Integer bitrateVal) {
            return isAutoValue(bitrateVal);
        }

        @Override
        public Integer resolveWith(Integer bitrateVal, Pair<Integer, Integer> video) {
            return clampBitrate(bitrateVal, video);
        }

        /**
         * The key argument is ignored; the bitrate is always read from v_bit_ll, where 0 means
         * auto.
         */
        public Integer readPref(String prefKeyIndex) {
            return prefs.getInt("v_bit_ll", 0);
        }

        public boolean isAutoValue(Integer bitrateVal) {
            return bitrateVal == 0;
        }

        public boolean isSupported(Integer bitrateVal) {
            return getBitrates().contains(bitrateVal);
        }

        public Integer bitrateAt(int index) {
            return getProfiles().get(index).bitrate;
        }

        public Integer clampBitrate(Integer bitrateVal, Pair<Integer, Integer> video) {
            int minSize = Math.min(video.first, video.second);
            // Only videos whose shorter side is under 720 px are capped at 8,000,000. For 960x540
            // a stored 12,000,000 becomes 8,000,000, while 1280x720 keeps it.
            return minSize >= 720 ? bitrateVal : Math.min(bitrateVal, 8000000);
        }

    }

    /**
     * The option is unused, because getAutoFrameRate passes null and clampFrameRate ignores it.
     */
    private static class FrameRateSelector extends ParamSelector<Integer, Integer> {

        public FrameRateSelector(Integer option, int index) {
            super(option, index);
        }

        @Override
        public boolean isValid(Integer param) {
            return isSupported(param);
        }

        @Override
        public Integer byIndex(int index) {
            return frameRateAt(index);
        }

        @Override
        public Integer fromPrefs(String keyIndex) {
            return readPref(keyIndex);
        }

        @Override
        public boolean isAuto(Integer param) {
            return isAutoValue(param);
        }

        @Override
        public Integer resolveWith(Integer frameRate, Integer option) {
            return clampFrameRate(frameRate, option);
        }

        /**
         * Like the bitrate reader, this ignores its key and always reads v_frame_ll, where 0 means
         * auto.
         */
        public Integer readPref(String prefKeyIndex) {
            return prefs.getInt("v_frame_ll", 0);
        }

        public boolean isAutoValue(Integer frameRate) {
            return frameRate == 0;
        }

        public boolean isSupported(Integer frameRate) {
            return getFrameRates().contains(frameRate);
        }

        public Integer frameRateAt(int index) {
            return getProfiles().get(index).frameRate;
        }

        /**
         * Caps any chosen rate at 60, so a profile value of 90 becomes 60.
         */
        public Integer clampFrameRate(Integer frameRate, Integer option) {
            return Math.min(frameRate, 60);
        }
    }

    /**
     * One row of the profile table, holding the defaults used when a stored setting is auto or
     * unsupported.
     */
    public static class ProfileEntry {
        final Pair<Integer, Integer> resolution;
        final int bitrate;
        final int frameRate;

        public ProfileEntry(Pair<Integer, Integer> resolution, int bitrate, int frameRate) {
            this.resolution = resolution;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
        }
    }

    /**
     * getPreferences opens the private sp_durecorder_mediaprofile file through the application
     * context, so that context must be available before this class loads.
     */
    private static BasePrefs prefs;

    static {
        prefs = new BasePrefs() {
            @Override
            protected SharedPreferences getPreferences() {
                return DuRecorderApplication.getAppContext().getSharedPreferences("sp_durecorder_mediaprofile", Context.MODE_PRIVATE);
            }
        };
        // Runs once at class load, so these three keys are cleared in one batch before any getter
        // or setter runs.
        initPrefKeys();
    }

    public static List<Integer> getBitrates() {
        if (bitrates == null) {
            loadLists();
        }
        return bitrates;
    }

    public static List<Integer> getFrameRates() {
        if (frameRates == null) {
            loadLists();
        }
        return frameRates;
    }

    public static List<Pair<Integer, Integer>> getResolutions() {
        if (resolutions == null) {
            loadLists();
        }
        return resolutions;
    }

    public static Map<Integer, ProfileEntry> getProfiles() {
        if (profiles == null) {
            loadLists();
        }
        return profiles;
    }

    private static void loadLists() {
        List<Pair<Integer, Integer>> l = MediaRecordParamsParser.parseSupportResolutions();
        // If the smaller screen dimension is below 1440 px, the first parsed resolution is dropped
        // from the supported list, so a stored value equal to it no longer counts as valid.
        if (l.size() > 0 &&
                Math.min(SystemUtils.getScreenHeight(DuRecorderApplication.getAppContext()),
                        SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext())) < 1440) {
            l.remove(0);
        }
        resolutions = l;
        bitrates = MediaRecordParamsParser.parseSupportBitrates();
        frameRates = MediaRecordParamsParser.parseSupportFrameRates();
        // The profile table is not filtered by screen size as the resolution list above is.
        profiles = MediaRecordParamsParser.parseAutoParams();
    }

    private static void initPrefKeys() {
        prefs.beginBatchEdit();
        prefs.removeKey("k_e_le");
        prefs.removeKey("k_v_mrl");
        prefs.removeKey("k_v_mrp");
        prefs.commitBatchEdit();
    }

    //┌─────────────────────────
    //│ Video resolution
    //└─────────────────────────

    public static Pair<Integer, Integer> getResolutionSetting() {
        // The orientation mode becomes the selector option, and the quality index picks the
        // fallback profile.
        ResolutionSelector rs = new ResolutionSelector(getOrientationMode(), getQualityIndex());
        return rs.resolve("v_reso_ll");
    }

    /**
     * @return the stored (width, height) in px, or null if none is stored or it can't be parsed
     */
    public static Pair<Integer, Integer> getResolution() {
        return ResolutionSelector.parseResolution(prefs.getString("v_reso_ll", null));
    }

    /**
     * @param resolution the resolution to be set (width, height) in px.
     *                   The order of width / height does NOT matter.
     */
    public static void setResolution(Pair<Integer, Integer> resolution) {
        // Stores the longer side first, so (720, 1280) is saved as 1280*720, which is the order
        // fitToScreen expects.
        int w = Math.max(resolution.first, resolution.second);
        int h = Math.min(resolution.first, resolution.second);
        prefs.putString("v_reso_ll", "" + w + "*" + h);
        Logger.info("MediaRecordParams", "setVideoResolution w:" + w + " h:" + h);
    }

    //┌─────────────────────────
    //│ Video bitrate
    //└─────────────────────────

    public static int getAutoBitrate() {
        // Resolves the resolution first because the bitrate cap depends on its shorter side.
        BitrateSelector bs = new BitrateSelector(getResolutionSetting(), getQualityIndex());
        return bs.resolve("v_bit_ll");
    }

    /**
     * @return bitrate
     * bitrate = 0: user doesn't set a bitrate, and we should find one.
     */
    public static int getBitrate() {
        return prefs.getInt("v_bit_ll", 0);
    }

    public static void setBitrate(int bitrate) {
        // Negative input is stored as 0, which getAutoBitrate treats as auto.
        bitrate = Math.max(0, bitrate);
        prefs.putInt("v_bit_ll", bitrate);
        Logger.info("MediaRecordParams", "setVideoBitrate br:" + bitrate);
    }

    public static int getAutoFrameRate() {
        // No option is needed, since the frame-rate adjustment only caps at 60.
        FrameRateSelector fs = new FrameRateSelector(null, getQualityIndex());
        return fs.resolve("v_frame_ll");
    }

    /**
     * @return the frame rate setting
     * frame rate = 0: user doesn't set the frame rate, and we should find one.
     */
    public static int getFrameRate() {
        return prefs.getInt("v_frame_ll", 0);
    }

    public static void setFrameRate(int frameRate) {
        frameRate = Math.max(0, frameRate);
        prefs.putInt("v_frame_ll", frameRate);
        Logger.info("MediaRecordParams", "setVideoFrameRate fr:" + frameRate);
    }

    /**
     * Stores the key of the first profile whose resolution equals size as the quality index, so
     * later auto lookups use that profile. A null size or no match leaves the index unchanged.
     */
    public static void selectProfileIndex(Pair<Integer, Integer> size) {
        if (size == null) {
            return;
        }
        Map<Integer, MediaRecordParams.ProfileEntry> profiles = MediaRecordParams.getProfiles();
        for (Map.Entry<Integer, MediaRecordParams.ProfileEntry> p : profiles.entrySet()) {
            if (size.equals(p.getValue().resolution)) {
                Logger.info("MediaRecordParams", "update auto values, index is : " + p.getKey());
                prefs.putInt("k_v_iqp", p.getKey());
                break;
            }
        }
    }

    /**
     * Defaults to 100, which fitToScreen treats as landscape only when the screen is wider than
     * tall.
     */
    public static int getOrientationMode() {
        return prefs.getInt("v_ori_mo_ll", 100);
    }

    public static void setOrientationMode(int mode) {
        prefs.putInt("v_ori_mo_ll", mode);
    }

    /**
     * -1 means no index has been stored yet, so a memory-based default is computed and saved. A
     * stored index at or beyond the profile count falls back to 1 without being saved.
     */
    private static int getQualityIndex() {
        int qualityIndex = prefs.getInt("k_v_iqp", -1);
        if (qualityIndex == -1) {
            qualityIndex = computeDefaultQualityIndex();
        } else if (qualityIndex >= getProfiles().size()) {
            qualityIndex = 1;
        }
        return qualityIndex;
    }

    private static int computeDefaultQualityIndex(){
        long totalMem = SystemUtils.getTotalMemory();
        Logger.info("MediaRecordParams", "Memory of the phone is (Bytes) " + totalMem);
        // Converts bytes to GiB, so 1,073,741,824 bytes gives 1.0 and therefore index 2, while 3
        // GiB gives index 1.
        float totalMemGB = totalMem / 1024f / 1024 / 1024;
        Logger.info("MediaRecordParams", "Memory of the phone is (GB) " + totalMemGB);
        int qi;
        if (totalMemGB < 1.5) {
            qi = 2;
        } else {
            qi = 1;
        }
        // Always set the value to the pref after compute the value
        prefs.putInt("k_v_iqp", qi);
        return qi;
    }

    //┌─────────────────────────
    //│ Audio
    //└─────────────────────────

    public static boolean isAudioRecordEnabled() {
        // Audio recording defaults to on when nothing has been stored.
        return prefs.getBoolean("au_rec_sw", true);
    }

    public static void setAudioRecordEnabled(boolean enabled) {
        prefs.putBoolean("au_rec_sw", enabled);
    }

    /**
     * @return the sample rate of audio input
     * Defaults to 44.1kHz
     */
    public static int getAudioSampleRate() {
        return prefs.getInt("au_sam_ll", 44100);
    }

    //┌─────────────────────────
    //│ Touches
    //└─────────────────────────

    public static boolean isShowTouches() {
        return prefs.getBoolean("show_touches_switch", false);
    }

    public static void setShowTouches(boolean enable) {
        prefs.putBoolean("show_touches_switch", enable);
    }

    //┌─────────────────────────
    //│ Background Recording
    //└─────────────────────────

    public static boolean isRecordBackgroundEnabled() {
        return prefs.getBoolean("k_v_srb", false);
    }

    public static void setRecordBackgroundEnabled(boolean v) {
        prefs.putBoolean("k_v_srb", v);
    }

    /**
     * Defaults to 3 when no countdown has been stored.
     */
    public static int getCountdownSeconds() {
        return prefs.getInt("k_r_cd", 3);
    }

    public static void setCountdownSeconds(int seconds) {
        prefs.putInt("k_r_cd", seconds);
    }

    //┌─────────────────────────
    //│ Encoder
    //└─────────────────────────

    public static int getEncoderLevel() {
        // Stored under k_e_le_1024, a different key from k_e_le, which initPrefKeys removes at
        // class load.
        return prefs.getInt("k_e_le_1024", 0);
    }

    public static void setEncoderLevel(int level) {
        prefs.putInt("k_e_le_1024", level);
    }

    public static void setPauseOnScreenOff(boolean v) {
        prefs.putBoolean("k_prwso", v);
    }

    /**
     * Both pause-on-screen-off and the countdown switch default to false until set.
     */
    public static boolean isPauseOnScreenOff() {
        return prefs.getBoolean("k_prwso", false);
    }

    public static boolean isCountdownEnabled() {
        return prefs.getBoolean("k_cprg", false);
    }

    public static void setCountdownEnabled(boolean v) {
        prefs.putBoolean("k_cprg", v);
    }

}
