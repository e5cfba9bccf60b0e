/*
 * Runs the same guide flow as FloatWindowGuideActivity, but with its own animated GIF, its own
 * AppPrefs flag and its own report values. It shows a prompt naming the app. The OK button passes
 * the source "guide" to the channel handler's overlay request. The cancel button opens
 * AppMixActivity on local videos. Both buttons close the screen, and each close through finish()
 * sets the guide flag to false.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarix.AppMixActivity;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class MiuiFloatWindowGuideActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view comes first, because initViews looks up every control in it.
        setContentView(R.layout.durec_miui_float_window_guide_layout);
        initViews();
        reportGuideShow();
    }

    private void initViews() {
        TextView promptView = (TextView) findViewById(R.id.durec_miui_prompt);
        promptView.setText(getString(R.string.durec_turn_on_pop_window_prompt, getString(R.string.app_name)));

        ImageView imageView = (ImageView) findViewById(R.id.durec_miui_guide_gif);
        // The guide is an animated GIF, cached as its source data.
        RecorderGlide
                .with(this)
                .asGif()
                .load(R.drawable.durec_miui_guide)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(imageView);

        TextView okButton = (TextView) findViewById(R.id.durec_miui_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay request is issued before finish(), with the literal source "guide",
                // so it starts from a live activity.
                ChannelManager.getHandler().openOverlayRequest(MiuiFloatWindowGuideActivity.this, "guide");

                MiuiFloatWindowGuideActivity.this.finish();
                reportGuideOn();
            }
        });

        TextView cancelButton = (TextView) findViewById(R.id.durec_miui_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home guide notice is flagged only when the floating window setting is on.
                // AppMixActivity opens either way, using the application context because this
                // activity is finishing.
                if(AppPrefs.isShowWindow()){
                    AppPrefs.setNotifyShowHomeGuide(true);
                }
                AppMixActivity.start(getApplicationContext(), "localVideos");
                MiuiFloatWindowGuideActivity.this.finish();
                reportGuideNotification();
            }
        });
    }

    @Override
    public void finish() {
        // Runs after the base finish on every close through finish(), including both buttons, and
        // sets the guide flag to false.
        super.finish();
        AppPrefs.setMiuiFloatWindowGuide(false);
    }

    @Override
    public String getActivityAlias() {
        return "小米悬浮窗权限引导";
    }

    private void reportGuideShow() {
        // These reports use the same "record_details" key as the other guide but with distinct
        // values, so shows, accepts and declines from each guide are counted apart.
        ReportUtils.reportKeyValue("record_details", "xiaomi_guide_show",null);
    }

    private void reportGuideOn() {
        ReportUtils.reportKeyValue("record_details", "xiaomi_guide_on",null);
    }

    private void reportGuideNotification() {
        ReportUtils.reportKeyValue("record_details", "xiaomi_guide_noti",null);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MiuiFloatWindowGuideActivity.class);
        // setFlags leaves NEW_TASK as the only flag, so callers may pass any Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
