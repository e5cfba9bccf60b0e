/*
 * Backs the YouTube live settings screens. Each getter reads LiveSettings or YoutubeLiveHelper,
 * and each setter writes LiveSettings. Picker positions index either the cached resolution list or
 * LatencyType.values(), so callers must pass positions in the order getResolutionOptions and
 * getLatencyLabels return. isResolutionEnabled and isLatencyOptionEnabled each read the other
 * setting's stored value, so saving one changes which options of the other are enabled.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeLiveHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The YouTube live settings as the create and settings screens show them: resolution, latency,
 * privacy, account and gift values, read from and written to LiveSettings. Ultra-low latency
 * does not go with 1440p or 2160p, so each refuses the other.
 */
public class LatencyPresenter {

    /**
     * The latency modes in the order the picker lists them; the value is what YouTube takes as
     * latencyPreference.
     */
    public enum LatencyType {
        NORMAL("normal", R.string.durec_live_latency_normal, R.string.durec_live_latency_normal_hint),
        LOW("low", R.string.durec_live_latency_low, R.string.durec_live_latency_low_hint),
        ULTRA_LOW("ultraLow", R.string.durec_live_latency_ultra_low, R.string.durec_live_latency_ultra_low_hint);

        /**
         * The string compared against LiveSettings.getLiveQuality and stored by saveLatencyAt;
         * labelRes and hintRes are the string resources the picker shows.
         */
        final String mode;
        final int labelRes;
        final int hintRes;

        LatencyType(String mode, int labelRes, int hintRes) {
            this.mode = mode;
            this.labelRes = labelRes;
            this.hintRes = hintRes;
        }
    }

    private final Context context;
    private List<String> resolutions;

    public LatencyPresenter(Context context) {
        this.context = context;
    }

    /**
     * Exact string match, so only "1440p" and "2160p" count as high; any other value, including
     * null, is allowed with ultra-low.
     */
    private static boolean isHighResolution(String resolution) {
        return "1440p".equals(resolution) || "2160p".equals(resolution);
    }

    public List<String> getResolutionOptions() {
        // Built once per presenter and then reused, so positions stay the same between
        // isResolutionEnabled and selectResolution.
        if (resolutions == null) {
            resolutions = ResolutionHelper.getResolutionOptions(true);
        }
        return resolutions;
    }

    public String getCurrentResolution() {
        return LiveSettings.getInstance().getResolution();
    }

    /**
     * The summary of the resolution row.
     */
    public String getCurrentLatency() {
        return getCurrentResolution();
    }

    public boolean isResolutionEnabled(int position) {
        // Disabled only when the option is 1440p or 2160p and the stored latency is "ultraLow";
        // 2160p with "low" stays enabled.
        return !(isHighResolution(getResolutionOptions().get(position))
                && LatencyType.ULTRA_LOW.mode.equals(LiveSettings.getInstance().getLiveQuality()));
    }

    public void selectResolution(int position) {
        // position must lie within getResolutionOptions(), or get throws
        // IndexOutOfBoundsException; no latency check happens here, only in isResolutionEnabled.
        LiveSettings.getInstance().setResolution(getResolutionOptions().get(position));
    }

    public List<String> getLatencyLabels() {
        List<String> labels = new ArrayList<>();
        for (LatencyType type : LatencyType.values()) {
            labels.add(context.getString(type.labelRes));
        }
        return labels;
    }

    public List<String[]> getLatencyHints() {
        List<String[]> hints = new ArrayList<>();
        for (LatencyType type : LatencyType.values()) {
            // Each hint is wrapped in a one-element array, one per LatencyType in picker order.
            hints.add(new String[]{context.getString(type.hintRes)});
        }
        return hints;
    }

    /**
     * The label of the stored latency, which the picker marks as selected; null when the stored
     * mode is none of the known ones.
     */
    public String getLatencyValues() {
        // equals is called on type.mode, so a null stored mode matches nothing and the method
        // returns null.
        String mode = LiveSettings.getInstance().getLiveQuality();
        for (LatencyType type : LatencyType.values()) {
            if (type.mode.equals(mode)) {
                return context.getString(type.labelRes);
            }
        }
        return null;
    }

    /**
     * The summary of the latency row.
     */
    public String getDelayTimeText() {
        return getLatencyValues();
    }

    public String getLatencyModeAt(int position) {
        // position indexes values(), so 0 is NORMAL, 1 LOW and 2 ULTRA_LOW; any other value throws
        // ArrayIndexOutOfBoundsException.
        return LatencyType.values()[position].mode;
    }

    public boolean isLatencyOptionEnabled(int position) {
        // Only ULTRA_LOW can be disabled, and only while the stored resolution is 1440p or 2160p.
        return !(LatencyType.values()[position] == LatencyType.ULTRA_LOW
                && isHighResolution(getCurrentResolution()));
    }

    public void saveLatencyAt(int position) {
        // Stores the mode string; position 2 stores "ultraLow".
        LiveSettings.getInstance().setLiveQuality(getLatencyModeAt(position));
    }

    /**
     * The privacy status the live is created with.
     */
    public String getStreamKey() {
        return LiveSettings.getInstance().getPrivacyStatus();
    }

    public void setLatencyMode(String privacy) {
        // The argument is stored as the privacy status.
        LiveSettings.getInstance().setPrivacyStatus(privacy);
    }

    /**
     * The signed-in account's name, shown on the account rows.
     */
    public String getServerUrl() {
        return LiveSettings.getInstance().getDefaultRecordValue();
    }

    /**
     * The channel's live link that the share row sends.
     */
    public String getBackupKey() {
        return LiveSettings.getInstance().getLiveChannelUrl();
    }

    /**
     * The gift total, or null while the channel has received none; the gift row is shown only with
     * a total.
     */
    public String getBitrateLabel() {
        float total = YoutubeLiveHelper.getLiveLevel();
        // Float.toString turns 12.5 into "$12.5" and 3 into "$3.0"; a total of zero or below gives
        // null.
        return total > 0 ? "$" + Float.toString(total) : null;
    }

    /**
     * Marks the gift row with a dot while the last live's gift total is still unseen.
     */
    public boolean isEncoderSupported() {
        return YoutubeLiveHelper.isLiveEnabled();
    }
}
