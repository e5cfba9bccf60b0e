/*
 * Runs a settings screen for a live-stream donation leaderboard: a sample ranking preview, a
 * switch that enables the list, a switch for the top-donation area and a picker for the ranking
 * time range. Clicks on the rows reach onClick, which either flips a switch and saves it through
 * LiveSettingCombined or LiveToolsPrefs, or opens a dialog. The list can be switched directly only
 * when LiveToolsPrefs.getPea() is non-empty. Otherwise a guide dialog opens
 * YoutubeLiveRewardGuideActivity and sets awaitingPaypalUpdate, and a local receiver, registered
 * in onCreate and unregistered in onDestroy, finishes the toggle when the update action arrives
 * and the check passes.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.DonationRankView;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class DonationListActivity extends QuitBroadcastActivity implements View.OnClickListener {

    /**
     * Row whose clicks toggle the top-max option; it is shown or hidden together with the rest of
     * the top-max group.
     */
    private View topMaxItem;
    private DuSwitchButton donationSwitch;
    private DuSwitchButton topMaxSwitch;

    private DonationRankView rankView;
    /**
     * Holds the stored rank range so the picker can tell whether a choice changed; it is loaded in
     * initViews and updated only by showRankRangeDialog.
     */
    private int rankRangeDays;
    private CustomDialog rewardGuideDialog;
    /**
     * Set only by the guide dialog's positive button, so a broadcast that arrives without that
     * trip does nothing; the first matching broadcast clears it even if the check then fails.
     */
    private boolean awaitingPaypalUpdate;
    // Once PayPal was set up from the guide, finish enabling the donation list.
    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.screenshot.REC.screen.recorder.free.durecorder.action.PAYPAL_UPDATED")) {
                if (awaitingPaypalUpdate) {
                    awaitingPaypalUpdate = false;
                    // Re-checks the stored value because the broadcast alone does not show that
                    // one was saved; if it is still empty the flag is already cleared and the
                    // switch stays as it was.
                    if (isPaypalBound()) {
                        // Flips the switch from its current state rather than forcing it on.
                        toggleDonationList();
                    }
                }
            }
        }
    };

    /**
     * No extras are passed; all the screen's state comes from stored settings.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, DonationListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_donation_list_activity);

        initTitleBar();

        initViews();
        // Registered after initViews because the receiver's toggle path uses donationSwitch and
        // the row views, which are null before initViews runs.
        registerPaypalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so LocalBroadcastManager stops holding this
        // receiver once the activity is destroyed.
        this.unregisterPaypalReceiver();
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_donation_leader_board);
        View backView = this.findViewById(R.id.durec_back);
        backView.setOnClickListener(v -> finish());
    }

    private void initViews() {
        initRankView();

        findViewById(R.id.donation_list_item).setOnClickListener(this);
        // The switch state comes from LiveSettingCombined's secondary flag. The switch is made
        // unclickable so taps land on the row and go through the stored-value check in onClick.
        boolean isDonationListSwitchChecked = LiveSettingCombined.getInstance().isSecondaryEnabled();
        donationSwitch = (DuSwitchButton) findViewById(R.id.donation_list_switch);
        donationSwitch.setClickable(false);
        donationSwitch.setChecked(isDonationListSwitchChecked);

        topMaxItem = findViewById(R.id.top_max_item);
        topMaxItem.setOnClickListener(this);
        topMaxSwitch = (DuSwitchButton) findViewById(R.id.top_max_switch);
        // Same pattern as the donation switch: the state comes from prefs, and clicks are handled
        // by the row, not the switch.
        topMaxSwitch.setChecked(LiveToolsPrefs.isTopMaxDonation());
        topMaxSwitch.setClickable(false);

        // The top-max and rank-range rows show only while the list is enabled; toggleDonationList
        // keeps them in step afterward.
        setTopMaxVisible(isDonationListSwitchChecked);
        setRankByVisible(isDonationListSwitchChecked);

        // The range is read through this LiveSettings getter, and showRankRangeDialog writes it
        // back through the matching setter; RankLabels turns the number into the shown label.
        rankRangeDays = LiveSettings.getInstance().getDefaultRecordBitrate();
        TextView rankTimeText = (TextView) findViewById(R.id.rank_by_time);
        rankTimeText.setText(RankLabels.getRankRangeLabel(this, rankRangeDays));
        // The guide dialog is built once here so onClick only has to show it.
        View rewardTipView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) rewardTipView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        rewardTipView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) rewardTipView.findViewById(R.id.emoji_message)).setText(R.string.durec_enable_donation_list_tip);
        rewardGuideDialog = new CustomDialog.CustomDialogBuilder(this)
                                .setTitle((String) null)
                                .setCustomView(rewardTipView)
                                .setCancelable(true)
                                .setPositiveButton(R.string.durec_go_set, (dialog, which) -> {
                                    // Set before the guide screen starts so the receiver, which
                                    // stays registered while that screen is open, knows to finish
                                    // the toggle when the update broadcast comes.
                                    awaitingPaypalUpdate = true;
                                    YoutubeLiveRewardGuideActivity.start(DonationListActivity.this);
                                    dialog.dismiss();
                                    LiveToolsEvents.reportOpenDonationSettingClick("youtube_live_reward_list");
                                })
                                .create();
        findViewById(R.id.rank_by_item).setOnClickListener(this);
    }

    /**
     * Wraps one preview entry; the sample rows always use type 0.
     */
    private LiveGoalInfo createRankItem(String name, Float amount) {
        LiveGoalInfo item = new LiveGoalInfo();
        item.setName(name);
        item.setAmount(amount);
        item.setType(0);
        return item;
    }

    private void initRankView() {
        RankLabels.getRankListTitle(this, LiveSettings.getInstance().getDefaultRecordBitrate());
        this.rankView = (DonationRankView) this.findViewById(R.id.rank_view);
        // The top area follows the stored top-max flag at start; toggleTopMax updates it live
        // afterward.
        this.rankView.setTopDonationAreaVisible(LiveToolsPrefs.isTopMaxDonation());
        this.rankView.setVisibility(View.VISIBLE);
        // Preview of the ranking filled with sample donors
        List<LiveGoalInfo> rankList = new ArrayList<>();
        rankList.add(createRankItem("Lomoya Lee", 3925F));
        rankList.add(createRankItem("Nina", 977.8F));
        rankList.add(createRankItem("Sophia", 46.3F));
        this.rankView.setDonations(rankList);
    }

    private void setTopMaxVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hidden rows also give up their layout space.
        topMaxItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        topMaxSwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_line).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_title).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_subtitle).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setRankByVisible(boolean visible) {
        findViewById(R.id.rank_by_item).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_time).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_title).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_line).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_right_arrow).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Inverts the switch, then writes the new state to the switch, the stored setting and the
     * dependent rows in one pass so none of them can disagree; calling it twice returns to the
     * starting state.
     */
    private void toggleDonationList() {
        boolean donationListEnabled = !donationSwitch.getCheckStatus();
        donationSwitch.setChecked(donationListEnabled);
        LiveSettingCombined.getInstance().setSecondaryEnabled(donationListEnabled);
        setTopMaxVisible(donationListEnabled);
        setRankByVisible(donationListEnabled);
        LiveToolsEvents.reportRewardListSettingClick("youtube_live_reward_list", donationListEnabled, false);
    }

    private void toggleTopMax() {
        // Same inversion pattern: the new value goes to the switch, the prefs and the rank view's
        // top area together.
        boolean topMaxEnabled = !topMaxSwitch.getCheckStatus();
        topMaxSwitch.setChecked(topMaxEnabled);
        LiveToolsPrefs.setTopMaxDonation(topMaxEnabled);
        rankView.setTopDonationAreaVisible(topMaxEnabled);
        LiveToolsEvents.reportTopRewardClick(topMaxEnabled);
    }

    private void showRankRangeDialog(Context context) {
        (new SettingListController.SettingsListBuilder()).setItemClickListener((parent, view, item) -> {
            TextView rankTimeText = (TextView) findViewById(R.id.rank_by_time);
            // The label updates on every pick, even when the range did not change.
            rankTimeText.setText(item.title);
            // Range in days taken from the chosen label; 0 when none matches
            int rangeDays;
            if (TextUtils.equals(item.title, getString(R.string.durec_live_tools_rank_range_by_single_stream))) {
                rangeDays = 1;
            } else if (TextUtils.equals(item.title, getString(R.string.durec_live_tools_rank_range_by_week))) {
                rangeDays = 7;
            } else if (TextUtils.equals(item.title, getString(R.string.durec_live_tools_rank_range_by_month))) {
                rangeDays = 30;
            } else {
                rangeDays = 0;
            }

            // Saving and reporting are skipped when the same range is picked again, for example
            // the weekly label while 7 is already stored.
            if (rankRangeDays != rangeDays) {
                rankRangeDays = rangeDays;
                LiveSettings.getInstance().setDefaultRecordBitrate(rangeDays);
                LiveToolsEvents.reportRankTimeClick(rangeDays);
            }
        }).setItemNames(RankLabels.getRankRangeLabels(this))
            .setSelectedValue(RankLabels.getRankRangeLabel(this, LiveSettings.getInstance().getDefaultRecordBitrate()))
            .setTitle(getString(R.string.durec_live_tools_rank_range_title))
            .build(context).show();
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "DonationListActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview scrolls only while the screen is in the foreground; onPause stops it again.
        this.resumeRankView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.pauseRankView();
    }

    private void resumeRankView() {
        this.rankView.setScrolling(true);
    }

    private void pauseRankView() {
        this.rankView.setScrolling(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.donation_list_item:
                // With no stored value the list cannot be enabled directly, so the guide dialog
                // opens instead and the switch stays unchanged until the receiver acts.
                if (!isPaypalBound()) {
                    rewardGuideDialog.show();
                } else {
                    toggleDonationList();
                }
                break;
            case R.id.rank_by_item:
                // Passes this activity as the context the settings list dialog is built with.
                showRankRangeDialog(this);
                break;
            case R.id.top_max_item:
                toggleTopMax();
                break;
        }
    }

    private static boolean isPaypalBound() {
        // Null and the empty string both count as not bound, because TextUtils.isEmpty treats them
        // the same.
        return TextUtils.isEmpty(LiveToolsPrefs.getPea()) == false;
    }

    private void registerPaypalReceiver() {
        // Uses the same action string the receiver compares against. Because it goes through
        // LocalBroadcastManager, only broadcasts sent inside this app's process reach it.
        IntentFilter intentFilter = new IntentFilter("com.screenshot.REC.screen.recorder.free.durecorder.action.PAYPAL_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, intentFilter);
    }

    private void unregisterPaypalReceiver() {
        // Must use the same LocalBroadcastManager instance and receiver object as the registration
        // for the removal to take effect.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }
}
