/*
 * Edits the YouTube part of a shared multicast setup: title, description, privacy status, game
 * category and whether the title is copied to Facebook and Twitch. Like the Twitch editor, it
 * receives the MulticastState through a static field set by start(), writes the title and
 * description into that object on save and returns RESULT_OK. The privacy status and category are
 * held in fields until save, then written to LiveSettings. Both text fields strip '<' and '>' as
 * they are typed. Leaving with unsaved edits, as measured by hasChanges(), opens a save-or-discard
 * dialog.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.MulticastPlatformView;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.util.YoutubeStatusText;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubePrivacyDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubePrivacyDialog.SelectedPrivacy;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.DateUtils;
import com.valravan.videorecording.screenrecorder.member.MemberResponse.MemberInfo;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiCastYoutubeEditorActivity extends QuitBroadcastActivity implements View.OnClickListener {

    private TextView saveButton;
    private EditText titleInput;
    private EditText descriptionInput;

    /**
     * Loaded from LiveSettings in initForm and replaced by the game picker; updateTitleHint() and
     * saveSettings() read it.
     */
    private MemberInfo selectedCategory;
    /**
     * Stays null until the user picks a status in this session, so saveSettings() leaves the
     * stored privacy status alone unless one was picked.
     */
    private SelectedPrivacy selectedLiveStatus;

    private TextView liveStatusSummary;
    private TextView gameSummary;
    private boolean initialSyncChecked = false;
    /**
     * These initial values are display strings captured in initForm; hasChanges() compares the
     * summaries' current text against them.
     */
    private String initialLiveStatus;
    private CheckBox syncCheckBox;
    private String initialGame;
    private static MulticastState sSharedConfig;
    private CustomDialog exitDialog;
    /**
     * Set by generateTitleSuffix(); getDescriptionMaxLength() depends on it, so it must be
     * generated before the description filter is built.
     */
    private String titleSuffix;
    /**
     * Both start at -1, so each field's first change only records a length and cannot count as
     * going from empty to non-empty.
     */
    private int lastTitleLength = -1;
    private int lastDescriptionLength = -1;

    /**
     * The config goes through the static field, not the Intent, so it must be set before the
     * activity is created.
     */
    public static void start(Activity activity, int requestCode, MulticastState multicastConfig) {
        sSharedConfig = multicastConfig;
        Intent intent = new Intent(activity, MultiCastYoutubeEditorActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is created in a process where start() was never called, there is nothing
        // to edit, so it closes before inflating any views.
        if (sSharedConfig == null) {
            finish();
            return;
        }
        setContentView(R.layout.durec_multicast_youtube_editor_activity);
        // The first binds the title bar, the second the form.
        // Both need the layout already set.
        initToolbar();
        initForm();
    }

    private void initToolbar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_common_youtube);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_ok);
        saveButton.setOnClickListener(this);
    }

    private void initForm() {
        findViewById(R.id.platform_edit_description_item_line).setVisibility(View.GONE);
        View liveToView = findViewById(R.id.item_live_to);
        TextView liveToTitle = (TextView) liveToView.findViewById(R.id.platform_edit_choose_item_title);
        liveToTitle.setText(R.string.durec_live_status);
        liveStatusSummary = (TextView) liveToView.findViewById(R.id.platform_edit_choose_item_summary);
        liveStatusSummary.setText(YoutubeStatusText.getStatusText(this, LiveSettings.getInstance().getPrivacyStatus()));
        // The baseline is the status label, not the stored value, so hasChanges() sees a change
        // only when the label differs.
        this.initialLiveStatus = liveStatusSummary.getText().toString();

        View chooseGameView = findViewById(R.id.item_choose_game);
        TextView gameTitle = (TextView) chooseGameView.findViewById(R.id.platform_edit_choose_item_title);
        gameTitle.setText(R.string.durec_common_game);
        gameSummary = (TextView) chooseGameView.findViewById(R.id.platform_edit_choose_item_summary);
        MemberInfo category = LiveSettings.getInstance().getLanguageChannel();
        // This must come before updateTitleHint() below, which reads selectedCategory to pick the
        // hint.
        setSelectedCategory(category);
        this.initialGame = gameSummary.getText().toString();

        syncCheckBox = (CheckBox) findViewById(R.id.platform_edit_title_item_check_box);
        initialSyncChecked = MultiCastPreferences.getInstance().isYoutubeApplyToAll();
        syncCheckBox.setChecked(initialSyncChecked);
        // The preference is written on every toggle, not on save, so choosing No in the exit
        // dialog does not undo it.
        syncCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            MultiCastPreferences.getInstance().setYoutubeApplyToAll(isChecked);
        });

        liveToView.setOnClickListener(this);
        chooseGameView.setOnClickListener(this);
        findViewById(R.id.platform_edit_title_item_check_box_container).setOnClickListener(this);

        titleInput = (EditText) findViewById(R.id.platform_edit_title_item_input_view);
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getTitleMaxLength())});
        updateTitleHint();
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replacing the text calls this callback again with the filtered text, which then
                // passes unchanged. Example: typing "a<b" becomes "ab", a toast is shown and the
                // cursor goes to the end.
                String newContent = filterIllegalChars(s.toString());
                if (!TextUtils.equals(newContent, s.toString())) {
                    ToastUtil.showLongToastText(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    titleInput.setText(newContent);
                    titleInput.setSelection(titleInput.length());
                }
                // Reads the field rather than s, so after a replacement it measures the filtered
                // text.
                int length = titleInput.getText().toString().trim().length();
                if (lastTitleLength == 0 && length != 0) {
                    MulticastEventReporter.reportYoutubeTitleClick();
                }
                lastTitleLength = length;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        descriptionInput = (EditText) findViewById(R.id.platform_edit_description_item_input_view);
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same filtering and reporting as the title, using its own length counter.
                String newContent = filterIllegalChars(s.toString());
                if (!TextUtils.equals(newContent, s.toString())) {
                    ToastUtil.showLongToastText(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    descriptionInput.setText(newContent);
                    descriptionInput.setSelection(descriptionInput.length());
                }
                int length = descriptionInput.getText().toString().trim().length();
                if (lastDescriptionLength == 0 && length != 0) {
                    MulticastEventReporter.reportYoutubeDescClick();
                }
                lastDescriptionLength = length;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Must run before getDescriptionMaxLength() on the next line, which reads titleSuffix.
        generateTitleSuffix();

        int descriptionMaxLength = getDescriptionMaxLength();
        descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(descriptionMaxLength)});
        // Both watchers are already attached, so stored text containing '<' or '>' is stripped
        // with a toast as it loads.
        String title = sSharedConfig.accountInfo.getYoutubeTitle();
        if (!TextUtils.isEmpty(title)) {
            titleInput.setText(title);
            titleInput.setSelection(title.length());
        }
        String description = sSharedConfig.accountInfo.getYoutubeDescription();
        if (!TextUtils.isEmpty(description)) {
            descriptionInput.setText(description);
        }
    }

    /**
     * Removes every '<' and '>', e.g. "<live>" becomes "live"; other text is returned unchanged.
     */
    public String filterIllegalChars(String input) {
        Pattern p = Pattern.compile("[<>]");
        Matcher m = p.matcher(input);
        return m.replaceAll("");
    }

    private void setSelectedCategory(MemberInfo category) {
        if (category == null) {
            gameSummary.setText(R.string.durec_live_choose_category);
        } else {
            gameSummary.setText(category.nickname);
        }
        selectedCategory = category;
    }

    /**
     * With no category the hint names only the app; for a category that isOthersTarget() rejects,
     * the hint already set stays as it was.
     */
    private void updateTitleHint() {
        if (selectedCategory == null) {
            titleInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        } else if (!YoutubeTargetFilter.isOthersTarget(selectedCategory.avatarUrl)) {
            titleInput.setHint(getString(R.string.durec_youtube_live_title_with_game_category_default, selectedCategory.nickname, getString(R.string.app_name)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                exitEditor();
                break;
            case R.id.durec_save:
                hideKeyboard();
                saveSettings();
                finish();
                break;
            case R.id.item_choose_game:
                chooseGame();
                break;
            case R.id.item_live_to:
                chooseLiveStatus();
                break;
            case R.id.platform_edit_title_item_check_box_container:
                toggleSync();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitEditor();
    }

    private void exitEditor() {
        hideKeyboard();
        if (hasChanges()) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Titles and descriptions are compared trimmed, with null equal to empty; the status and game
     * are compared by their displayed text.
     */
    private boolean hasChanges() {
        return !equalsOrBothEmpty(sSharedConfig.accountInfo.getYoutubeTitle(), getTitleText())
                || !equalsOrBothEmpty(sSharedConfig.accountInfo.getYoutubeDescription(), getDescriptionText())
                || initialSyncChecked != syncCheckBox.isChecked()
                || !TextUtils.equals(initialLiveStatus, liveStatusSummary.getText().toString())
                || !TextUtils.equals(initialGame, gameSummary.getText().toString());
    }

    private boolean equalsOrBothEmpty(String text1, String text2) {
        if (TextUtils.isEmpty(text1) && TextUtils.isEmpty(text2)) {
            return true;
        }
        return TextUtils.equals(text1, text2);
    }

    private String getTitleText() {
        return titleInput.getText().toString().trim();
    }

    private String getDescriptionText() {
        return descriptionInput.getText().toString().trim();
    }

    private int getDescriptionMaxLength() {
        // Subtracts two newline characters plus the suffix from 5000; a 40-character suffix, for
        // example, leaves 5000 - 42 = 4958.
        return 5000 - ("\n\n" + titleSuffix).length();
    }

    private void generateTitleSuffix() {
        String time = DateUtils.getTimeString();
        titleSuffix = getString(R.string.durec_live_title_suffix, getString(R.string.app_name), time);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // titleInput stays null when onCreate finished early, so the keyboard call is skipped
        // then.
        if (inputMethodManager != null && titleInput != null) {
            inputMethodManager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        }
    }

    private void chooseLiveStatus() {
        YoutubePrivacyDialog privacyDialog = new YoutubePrivacyDialog(this);
        privacyDialog.setTitleResId(R.string.durec_live_status)
                .setSelectedPrivacy(selectedLiveStatus != null ? selectedLiveStatus.value : LiveSettings.getInstance().getPrivacyStatus())
                .setItemListener((adapter, view, privacy) -> {
                    // Only the field and label change here; LiveSettings is written in
                    // saveSettings().
                    selectedLiveStatus = privacy;
                    liveStatusSummary.setText(privacy.label);
                });
        privacyDialog.show();
        MulticastEventReporter.reportYoutubePublicnessClick();
    }

    private void chooseGame() {
        MulticastPlatformView platformView = new MulticastPlatformView(this);
        platformView.setListener(category -> {
            // The picked item is cast straight to MemberInfo; the hint is refreshed because it
            // depends on the category.
            setSelectedCategory((MemberInfo) category);
            updateTitleHint();
        });
        platformView.show();
        YoutubeReport.reportGameCategoryClick("multicase");
    }

    private void toggleSync() {
        // performClick() toggles the box and fires its change listener, so tapping the container
        // acts exactly like tapping the box.
        syncCheckBox.performClick();
    }

    /**
     * The title is copied to Facebook and Twitch only when the sync box is checked and that
     * account is logged in; the text was already stripped of '<' and '>' by the watcher.
     */
    private void saveSettings() {
        String title = getTitleText();
        sSharedConfig.accountInfo.setYoutubeTitle(title);
        if (syncCheckBox.isChecked()) {
            if (FacebookLoginManager.getInstance().isLoggedIn()) {
                sSharedConfig.accountInfo.setFacebookTitle(title);
            }
            if (TwitchAccountManager.getInstance().isLoggedIn()) {
                sSharedConfig.accountInfo.setTwitchTitle(title);
            }
        }
        String description = getDescriptionText();
        sSharedConfig.accountInfo.setYoutubeDescription(description);
        // Without a pick in this session, the privacy status in LiveSettings is left as it was.
        if (selectedLiveStatus != null) {
            LiveSettings.getInstance().setPrivacyStatus(selectedLiveStatus.value);
        }
        // A category loaded at start is non-null, so it is written back even when the user did not
        // change it.
        if (selectedCategory != null) {
            sSharedConfig.youtube.setLanguage(selectedCategory.id);
            LiveSettings.getInstance().setLanguageChannel(selectedCategory);
        }
        setResult(Activity.RESULT_OK);
    }

    private int getTitleMaxLength() {
        // Evaluates to 100: min(200, 140) is 140, then min(100, 140) is 100.
        return Math.min(100, Math.min(200, 140));
    }

    @Override
    public String getActivityAlias() {
        return "multicast_youtube_editor";
    }

    @Override
    protected String getQuitAffinity() {
        return "multicast";
    }

    private void showSaveDialog() {
        // Built once and reused on later exits; the isShowing() check below keeps one exit from
        // stacking a second copy.
        if (exitDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ImageView iconView = contentView.findViewById(R.id.emoji_icon);
            iconView.setImageResource(R.drawable.durec_share_guide_dialog_img);
            View titleView = contentView.findViewById(R.id.emoji_title);
            titleView.setVisibility(View.GONE);
            TextView messageTextView = contentView.findViewById(R.id.emoji_message);
            messageTextView.setText(R.string.durec_cut_save_query);
            exitDialog = new CustomDialog.CustomDialogBuilder(this)
                    .setTitle((String) null)
                    .setCustomView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_common_save, (dialog1, which) -> {
                        dialog1.dismiss();
                        saveSettings();
                        finish();
                    })
                    .setNegativeButton(R.string.durec_common_no, (dialog1, which) -> {
                        dialog1.dismiss();
                        finish();
                    })
                    .create();
        }
        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }
}
