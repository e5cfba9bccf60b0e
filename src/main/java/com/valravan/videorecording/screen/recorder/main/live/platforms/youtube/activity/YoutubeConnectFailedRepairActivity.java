/*
 * Shows the repair steps for a failed YouTube connection, with the live dashboard link and the app
 * name filled into the message string. The confirm button turns on the repair flag through
 * LiveToolsPrefs.setRcyffEnabled, tries to open the dashboard in a browser and closes the screen
 * either way.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * The repair for a YouTube live that could not connect: the live has to be turned on once in
 * YouTube's live dashboard. Repairing opens the dashboard and turns the repair switch on, which
 * the next failed start turns off again.
 */
public class YoutubeConnectFailedRepairActivity extends QuitBroadcastActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, YoutubeConnectFailedRepairActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_connect_failed_repair_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_youtube_repair_title);
        ((TextView) findViewById(R.id.message)).setText(getString(
                R.string.durec_failed_to_connect_youtube_prompt_sub_message,
                "https://www.youtube.com/live_dashboard", getString(R.string.app_name)));
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        findViewById(R.id.confirm_btn).setOnClickListener(v -> {
            // Set before the browser opens, so the flag is on even when no browser can handle the
            // link.
            LiveToolsPrefs.setRcyffEnabled(true);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/live_dashboard")));
            } catch (ActivityNotFoundException e) {
                // Without a browser only a toast is shown; the screen still finishes below.
                ToastUtil.showToastRes(R.string.durec_youtube_live_no_browser);
            }
            finish();
        });
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeConnectFailedRepairActivity";
    }
}
