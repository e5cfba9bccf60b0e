/*
 * Screen for configuring live goals: a pager of five style previews, plus switches and target
 * amounts for a subscription goal and a donation goal. initPager builds the previews and selects
 * the stored style. On first use it plays a slow scroll from the last page back to that style.
 * Each switch area's click flips the stored flag and shows or hides its amount row. The amount
 * rows open InputDialogs whose validators save accepted values to LiveToolsPrefs and refresh the
 * summary text. Turning donation on needs a stored PayPal value; without one, a guide dialog opens
 * another screen, and a local broadcast received afterwards completes the toggle.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.donation.ui.dialog.InputDialog;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.GoalOptionView;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveRewardGuideActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.EaseOutScroller;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GoalSettingActivity extends QuitBroadcastActivity
        implements View.OnClickListener {

    public static final String TAG = GoalSettingActivity.class.getSimpleName();
    public static void start(Context context) {
        Intent intent = new Intent(context, GoalSettingActivity.class);
        context.startActivity(intent);
    }
    private ViewPager previewPager;
    private GoalPagerAdapter pagerAdapter;
    private TextView subscribeSummary;
    private TextView donationSummary;
    private DuSwitchButton subscribeSwitch;
    private DuSwitchButton donationSwitch;
    private CustomDialog donationGuideDialog;
    private InputDialog subscribeGoalDialog;
    private View subscribeGoalArea;
    private View donationGoalArea;
    private InputDialog donationGoalDialog;
    private EaseOutScroller pageScroller;
    /**
     * Set when the guide dialog sends the user off to set up PayPal. The receiver acts only while
     * it is true and then clears it, so a broadcast that arrives without that request does
     * nothing.
     */
    private boolean waitingForPaypal;
    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so it
     * only hears broadcasts sent inside this app's process.
     */
    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.screenshot.REC.screen.recorder.free.durecorder.action.PAYPAL_UPDATED")) {
                if(waitingForPaypal) {
                    waitingForPaypal = false;
                    // The value can still be empty if the user came back without binding; the
                    // switch is then left as it was.
                    if(isPaypalBound()) {
                        // toggleDonation flips the current switch state. It stands in for the
                        // toggle that onClick skipped when no PayPal value was stored.
                        toggleDonation();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_setting);
        initViews();
        registerPaypalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterPaypalReceiver();

        // Detaches the adapter that initPager added as a page listener.
        this.previewPager.removeOnPageChangeListener(pagerAdapter);
    }

    @Override
    public String getActivityAlias() {
        return TAG;
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    private void initViews() {
        setupTitleBar();
        initPager();
        setupSubscribeSection();
        setupDonationSection();
    }

    private void initPager() {
        previewPager = (ViewPager) findViewById(R.id.preview_view_pager);
        // The page whose GoalOptionView matches this stored style becomes the start page and is
        // drawn as selected.
        int selectedStyle = LiveSettings.getInstance().getLanguageVersion();
        List<GoalOptionView> pageViews = new ArrayList<>(5);
        //noinspection MagicNumber
        pageViews.add(createPageView(pageViews, 0));
        // Pages are ordered by style 0, 3, 4, 2, 1, so a page index is not the style number; for
        // example, style 4 sits at index 2.
        pageViews.add(createPageView(pageViews, 3));
        pageViews.add(createPageView(pageViews, 4));
        pageViews.add(createPageView(pageViews, 2));
        pageViews.add(createPageView(pageViews, 1));
        // Stays 0 (style 0) if no page matches the stored style; the loop stops at the first
        // match.
        int startPage = 0;
        for (int i = 0; i < pageViews.size(); i++) {
            GoalOptionView pageView = pageViews.get(i);
            if (pageView.isCurrentStyle(selectedStyle)) {
                pageView.updateSelection(true);
                startPage = i;
                break;
            }
        }
        pagerAdapter = new GoalPagerAdapter(pageViews);
        // A limit of 5 keeps all five pages attached, so no page is destroyed and re-added while
        // the user scrolls.
        previewPager.setOffscreenPageLimit(5);
        previewPager.setAdapter(pagerAdapter);
        previewPager.addOnPageChangeListener(pagerAdapter);
        // Passes the page count as the guide page. ViewPager clamps an item past the end to the
        // last page, which is index 4 here.
        selectInitialPage(startPage, pageViews.size());
    }

    /**
     * Every page's selection listener shares the same list, which is filled only after this method
     * returns, so deselectOthers sees all five pages by the time a user taps one.
     */
    private GoalOptionView createPageView(final List<GoalOptionView> pageViews, int style) {
        GoalOptionView pageView = new GoalOptionView(GoalSettingActivity.this);
        pageView.setStyle(style);
        pageView.setOnSelectedListener(((selectedPageView, selectedStyle) -> {
            LiveSettings.getInstance().setLanguageVersion(selectedStyle);
            deselectOthers(pageViews, selectedPageView);

            // Reports the pager's current position, not the style number.
            LiveToolsEvents.reportGoalStyleClick(previewPager.getCurrentItem());
        }));
        return pageView;
    }

    private void deselectOthers(List<GoalOptionView> pageViews, GoalOptionView selectedPageView) {
        for (GoalOptionView pageView : pageViews) {
            if (pageView != selectedPageView) {
                pageView.updateSelection(false);
            }
        }
    }

    /**
     * Without the guide, the pager jumps straight to startPage. With the guide, the pager is
     * placed on the last page and the slow scroller is installed; after 500 ms it scrolls to
     * startPage over 1500 ms. The guide flag is then cleared, so this runs only once per stored
     * setting.
     */
    private void selectInitialPage(final int startPage, final int guidePage) {
        if(!LiveSettings.getInstance().isGuideEnabled()) {
            previewPager.setCurrentItem(startPage);
            return;
        }

        final int FIRST_PAGE_DELAY = 500;
        final int HOLD_DELAY = 1500;

        // Set before replaceScroller is called, so the slow scroller only drives the later scroll
        // back to startPage.
        previewPager.setCurrentItem(guidePage);
        replaceScroller();

        ThreadUtils.postDelayed(() -> {
            // Skips the scroll if the pager field is null when the delayed callback runs.
            if(previewPager == null) {
                return;
            }

            previewPager.setCurrentItem(startPage);
            LiveSettings.getInstance().setGuideEnabled(false);

            // After a further 1500 ms, pageScroller.setFixedDuration(true) is called if it was set.
            ThreadUtils.postDelayed(() -> {
                if (pageScroller != null) {
                    pageScroller.setFixedDuration(true);
                }
            }, HOLD_DELAY);
        }, FIRST_PAGE_DELAY);
    }

    /**
     * Uses reflection to replace ViewPager's private mScroller field with an EaseOutScroller that
     * has a 1500 ms duration. A failure is only printed. If the field lookup fails, pageScroller
     * stays null, the later setFixedDuration call is skipped, and the pager keeps its own
     * scroller.
     */
    private void replaceScroller() {
        try {
            final String SCROLLER_FIELD_NAME = "mScroller";
            Field field = ViewPager.class.getDeclaredField(SCROLLER_FIELD_NAME);
            field.setAccessible(true);
            pageScroller = new EaseOutScroller(this);
            pageScroller.setDuration(1500);
            field.set(previewPager, pageScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves the fixed list of preview views as pages, with each view acting as its own page key,
     * and listens to page changes so it can report style views.
     */
    private class GoalPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<GoalOptionView> views;
        private boolean pendingReport;

        GoalPagerAdapter(List<GoalOptionView> pageViews) {
            views = pageViews;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so an identity comparison matches a page to
            // its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = views.get(position);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // report once the pager comes back from position 1 to position 0
            if(position == 1) {
                pendingReport = true;
            }

            // The flag survives visits to other pages in between: the sequence 1, 2, 0 still
            // reports at 0. Clearing the flag means the next report needs another visit to page 1.
            if (pendingReport && position == 0) {
                pendingReport = false;
                LiveToolsEvents.reportGoalStyleShow(previewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private void setupSubscribeSection() {
        // Both the switch and the visibility of the amount row start from this stored flag.
        boolean isSubscribeEnable = LiveSettingCombined.getInstance().isTertiaryEnabled();
        findViewById(R.id.subscribe_enable_switch_area).setOnClickListener(this);

        subscribeSwitch = (DuSwitchButton) findViewById(R.id.subscribe_enable_switch);
        // The switch ignores taps itself. The enclosing area's click listener (onClick) does the
        // toggling, so one tap flips the state once.
        subscribeSwitch.setClickable(false);
        subscribeSwitch.setChecked(isSubscribeEnable);

        subscribeSummary = (TextView) findViewById(R.id.subscribe_goal_target_area_summary);
        subscribeSummary.setText(String.valueOf(LiveToolsPrefs.getSubGoalAmount()));

        subscribeGoalArea = findViewById(R.id.subscribe_goal_target_area);
        subscribeGoalArea.setOnClickListener(this);
        subscribeGoalArea.setVisibility(isSubscribeEnable ? View.VISIBLE : View.GONE);

        // The hint is read only once, here. InputDialog shows it as the starting text and later
        // replaces it with each accepted value, so the dialog never needs rebuilding.
        subscribeGoalDialog = new InputDialog.Builder(this)
                .setTitle(getString(R.string.subscrption_goal_val))
                .setSubtitle(getString(R.string.subscription_goal_setting))
                .setHint(String.valueOf(LiveToolsPrefs.getSubGoalAmount()))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setShowKeyboard(true)
                .setValidator(new InputDialog.InputValidator() {

                    @Override
                    public String transform(String original) {
                        // Runs only after isValid has accepted the input, so parsing succeeds. It
                        // strips leading zeros ("007" becomes "7") in the text shown the next time
                        // the dialog opens.
                        return Integer.valueOf(original).toString();
                    }

                    @Override
                    public boolean isValid(String input) {
                        // Accepts whole numbers from 1 to 9,999,999. Saving, the summary update
                        // and reporting all happen here, before transform runs.
                        try {
                            int newValue = Integer.parseInt(input);
                            if (newValue >= 10000000) {
                                ToastUtil.showToastRes(R.string.amount_should_under_10m);
                                return false;
                            }

                            if (newValue < 1) {
                                ToastUtil.showToastRes(R.string.amount_should_not_less_then_1);
                                return false;
                            }

                            LiveToolsPrefs.setSubGoalAmount(newValue);
                            subscribeSummary.setText(String.valueOf(newValue));
                            LiveToolsEvents.reportSubscribeValue(newValue);
                            return true;
                        } catch (NumberFormatException ex) {
                            for (char ch : input.toCharArray()) {
                                if (ch < '0' || ch > '9') {
                                    ToastUtil.showToastRes(R.string.amount_should_be_number);
                                    return false;
                                }
                            }
                            ToastUtil.showToastRes(R.string.amount_should_under_10m);
                            return false;
                        }
                    }
                })
                .build();
    }

    private void setupDonationSection() {
        boolean isDonationEnable = LiveSettingCombined.getInstance().isQuaternaryEnabled();
        findViewById(R.id.donation_enable_switch_area).setOnClickListener(this);

        donationSwitch = (DuSwitchButton) findViewById(R.id.donation_enable_switch);
        donationSwitch.setClickable(false);
        donationSwitch.setChecked(isDonationEnable);

        donationSummary = (TextView) findViewById(R.id.donation_goal_target_area_summary);
        float initialAmount = LiveToolsPrefs.getDonationGoalAmount();
        donationSummary.setText("$" + FormatUtils.formatTrimmedFloat(initialAmount));

        donationGoalArea = findViewById(R.id.donation_goal_target_area);
        donationGoalArea.setOnClickListener(this);
        donationGoalArea.setVisibility(isDonationEnable ? View.VISIBLE : View.GONE);

        donationGoalDialog = new InputDialog.Builder(this)
                .setTitle(getString(R.string.donation_goal_val))
                .setSubtitle(getString(R.string.donation_goal_setting))
                .setHint(FormatUtils.formatTrimmedFloat(LiveToolsPrefs.getDonationGoalAmount()))
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setShowKeyboard(true)
                .setValidator(new InputDialog.InputValidator() {

                    @Override
                    public String transform(String original) {
                        int scale = 100;
                        // Rounds to two decimal places the same way isValid does, so the text kept
                        // for the next opening matches the saved value. For example, 12.3456 × 100
                        // = 1234.56, which rounds to 1235 and gives 12.35.
                        float newValue = (float) Math.round(Float.parseFloat(original) * scale) / scale;
                        return FormatUtils.formatTrimmedFloat(newValue);
                    }

                    @Override
                    public boolean isValid(String input) {
                        float newValue;
                        try {
                            // The range check runs on the unrounded value, so 0.999 fails the
                            // minimum even though it would round to 1.00.
                            newValue = Float.parseFloat(input);
                            if (newValue >= 10000000) {
                                ToastUtil.showToastRes(R.string.amount_should_under_10m);
                                return false;
                            }

                            if (newValue < 1) {
                                ToastUtil.showToastRes(R.string.amount_should_not_less_then_1);
                                return false;
                            }
                            int scale = 100;
                            newValue = (float) Math.round(newValue * scale) / scale;

                            LiveToolsPrefs.setDonationGoalAmount(newValue);
                            String formattedValue = FormatUtils.formatTrimmedFloat(newValue);
                            donationSummary.setText("$" + formattedValue);
                            LiveToolsEvents.reportDonationValue(newValue);
                            return true;
                        } catch (NumberFormatException e) {
                            ToastUtil.showToastRes(R.string.amount_should_be_number);
                            return false;
                        }
                    }
                })
                .build();

        // Builds the content of the guide dialog shown when the donation switch is tapped with no
        // PayPal value stored. The title view is hidden, so only the icon and message appear.
        View customView = LayoutInflater.from(this).inflate(R.layout.durec_live_right_warning, null);
        ImageView emojiIcon = (ImageView) customView.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.durec_live_warning);

        View title = customView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);

        TextView messageText = (TextView) customView.findViewById(R.id.emoji_message);
        messageText.setText(R.string.durec_enable_donation_goal_tip);

        donationGuideDialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null)
                .setCustomView(customView)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_go_set, (dialog, which) -> {
                    // The wait is marked before the guide screen opens, so the broadcast that
                    // follows can complete the toggle.
                    waitingForPaypal = true;
                    YoutubeLiveRewardGuideActivity.start(this);
                    dialog.dismiss();
                    LiveToolsEvents.reportOpenDonationSettingClick("youtube_live_goals");
                })
                .create();
    }

    private void setupTitleBar() {
        TextView titleText = (TextView) findViewById(R.id.durec_title);
        titleText.setText(R.string.durec_live_goals);

        View backView = findViewById(R.id.durec_back);
        backView.setOnClickListener(view -> finish());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.subscribe_enable_switch_area:
                toggleSubscribe();
                break;
            case R.id.subscribe_goal_target_area:
                // The first argument tells the report which row was tapped, 1 for subscription and
                // 0 for donation, along with the current summary text.
                LiveEventReporter.reportAmountClick(1, subscribeSummary.getText().toString());
                subscribeGoalDialog.show();
                break;
            case R.id.donation_enable_switch_area:
                // Switching donation either way needs a stored PayPal value. Without one, only the
                // guide dialog appears and the switch stays unchanged.
                if(!isPaypalBound()) {
                    donationGuideDialog.show();
                }  else {
                    toggleDonation();
                }
                break;
            case R.id.donation_goal_target_area:
                LiveEventReporter.reportAmountClick(0, donationSummary.getText().toString());
                donationGoalDialog.show();
                break;
        }
    }

    private void toggleSubscribe() {
        // Flips the switch's displayed state, writes it to LiveSettingCombined, and shows or hides
        // the amount row to match.
        boolean isEnable = !subscribeSwitch.getCheckStatus();
        subscribeSwitch.setChecked(isEnable);

        LiveSettingCombined.getInstance().setTertiaryEnabled(isEnable);

        subscribeGoalArea.setVisibility(isEnable ? View.VISIBLE : View.GONE);

        LiveToolsEvents.reportGoalSubscribeClick("youtube_live_goals", isEnable, false);
    }

    private void toggleDonation() {
        boolean isDonationEnable = !donationSwitch.getCheckStatus();
        donationSwitch.setChecked(isDonationEnable);

        LiveSettingCombined.getInstance().setQuaternaryEnabled(isDonationEnable);

        donationGoalArea.setVisibility(isDonationEnable ? View.VISIBLE : View.GONE);

        LiveToolsEvents.reportGoalDonationClick("youtube_live_goals", isDonationEnable, false);
    }

    /**
     * Bound means LiveToolsPrefs.getPea() returns a non-empty string; TextUtils.isEmpty treats
     * both null and empty as unbound.
     */
    private static boolean isPaypalBound() {
        String paypalMail = LiveToolsPrefs.getPea();
        return !TextUtils.isEmpty(paypalMail);
    }

    private void registerPaypalReceiver() {
        IntentFilter filter = new IntentFilter("com.screenshot.REC.screen.recorder.free.durecorder.action.PAYPAL_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, filter);
    }

    private void unregisterPaypalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }
}
