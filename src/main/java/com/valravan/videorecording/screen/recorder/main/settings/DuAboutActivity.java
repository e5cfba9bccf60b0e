package com.valravan.videorecording.screen.recorder.main.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class DuAboutActivity extends BaseActivity {
    private TextView appNameView;
    private TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_about_activity);
        initTitleBar();
        initViews();
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_menu_about);

        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        appNameView = (TextView) findViewById(R.id.durecord_about_app_name);
        versionView = (TextView) findViewById(R.id.durecord_about_version);
        versionView.setText(getVersionName(this));
        TextView copyRight = (TextView) findViewById(R.id.durecord_about_copy_right);
        String protocol = getString(R.string.durec_about_protocol);
        String privacy = getString(R.string.durec_privacy_policy);
        String text = getString(R.string.durec_about_copy_right, protocol, privacy);
        int protocolIndex = text.indexOf(protocol);
        int privacyIndex = text.indexOf(privacy);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DuWebViewActivity.openUserAgreement(DuAboutActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in a fixed grey with an underline and no shadow, instead of the
                // theme's default link style.
                ds.setColor(Color.parseColor("#b5b5b5"));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, protocolIndex, protocolIndex + protocol.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy phrase gets an explicit UnderlineSpan as well as the ClickableSpan below,
        // which also underlines it.
        spannableString.setSpan(new UnderlineSpan(), privacyIndex, privacyIndex + privacy.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DuWebViewActivity.openPrivacyPolicy(DuAboutActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#b5b5b5"));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, privacyIndex, privacyIndex + privacy.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyRight.setText(spannableString);
        // Without this movement method, ClickableSpan taps would not reach the spans' onClick.
        copyRight.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * The context is unused; the label is constant and carries an extra suffix only when
     * FeatureFlags.recorderFlagA is set.
     */
    private static String getVersionName(Context context) {
        return FeatureFlags.recorderFlagA ? "1.7.2.3(96)" : "1.7.2.3";
    }

    @Override
    public String getActivityAlias() {
        return "关于我们页";
    }
}
