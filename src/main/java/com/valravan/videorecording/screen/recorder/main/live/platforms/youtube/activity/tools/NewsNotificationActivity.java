/*
 * Edits two settings of the new-message notice: the main on/off, held by LiveSettingCombined's
 * singleton, and the sound, held in LiveToolsPrefs. Both switches are loaded before their
 * listeners are attached, so opening the screen changes and reports nothing. After that, every
 * flip is saved at once and reported under the PAGE name.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * The new-message notice of a YouTube live: whether new subscribers and donations are shown on
 * the live (the tools list marks the row off without it), and whether a sound plays with them.
 */
public class NewsNotificationActivity extends QuitBroadcastActivity {
    /**
     * Page name sent with both analytics events of this screen.
     */
    private static final String PAGE = "youtube_live_new_msg";

    public static void start(Context context) {
        context.startActivity(new Intent(context, NewsNotificationActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_news_notification_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.new_info_notification);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());

        DuSwitchButton newsSwitch = (DuSwitchButton) findViewById(R.id.news_notification_switch);
        DuSwitchButton soundSwitch = (DuSwitchButton) findViewById(R.id.news_sound_switch);
        // The two settings are stored in different places and neither listener touches the other,
        // so sound can stay on while notices are off.
        newsSwitch.setChecked(LiveSettingCombined.getInstance().isPrimaryEnabled());
        soundSwitch.setChecked(LiveToolsPrefs.isNewMsgAudioEnabled());
        newsSwitch.setOnCheckedChangeListener((button, checked) -> {
            LiveSettingCombined.getInstance().setPrimaryEnabled(checked);
            // Reported after saving, with the new state.
            LiveToolsEvents.reportNewMessageSettingClick(PAGE, checked, false);
        });
        soundSwitch.setOnCheckedChangeListener((button, checked) -> {
            LiveToolsPrefs.setNewMsgAudioEnabled(checked);
            // The sound event also carries the main switch's current state, read back from
            // LiveSettingCombined, so each sound change records whether notices were on at that
            // moment.
            LiveToolsEvents.reportSoundNotificationClick(PAGE, checked, false,
                    LiveSettingCombined.getInstance().isPrimaryEnabled());
        });
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "NewsNotificationActivity";
    }
}
