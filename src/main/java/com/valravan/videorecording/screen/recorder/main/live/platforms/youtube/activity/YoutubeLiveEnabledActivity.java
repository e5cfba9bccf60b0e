/*
 * Explains how to enable live streaming and opens YouTube's verification page from the confirm
 * button. Only a successful launch sets RESULT_OK and finishes. Without a browser a toast appears,
 * the screen stays open and the caller gets no OK result.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Tells how to turn on live streaming for the YouTube channel, which YouTube asks to verify
 * first, and opens YouTube's verification page. Going there counts as done (RESULT_OK), so the
 * create screen may start the live again.
 */
public class YoutubeLiveEnabledActivity extends QuitBroadcastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_live_enabled_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_youtube_live_enable_title);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        findViewById(R.id.confirm_btn).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/verify")));
                // Reached only after startActivity returns, so a failed launch never reports OK.
                setResult(RESULT_OK);
                finish();
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToastRes(R.string.durec_youtube_live_no_browser);
            }
        });
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveEnabledActivity";
    }
}
