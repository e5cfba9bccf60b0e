/*
 * Screen for configuring a live-chat message robot: a master on/off switch, three per-message-type
 * switches, a 5–30 minute interval slider and a list of up to five custom replies. Two
 * RobotSettings copies drive it: savedSettings mirrors what was last loaded or applied, and
 * currentSettings collects the user's edits. Settings come from LiveToolsPrefs first, then from
 * LiveChatHelper.fetchRobotSettings, which overwrites both copies and the reply list. When the
 * activity stops, differing copies are pushed back through LiveChatHelper.updateRobotSettings
 * unless a reply editor was just opened. Reply items are created, edited and deleted in
 * CustomReplyEditActivity and merged back in onActivityResult.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.CenteredImageSpan;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.LiveChatHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.RobotSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.online.net.api.response.live.LiveResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every control toggle and reply edit lands here. It keeps the saved/current settings pair in step
 * with the switches and flushes changes when the activity stops.
 */
public class MessageRobotActivity extends QuitBroadcastActivity implements View.OnClickListener {
    private ScrollView mainScrollView;
    private View loadingView;
    private ViewGroup sendMsgContainer;
    private ViewGroup welcomeMsgDurationContainer;
    private DuSwitchButton messageRobotSwitch;
    private DuSwitchButton subscribeMsgSwitch;
    private DuSwitchButton donationMsgSwitch;
    private DuSwitchButton welcomeMsgSwitch;
    private View welcomeMsgDivideLine;
    private TextView welcomeMsgSubtitle;
    private ProgressBar enableLoading;
    private TextView welcomeMsgCurrentValue;
    private SeekBar welcomeMsgDurationSeekBar;
    private RecyclerView customReplyRecyclerView;
    private View customReplyEmptyContainer;

    private CustomDialog confirmDialog;

    private TextView exampleMsgOne;
    private TextView exampleMsgTwo;
    private TextView exampleMsgThree;

    /**
     * The working copy changed by switches and the slider. It is compared against savedSettings to
     * decide whether anything must be applied.
     */
    private RobotSettings currentSettings;
    /**
     * Snapshot of the last state read from prefs, received from the server, or successfully
     * applied. It is replaced only in loadLocalSettings and in applySettings' success callback;
     * loadRemoteSettings updates its fields in place.
     */
    private RobotSettings savedSettings;
    /**
     * True while a CustomReplyEditActivity launched from here is open. The onStop that fires
     * because the editor covers this screen then skips applying settings and clears the flag.
     */
    private boolean replyEditPending;

    /**
     * Capped at five entries. replaceReplyItems truncates to five, and both canAddReply and the
     * add branch of onActivityResult refuse a sixth item.
     */
    private List<CustomReplyItem> replyItems = new ArrayList<>(5);

    /**
     * The switches themselves are made non-clickable in initViews, so these containers take every
     * tap and route it through onClick.
     */
    private int[] clickableIds = {
            R.id.message_robot_switch_container,
            R.id.subscribe_msg_switch_container,
            R.id.donation_msg_switch_container,
            R.id.welcome_msg_switch_container,
            R.id.custom_reply_add_btn
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, MessageRobotActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }


    /**
     * Order matters here. Local prefs must be loaded before initViews, because initViews binds
     * savedSettings to the switches. If the robot needs reauthorizing, only the working copy is
     * turned off and no remote fetch is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_message_robot_activity);
        loadLocalSettings();
        initToolbar();
        initViews();
        // setRobotEnabled(false) touches only currentSettings. If the saved copy was enabled, the
        // two copies now differ, and the next onStop will try to apply the disabled state.
        if (LiveToolsPrefs.isRobotReauthorize()) {
            setRobotEnabled(false);
        } else {
            showLoading();
            loadRemoteSettings();
        }
    }

    private class CustomReplyViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView subtitleView, statusView;

        public CustomReplyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            subtitleView = itemView.findViewById(R.id.custom_reply_item_subtitle);
            statusView = itemView.findViewById(R.id.custom_reply_item_status);
        }

        /**
         * A null item leaves the row showing whatever it last displayed. Enabled items show their
         * interval rounded to whole minutes; for example, 90,000 ms shows as "2 min".
         */
        public void bind(CustomReplyItem item) {
            if (item == null) {
                return;
            }
            subtitleView.setText(item.content);
            if (item.enabled) {
                statusView.setText(minutesFromMillis(item.intervalMillis) + " min");
            } else {
                statusView.setText(R.string.durec_watermark_disabled);
            }
            // Marks an edit as pending before launching the editor, so the onStop triggered by the
            // new activity does not push settings mid-edit. Request code 256 is the one
            // onActivityResult accepts.
            rootView.setOnClickListener(v -> {
                replyEditPending = true;
                Logger.info("mssgrbtcy", "click id = " + item.itemId);
                CustomReplyEditActivity.startForResult(MessageRobotActivity.this, item, 256);
            });
        }
    }

    /**
     * Reads replyItems directly by position, so every mutation of that list must be followed by
     * one of the notifyReply* calls.
     */
    private RecyclerView.Adapter replyAdapter = new RecyclerView.Adapter() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(MessageRobotActivity.this)
                    .inflate(R.layout.durec_robot_custom_reply_item_layout, parent, false);
            return new CustomReplyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CustomReplyViewHolder) holder).bind(replyItems.get(position));
        }

        @Override
        public int getItemCount() {
            return replyItems.size();
        }
    };


    /**
     * Callbacks may arrive after the screen is closing, hence the finishing/destroyed guard. A
     * null result or an error only hides the spinner and keeps the locally loaded settings.
     */
    private void loadRemoteSettings() {
        LiveChatHelper.fetchRobotSettings(new LiveChatHelper.RobotSettingsCallback() {
            @Override
            public void onSuccess(LiveResponse.RobotSettingsInfo result) {
                Logger.info("mssgrbtcy", "get remote info success.");
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result == null) {
                    hideLoading();
                    return;
                }
                // Remote values overwrite both copies, so any toggles made before the response
                // arrives are replaced. The result is then written to prefs so that later local
                // loads start from the server's state.
                placeRemoteSettings(result, savedSettings);
                placeRemoteSettings(result, currentSettings);
                saveSettings(currentSettings);
                replaceReplyItems(result.getItems());
                // Sorts by itemId, largest first. For example, ids 3 and 7 give a comparator
                // result of 4, which places 7 ahead of 3. Items added later are also inserted at
                // index 0, keeping new items on top.
                Collections.sort(replyItems, (bean1, bean2) -> {
                    return (int) (bean2.itemId - bean1.itemId);
                });
                notifyReplyListChanged();
                // Binds the saved copy; at this point it equals the working copy, since both just
                // received the same remote values.
                bindSettings(savedSettings);
                hideLoading();
            }

            @Override
            public void onError(String errMsg) {
                Logger.info("mssgrbtcy", "get remote info failed.");
                hideLoading();
            }
        });
    }

    /**
     * A null list leaves the list empty. A list of eight keeps only its first five entries, in
     * server order, before the caller sorts them.
     */
    private void replaceReplyItems(List<CustomReplyItem> replys) {
        replyItems.clear();
        if (replys == null) return;
        int i;
        int max = Math.min(replys.size(), 5);
        for (i = 0; i < max; ++i) {
            replyItems.add(replys.get(i));
        }
    }

    /**
     * Maps server fields onto settings: active to enabled, status to robotEnabled, flag to
     * customReplyEnabled, timing to intervalEnabled, and duration to the interval in milliseconds.
     */
    private void placeRemoteSettings(LiveResponse.RobotSettingsInfo data, RobotSettings settings) {
        if (settings == null || data == null) return;
        settings.setEnabled(data.isActive());
        settings.setRobotEnabled(data.isStatusEnabled());
        settings.setCustomReplyEnabled(data.isFlagEnabled());
        settings.setIntervalEnabled(data.isTimingEnabled());
        settings.setIntervalMillis(data.getDuration());
    }

    /**
     * Pushes every field of the given settings into the switches, section visibility and slider,
     * then refreshes the empty-list state. It is skipped when the activity is finishing, since it
     * can run from a network callback.
     */
    private void bindSettings(RobotSettings settings) {
        if (settings == null || isFinishing() || isDestroyed()) {
            return;
        }
        // The subscribe switch reflects isRobotEnabled and the donation switch reflects
        // isCustomReplyEnabled; saveSettings and onClick use the same pairing.
        setSendContainerVisible(settings.getEnabled());
        setWelcomeDurationVisible(settings.isIntervalEnabled());
        messageRobotSwitch.setChecked(settings.getEnabled());
        subscribeMsgSwitch.setChecked(settings.isRobotEnabled());
        donationMsgSwitch.setChecked(settings.isCustomReplyEnabled());
        welcomeMsgSwitch.setChecked(settings.isIntervalEnabled());
        setWelcomeDividerVisible(settings.isIntervalEnabled());
        updateDurationUi(minutesFromMillis(settings.getIntervalMillis()));
        updateEmptyState();
    }

    /**
     * These wrappers keep RecyclerView animations in step with the mutations in onActivityResult
     * and loadRemoteSettings.
     */
    private void notifyReplyListChanged() {
        if (replyAdapter != null) {
            replyAdapter.notifyDataSetChanged();
        }
    }

    private void notifyReplyInserted(int pos) {
        if (replyAdapter != null) {
            replyAdapter.notifyItemInserted(pos);
        }
    }

    private void notifyReplyChanged(int pos) {
        if (replyAdapter != null) {
            replyAdapter.notifyItemChanged(pos);
        }
    }

    private void notifyReplyRemoved(int pos) {
        if (replyAdapter != null) {
            replyAdapter.notifyItemRemoved(pos);
        }
    }

    /**
     * Exactly one of the list and its empty placeholder is shown. It must be rerun after any
     * change to replyItems count.
     */
    private void updateEmptyState() {
        boolean empty = replyItems.size() == 0;
        customReplyRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        customReplyEmptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void loadLocalSettings() {
        boolean enabled = LiveToolsPrefs.isMessageRobot();
        boolean sendSubscribeMsg = LiveToolsPrefs.isRobotSendSubscribeMsg();
        boolean sendRewardMsg = LiveToolsPrefs.isRobotSendRewardMsg();
        boolean sendWelcomeMsg = LiveToolsPrefs.isRobotSendWelcomeMsg();
        long millis = LiveToolsPrefs.getRobotSendWelcomeDuration();
        // The working copy is built with RobotSettings' copy constructor, so the two start equal
        // and hasSettingsChanged is false until the user edits something.
        savedSettings = new RobotSettings(enabled, sendSubscribeMsg, sendRewardMsg, sendWelcomeMsg, millis);
        currentSettings = new RobotSettings(savedSettings);
    }

    /**
     * Writes to prefs only; nothing is sent to the server. It is the inverse of loadLocalSettings,
     * with the same field-to-key pairing.
     */
    private void saveSettings(RobotSettings settings) {
        if (settings == null) return;
        LiveToolsPrefs.setMessageRobot(settings.getEnabled());
        LiveToolsPrefs.setRobotSendSubscribeMsg(settings.isRobotEnabled());
        LiveToolsPrefs.setRobotSendRewardMsg(settings.isCustomReplyEnabled());
        LiveToolsPrefs.setRobotSendWelcomeMsg(settings.isIntervalEnabled());
        LiveToolsPrefs.setRobotSendWelcomeDuration(settings.getIntervalMillis());
    }

    private void showLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on RobotSettings.equals to compare every field that matters.
     */
    private boolean hasSettingsChanged() {
        return !savedSettings.equals(currentSettings);
    }

    /**
     * View lookups must happen before bindSettings at the end, because bindSettings touches the
     * switches, containers and the slider created in initDurationSeekBar.
     */
    private void initViews() {
        adjustPreviewSize();
        mainScrollView = findViewById(R.id.main_scroll_view);
        loadingView = findViewById(R.id.loading_view);

        sendMsgContainer = findViewById(R.id.send_msg_container);
        welcomeMsgDurationContainer = findViewById(R.id.welcome_msg_response_duration_container);
        messageRobotSwitch = findViewById(R.id.message_robot_switch);
        messageRobotSwitch.setClickable(false);
        subscribeMsgSwitch = findViewById(R.id.subscribe_msg_switch);
        subscribeMsgSwitch.setClickable(false);
        donationMsgSwitch = findViewById(R.id.donation_msg_switch);
        donationMsgSwitch.setClickable(false);
        welcomeMsgSwitch = findViewById(R.id.welcome_msg_switch);
        welcomeMsgSwitch.setClickable(false);
        welcomeMsgDivideLine = findViewById(R.id.welcome_msg_divide_line);
        welcomeMsgSubtitle = findViewById(R.id.welcome_msg_subtitle);
        enableLoading = findViewById(R.id.message_robot_enable_loading);
        customReplyEmptyContainer = findViewById(R.id.custom_reply_empty_container);

        customReplyRecyclerView = findViewById(R.id.custom_reply_items_recycler_view);
        customReplyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        customReplyRecyclerView.setAdapter(replyAdapter);

        // One listener serves all five ids; onClick tells them apart with getId.
        for (int tmpId : clickableIds) {
            findViewById(tmpId).setOnClickListener(this);
        }

        initDurationSeekBar();
        initExamples();
        bindSettings(savedSettings);
    }

    private void initToolbar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_message_robot);
        findViewById(R.id.durec_back).setOnClickListener(v -> {
            onBackPressed();
        });
    }

    /**
     * Sizes the preview box to the screen width minus its horizontal margins, at 16:9. For
     * example, a 1080 px screen with 24 px margins gives width 1032 and height 1032*9/16 = 580,
     * using integer division. The params object is changed in place before the first layout pass.
     */
    private void adjustPreviewSize() {
        View previewContainer = findViewById(R.id.preview_container);
        int screenWidth = SystemUtils.getScreenWidth(this);
        LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
        int width = screenWidth - vlp.leftMargin - vlp.rightMargin;
        int height = width * 9 / 16;
        vlp.width = width;
        vlp.height = height;
    }

    /**
     * Converts minutes to slider progress by subtracting the 5-minute floor; 10 minutes becomes
     * progress 5. It returns early if called before initDurationSeekBar has found the views.
     */
    private void updateDurationUi(int min) {
        if (welcomeMsgCurrentValue == null || welcomeMsgDurationSeekBar == null) {
            return;
        }
        welcomeMsgDurationSeekBar.setProgress(min - 5);
        welcomeMsgCurrentValue.setText(min + "min");
    }

    private void initDurationSeekBar() {
        welcomeMsgCurrentValue = findViewById(R.id.welcome_msg_response_current_value);
        welcomeMsgDurationSeekBar = findViewById(R.id.welcome_msg_response_duration_seekbar);
        // progress 0..25 maps to 5..30 minutes
        welcomeMsgDurationSeekBar.setMax(25);
        // Dragging only updates the label. The working settings change once, when the touch ends,
        // so intermediate positions are never stored.
        welcomeMsgDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                welcomeMsgCurrentValue.setText((progress + 5) + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 25 becomes 30 minutes, which is 1,800,000 ms.
                currentSettings.setIntervalMillis(millisFromMinutes(seekBar.getProgress() + 5));
            }

        });
    }

    /**
     * Fills the static preview chat with two viewer lines and one robot line. Only the robot line
     * gets the icon, and its sender name comes from a string resource.
     */
    private void initExamples() {
        exampleMsgOne = findViewById(R.id.example_msg_one);
        exampleMsgTwo = findViewById(R.id.example_msg_two);
        exampleMsgThree = findViewById(R.id.example_msg_three);

        String robotName = getResources().getString(R.string.durec_message_robot_name);
        exampleMsgOne.setText(buildExampleMessage("Milkman", "wish my luck friend :)", false));
        exampleMsgTwo.setText(buildExampleMessage("Ashe", "watch ur back!!!", false));
        exampleMsgThree.setText(buildExampleMessage(robotName, "Ashe just donated $10!", true));
    }

    /**
     * Swaps the master switch for a spinner while the enable request is in flight. INVISIBLE is
     * used rather than GONE so the row keeps its layout.
     */
    private void showEnableLoading(boolean enable) {
        if (enable) {
            messageRobotSwitch.setVisibility(View.INVISIBLE);
            enableLoading.setVisibility(View.VISIBLE);
        } else {
            messageRobotSwitch.setVisibility(View.VISIBLE);
            enableLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Turning the robot on needs server-side authorization through the confirm dialog. Turning
        // it off is applied locally at once and sent with the other changes when the activity
        // stops.
        if (v.getId() == R.id.message_robot_switch_container) {

            boolean enable = !currentSettings.getEnabled();
            LiveToolsEvents.reportEnableRobotToggle(enable);
            if (enable) {
                showEnableConfirmDialog();
            } else {
                setRobotEnabled(false);
            }

        } else if (v.getId() == R.id.subscribe_msg_switch_container) {
            currentSettings.setRobotEnabled(!currentSettings.isRobotEnabled());
            subscribeMsgSwitch.setChecked(currentSettings.isRobotEnabled());
            LiveToolsEvents.reportSubscribeMessageToggle(currentSettings.isRobotEnabled());
        } else if (v.getId() == R.id.donation_msg_switch_container) {
            currentSettings.setCustomReplyEnabled(!currentSettings.isCustomReplyEnabled());
            donationMsgSwitch.setChecked(currentSettings.isCustomReplyEnabled());
            LiveToolsEvents.reportDonationMessageToggle(currentSettings.isCustomReplyEnabled());
        } else if (v.getId() == R.id.welcome_msg_switch_container) {
            // The interval toggle also shows or hides the slider and divider. When enabling, it
            // scrolls down so the newly shown slider is visible.
            currentSettings.setIntervalEnabled(!currentSettings.isIntervalEnabled());
            welcomeMsgSwitch.setChecked(currentSettings.isIntervalEnabled());
            setWelcomeDurationVisible(currentSettings.isIntervalEnabled());
            setWelcomeDividerVisible(currentSettings.isIntervalEnabled());
            if (currentSettings.isIntervalEnabled()) {
                scrollToBottom();
            }
            LiveToolsEvents.reportWelcomeMessageToggle(currentSettings.isIntervalEnabled());
        } else if (v.getId() == R.id.custom_reply_add_btn) {
            // With five items already present, a toast names the limit and no editor opens. The
            // click is reported to analytics either way.
            if (canAddReply()) {
                replyEditPending = true;
                CustomReplyEditActivity.startForResult(this, null, 256);
            } else {
                ToastUtil.showToastText(getString(R.string.durec_robot_reply_content_items_counts_exceed_limit, 5));
            }
            LiveToolsEvents.reportCustomReplyAddClick();
        }
    }

    private boolean canAddReply() {
        return replyItems.size() < 5;
    }

    private void scrollToBottom() {
        // Posted to the view's queue so the scroll runs after the just-shown duration container
        // has been laid out. Otherwise fullScroll would use the old content height.
        mainScrollView.post(() -> mainScrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Changes only the working copy and its UI; savedSettings is not touched, so the change counts
     * as unsaved.
     */
    private void setRobotEnabled(boolean enabled) {
        currentSettings.setEnabled(enabled);
        messageRobotSwitch.setChecked(enabled);
        setSendContainerVisible(enabled);
    }

    private void setSendContainerVisible(boolean visible) {
        sendMsgContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setWelcomeDurationVisible(boolean visible) {
        welcomeMsgDurationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The divider has inverted visibility: it is hidden while the duration section is shown, and
     * shown when that section is gone.
     */
    private void setWelcomeDividerVisible(boolean visible) {
        welcomeMsgDivideLine.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds "<icon>name : content". The placeholder "icon " is appended first and an image span
     * covers its first four characters, leaving the space visible. The sender name is colored and
     * appended after it.
     */
    private SpannableStringBuilder buildExampleMessage(String title, String content, boolean hasIcon) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString nameSpanStr = new SpannableString(title);

        if (hasIcon) {
            String iconTxt = "icon ";
            spannableStringBuilder.append(iconTxt);
            spannableStringBuilder.setSpan(new CenteredImageSpan(DuRecorderApplication.getAppContext(),
                            R.drawable.durec_robot_message_icon, 1),
                    0, "icon ".length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        nameSpanStr.setSpan(new ForegroundColorSpan(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_live_comment_user_name_color)), 0, nameSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(nameSpanStr).append(" : ").append(content);
        return spannableStringBuilder;
    }

    /**
     * Operation codes from the editor: 1 adds at the top if fewer than five items exist, 2 copies
     * fields into the item with the same itemId, and 3 removes that item. An unknown itemId or a
     * non-CustomReplyItem extra leaves the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 256) {
            int operation = data.getIntExtra("reply_extra_operation", -1);
            Parcelable extra = data.getParcelableExtra("reply_extra_item");
            if (!(extra instanceof CustomReplyItem)) {
                return;
            }
            CustomReplyItem item = (CustomReplyItem) extra;
            Logger.info("mssgrbtcy", "result ok, item = " + item.toString());
            if (operation == 1) {
                if (canAddReply()) {
                    // Inserting at index 0 keeps new items first, matching the largest-id-first
                    // sort used for server data.
                    replyItems.add(0, item);
                    notifyReplyInserted(0);
                }
            } else if (operation == 2) {
                int pos = findReplyPosition(item.itemId);
                Logger.info("mssgrbtcy", "update position = " + pos);
                if (pos >= 0) {
                    // Updates the existing object in place with copyFrom rather than replacing it
                    // in the list.
                    replyItems.get(pos).copyFrom(item);
                    notifyReplyChanged(pos);
                }
            } else if (operation == 3) {
                int pos = findReplyPosition(item.itemId);
                Logger.info("mssgrbtcy", "delete position = " + pos);
                if (pos >= 0) {
                    replyItems.remove(pos);
                    notifyReplyRemoved(pos);
                }
            }

            // Runs after every accepted result so that deleting the last item shows the empty
            // placeholder.
            updateEmptyState();
        }
    }

    /**
     * Linear search by itemId, returning the first match or -1. Callers treat -1 as "not present"
     * and skip the update or removal.
     */
    private int findReplyPosition(long target) {
        int count = replyItems.size();
        int i;
        for (i = 0; i < count; ++i) {
            if (replyItems.get(i).itemId == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the dialog once and reuses it on later taps. The isShowing check prevents stacking a
     * second show on an open dialog.
     */
    protected void showEnableConfirmDialog() {
        LiveToolsEvents.reportRobotPermissionShow();
        if (confirmDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ((ImageView) dialogView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
            dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) dialogView.findViewById(R.id.emoji_message)).setText(R.string.durec_enable_message_robot_confirm_tip);
            confirmDialog = new CustomDialog.CustomDialogBuilder(this)
                    .setTitle(null)
                    .setCustomView(dialogView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_common_ok, (dialog, which) -> {
                        LiveToolsEvents.reportRobotPermissionOkClick();
                        dialog.dismiss();
                        // The network is checked before showing the spinner, so an offline tap
                        // leaves the switch unchanged and only shows a toast.
                        if (!NetworkUtils.isNetworkAvailable(this, true)) {
                            ToastUtil.showLongToastRes(R.string.durec_network_error);
                            LiveToolsEvents.reportEnableRobotFail("net work is not available");
                            return;
                        }
                        showEnableLoading(true);
                        // The robot is switched on only after the server call succeeds. Success
                        // also clears the reauthorize flag so the next onCreate fetches remote
                        // settings instead of forcing the robot off.
                        LiveChatHelper.requestLiveChatId(new LiveChatHelper.LiveChatIdCallback() {
                            @Override
                            public void onSuccess(String result) {
                                showEnableLoading(false);
                                setRobotEnabled(true);
                                LiveToolsPrefs.setRobotReauthorize(false);
                                LiveToolsEvents.reportEnableRobotSuccess();
                            }

                            @Override
                            public void onErrorCode(int code) {
                                Logger.info("mssgrbtcy", "add moderator failed!");
                                // Code 2 means no live broadcast is running. Any other code is
                                // reported as a moderator authorization failure. Both paths leave
                                // the switch off and restore it from the spinner.
                                if (code == 2) {
                                    ToastUtil.showToastRes(R.string.durec_failed_enable_bot_no_live);
                                    LiveToolsEvents.reportEnableRobotFail("live streaming not enable");
                                } else {
                                    ToastUtil.showToastRes(R.string.durec_failed_set_moderator_no_bot);
                                    LiveToolsEvents.reportEnableRobotFail("authorize moderator failed");
                                }
                                showEnableLoading(false);
                            }
                        });
                    }).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                        dialog.dismiss();
                        LiveToolsEvents.reportEnableRobotFail("cancel authorize moderator");
                    }).create();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Uses the cached channel title when present; otherwise it fetches it. Auth failure or any
     * error falls back to the literal name "Streamer" so the hint is always filled in.
     */
    private void loadStreamerName() {
        String streamerName = LiveSettings.getInstance().getChannelTitle();
        if (streamerName == null) {
            YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher.ChannelIdCallback() {
                @Override
                public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult result) {
                    showWelcomeHint(result.getChannelTitle());
                }

                @Override
                public void onAuthFailed() {
                    showWelcomeHint("Streamer");
                }

                @Override
                public void onError(Exception ex) {
                    showWelcomeHint("Streamer");
                }
            });
        } else {
            showWelcomeHint(streamerName);
        }
    }

    /**
     * Fills the welcome-message subtitle template with the streamer name and the bracketed
     * donation link text.
     */
    private void showWelcomeHint(String streamerName) {
        String donationLink = donationLinkText();
        String welcomeHint = getResources().getString(R.string.durec_welcome_message_hint, streamerName, donationLink);
        welcomeMsgSubtitle.setText(welcomeHint);
    }

    private String donationLinkText() {
        return "<" + getResources().getString(R.string.donation_link) + ">";
    }

    /**
     * Sends the given settings to the server. The callbacks may run after onStop, so they update
     * fields and prefs rather than views.
     */
    private void applySettings(RobotSettings newSettings) {
        Logger.info("mssgrbtcy", "applyMessageRobotSettings");
        LiveChatHelper.updateRobotSettings(newSettings, new LiveChatHelper.RobotUpdateCallback() {
            // Captured when the callback is created, so an error restores the enabled flag as it
            // was before this apply, even if savedSettings changes later.
            boolean enabled = savedSettings.enabled;

            @Override
            public void onSuccess() {
                // Persists currentSettings as it stands when the server answers, then snapshots it
                // as savedSettings so the next hasSettingsChanged starts from the applied state.
                saveSettings(currentSettings);
                savedSettings = new RobotSettings(currentSettings);
                Logger.info("mssgrbtcy", "applyMessageRobotSettings success");
            }

            @Override
            public void onError(String errMsg) {
                // On failure only the master enabled pref is rolled back. A local broadcast and a
                // toast tell other components and the user that saving failed.
                LiveToolsPrefs.setMessageRobot(enabled);
                Intent intent = new Intent("action_message_robot_settings_failed");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                ToastUtil.showToastRes(R.string.durec_message_robot_info_save_failed);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadStreamerName();
    }

    @Override
    public void onBackPressed() {
        // Writes the master enabled flag to prefs right away, without waiting for the server apply
        // that happens in onStop.
        super.onBackPressed();
        LiveToolsPrefs.setMessageRobot(currentSettings.getEnabled());
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveIfChanged();
    }

    /**
     * The first stop after opening the reply editor only clears replyEditPending. Changes made
     * before opening it are applied at the next stop that occurs with no edit pending.
     */
    private void saveIfChanged() {
        if (hasSettingsChanged() && !replyEditPending) {
            Logger.info("mssgrbtcy", "update change setting.");
            applySettings(currentSettings);
        } else if (replyEditPending) {
            replyEditPending = false;
        }
    }

    /**
     * Rounds to the nearest minute by adding 0.5 before truncating; 150,000 ms gives 2.5 + 0.5 =
     * 3. Zero or negative input gives 0.
     */
    private int minutesFromMillis(long millis) {
        if (millis <= 0) {
            return 0;
        }
        return (int) (millis * 1.0F / 60000.0F + 0.5F);
    }

    /**
     * Uses int arithmetic before widening to long. The slider's 30-minute maximum gives 1,800,000,
     * well within int range. Zero or negative input gives 0.
     */
    private long millisFromMinutes(int min) {
        if (min <= 0) {
            return 0;
        }
        return min * 60 * 1000;
    }

    @Override
    public String getActivityAlias() {
        return "MessageRobotActivity";
    }
}
