/*
 * Shows a guide screen that asks the user to turn on the draw-over-apps permission, with an image,
 * a prompt naming the app, and two buttons. The OK button passes control to the channel handler's
 * overlay request with the source "guide". The cancel button opens AppMixActivity on its local
 * videos section. Both buttons close the screen, and every close through finish() clears a stored
 * AppPrefs flag. Showing, accepting and declining each send their own report value.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class FloatWindowGuideActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because every lookup there goes through
        // findViewById on this content.
        setContentView(R.layout.durec_miui_float_window_guide_layout);
        initViews();
        reportGuideShow();
    }

    private void initViews() {
        TextView promptView = (TextView) findViewById(R.id.durec_miui_prompt);
        // The prompt string takes the app name as its format argument.
        promptView.setText(getString(R.string.durec_turn_on_pop_window_prompt, getString(R.string.app_name)));

        ImageView imageView = (ImageView) findViewById(R.id.durec_miui_guide_gif);
        RecorderGlide
                .with(this)
                .load(R.drawable.durec_permission_guide)
                .into(imageView);

        TextView okButton = (TextView) findViewById(R.id.durec_miui_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is issued before finish(), so it still starts from a live activity
                // context.
                ChannelManager.getHandler().openOverlayRequest(FloatWindowGuideActivity.this, "guide");

                FloatWindowGuideActivity.this.finish();
                reportGuideOn();
            }
        });

        TextView cancelButton = (TextView) findViewById(R.id.durec_miui_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home guide notice is flagged only when the floating window setting is
                // already on; the local videos screen opens in either case.
                if(AppPrefs.isShowWindow()){
                    AppPrefs.setNotifyShowHomeGuide(true);
                }
                AppMixActivity.start(getApplicationContext(), "localVideos");
                FloatWindowGuideActivity.this.finish();
                reportGuideNotification();
            }
        });
    }

    @Override
    public void finish() {
        // The flag is cleared after the base finish, so it is reset by both buttons and by any
        // other close that goes through finish().
        super.finish();
        AppPrefs.setUnmFloatWindowGuide(false);
    }

    @Override
    public String getActivityAlias() {
        return "悬浮窗权限引导";
    }

    private void reportGuideShow() {
        ReportUtils.reportKeyValue("record_details", "drawoverlay_guide_show", null);
    }

    private void reportGuideOn() {
        ReportUtils.reportKeyValue("record_details", "drawoverlay_guide_on", null);
    }

    private void reportGuideNotification() {
        ReportUtils.reportKeyValue("record_details", "drawoverlay_guide_noti", null);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FloatWindowGuideActivity.class);
        // setFlags replaces all flags with NEW_TASK, which lets callers start this from a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
