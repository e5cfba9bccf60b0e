package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screenrecorder.base.gson.GsonProvider;

/**
 * Process-wide singleton over the "sp_rtmp_live" preferences file: the RTMP live's settings, with
 * the server chosen to stream to.
 */
public class RtmpConfigStore extends LiveSettings {
    /**
     * Volatile so the double-checked lock below never hands out a partly built instance.
     */
    private static volatile RtmpConfigStore instance = null;
    private static BasePrefs prefsHolder = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            // Preferences are looked up on each access through the application context, so no
            // Activity context is held.
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_rtmp_live", Context.MODE_PRIVATE);
        }
    };

    private RtmpConfigStore() {
    }

    public static RtmpConfigStore getInstance() {
        if (instance == null) {
            synchronized (RtmpConfigStore.class) {
                if (instance == null) {
                    instance = new RtmpConfigStore();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the server info as JSON under one key, so each save replaces the previous one.
     */
    public void saveStreamConfig(RtmpServerInfo streamInfo){
        String str = GsonProvider.getGson().toJson(streamInfo);
        prefsHolder.putString("k_rcsu", str);
    }

    /**
     * The server chosen last, or null before one is chosen.
     */
    public RtmpServerInfo getStreamConfig() {
        return GsonProvider.getGson().fromJson(prefsHolder.getString("k_rcsu", null), RtmpServerInfo.class);
    }

    /**
     * A custom server has no chat to read.
     */
    @Override
    public boolean isLiveActive() {
        return false;
    }

    /**
     * A custom server has no live info to show.
     */
    @Override
    public boolean isPauseAllowed() {
        return false;
    }
}
