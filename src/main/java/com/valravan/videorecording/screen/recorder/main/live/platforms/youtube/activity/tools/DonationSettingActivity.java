/*
 * Shows and edits the YouTube donation settings held in LiveToolsPrefs. onCreate wires the rows
 * once: the PayPal row opens PaypalAccountEditActivity, the link row copies
 * LiveToolsPrefs.getRdlu() to the clipboard, and the switch reads and writes isAdUntilDone. Each
 * action also reports an event through LiveToolsEvents. onResume refills both text rows every time
 * the screen comes back, so an account changed in the edit screen shows on return.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * The donation settings once a PayPal account is saved: the account (tap to change it), the
 * donation link viewers pay through (tap to copy it), and whether that link goes into the live's
 * description.
 */
public class DonationSettingActivity extends QuitBroadcastActivity {

    /**
     * Needs no extras; the screen reads everything it shows from LiveToolsPrefs.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, DonationSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_donation_setting_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.donation_info_setting);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());

        findViewById(R.id.donation_paypal_item).setOnClickListener(v -> {
            LiveToolsEvents.reportPaypalAccountToggle(true);
            // The edit screen saves the account itself; this screen asks for no result and picks
            // the new value up again in onResume.
            PaypalAccountEditActivity.launch(this, "from_setting", true);
        });
        findViewById(R.id.donation_link_item).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the same value that onResume shows in the link row, read afresh at tap time;
            // "donation" is only the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText("donation", LiveToolsPrefs.getRdlu()));
            ToastUtil.showToastRes(R.string.durec_donation_link_copied);
            LiveToolsEvents.reportCopyDonationUrlClick();
        });
        DuSwitchButton descSwitch = (DuSwitchButton) findViewById(R.id.donation_desc_switch);
        // Set before the listener is attached, so loading the saved state neither writes it back
        // nor reports a toggle.
        descSwitch.setChecked(LiveToolsPrefs.isAdUntilDone());
        descSwitch.setOnCheckedChangeListener((button, checked) -> {
            LiveToolsPrefs.setAdUntilDone(checked);
            LiveToolsEvents.reportDonationUrlToggle(checked);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.donation_paypal_account)).setText(LiveToolsPrefs.getPea());
        ((TextView) findViewById(R.id.donation_link)).setText(LiveToolsPrefs.getRdlu());
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "DonationSettingActivity";
    }
}
