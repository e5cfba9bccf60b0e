/*
 * Shows an introductory screen for live-stream rewards. Its main action opens the account edit
 * screen with source "from_guide" and payPalAvailable true, then closes this screen; the title-bar
 * back button simply finishes it.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class YoutubeLiveRewardGuideActivity extends QuitBroadcastActivity {
    private FontTextView rewardDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_live_reward_guide_activity_layout);
        initTitleBar();
        initContent();
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(getResources().getString(R.string.dination_title));

        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initContent() {
        // Finishing right after the launch keeps the guide off the back stack. Passing
        // "from_guide" makes a successful submit on the edit screen go on to donation settings.
        findViewById(R.id.live_start_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaypalAccountEditActivity.launch(YoutubeLiveRewardGuideActivity.this, "from_guide", true);
                LiveToolsEvents.reportDonationEnableClick();
                finish();
            }
        });

        rewardDesc = (FontTextView) findViewById(R.id.live_reward_des);
        rewardDesc.setText(R.string.paypal_account_fillin_guide);
    }

    /**
     * Starts the guide from any Context with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, YoutubeLiveRewardGuideActivity.class);
        context.startActivity(i);
    }

    @Override
    public String getActivityAlias() {
        return "reward guide";
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }
}
