/*
 * Shows the VIP guide page with back and apply buttons. Apply records the guide as applied in
 * LiveToolsPrefs, opens RequestVipActivity and closes this screen, so going back from the form
 * does not return to the guide. Back only closes the screen and records nothing.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * What a VIP streamer gets, shown once before the first application; applying marks the guide
 * as read, so later requests go straight to the application.
 */
public class RequestVipGuideActivity extends QuitBroadcastActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, RequestVipGuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_request_vip_guide_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_request_vip_title);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        findViewById(R.id.vip_apply).setOnClickListener(v -> {
            // Marked before the form opens, so the flag holds even if the form is left without
            // submitting.
            LiveToolsPrefs.markVipGuideApplied();
            RequestVipActivity.start(this);
            finish();
        });
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "RequestVipGuideActivity";
    }
}
