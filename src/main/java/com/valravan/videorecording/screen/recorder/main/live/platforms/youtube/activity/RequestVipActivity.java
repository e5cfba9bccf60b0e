/*
 * Collects the VIP application form, keeps its fields in LiveToolsPrefs and sends them with
 * ShareDetailsRequest. onCreate fills the three inputs with the last saved values. submit requires
 * a non-empty trimmed email, then saves every field and the current live category before sending.
 * Only a successful answer sets status 2 and closes the screen; a failed request leaves the screen
 * open with the typed values kept.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.request.vportal.ShareDetailsRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * The VIP application: the channel applies with a contact email, a Facebook account and a note,
 * for the game it plays most (the chosen live category). A sent application is in review
 * (status 2) until the VIP status check says otherwise; the typed values are kept for the next
 * time.
 */
public class RequestVipActivity extends QuitBroadcastActivity {
    private EditText emailInput;
    private EditText fbInput;
    private EditText notesInput;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RequestVipActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_request_vip_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_request_vip_title);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        emailInput = (EditText) findViewById(R.id.vip_email);
        fbInput = (EditText) findViewById(R.id.vip_fb_account);
        notesInput = (EditText) findViewById(R.id.vip_notes);
        // Prefilled from prefs, so what was typed in a failed attempt is still there.
        emailInput.setText(LiveToolsPrefs.getVipEmail());
        fbInput.setText(LiveToolsPrefs.getVipFbAccount());
        notesInput.setText(LiveToolsPrefs.getVipNotes());
        findViewById(R.id.vip_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        String email = emailInput.getText().toString().trim();
        // Checked after trim, so an email of only spaces is refused; the Facebook account and
        // notes may stay empty.
        if (TextUtils.isEmpty(email)) {
            ToastUtil.showToastRes(R.string.durec_request_vip_email_empty);
            return;
        }
        String fbAccount = fbInput.getText().toString().trim();
        String notes = notesInput.getText().toString().trim();
        // Saved before sending, so the values survive even when the request fails.
        LiveToolsPrefs.setVipEmail(email);
        LiveToolsPrefs.setVipFbAccount(fbAccount);
        LiveToolsPrefs.setVipNotes(notes);
        // May be null; setVipOftenPlay then gets null and the request carries a null category id.
        MemberResponse.MemberInfo game = LiveSettings.getInstance().getLanguageChannel();
        LiveToolsPrefs.setVipOftenPlay(game);
        // The channel id comes from LiveToolsPrefs rather than from the form.
        new ShareDetailsRequest(new ShareDetailsRequest.Listener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Set only on success; onFailure leaves the earlier status unchanged.
                LiveToolsPrefs.setVipStatus(2);
                ToastUtil.showToastRes(R.string.durec_request_vip_sent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                ToastUtil.showToastRes(R.string.durec_network_error);
            }
        }, LiveToolsPrefs.getChannelId(), game == null ? null : game.id, email, fbAccount, notes).start();
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "RequestVipActivity";
    }
}
