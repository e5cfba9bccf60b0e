/*
 * Edits the Twitch part of a shared multicast setup: the stream title, the game category and
 * whether the title is copied to the other platforms. The caller passes the MulticastState through
 * start(), which stores it in a static field; the form reads its starting values from that object,
 * from TwitchLiveSettings and from MultiCastPreferences. Saving, from the toolbar button or the
 * exit dialog, writes the title back into the same MulticastState object, stores the category and
 * returns RESULT_OK. Leaving with unsaved edits, as measured by hasChanges(), opens a
 * save-or-discard dialog.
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
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchUserParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui.CategorySearchDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class MultiCastTwitchEditorActivity extends QuitBroadcastActivity implements View.OnClickListener {
    private TextView saveButton;
    private EditText titleInput;
    private TextView gameSummary;
    /**
     * Baselines read once in initForm; hasChanges() compares the current checkbox state and game
     * summary text against them.
     */
    private boolean initialSyncChecked = false;
    private String initialGame;
    private CheckBox syncCheckBox;
    private StreamCredentials selectedGame;
    /**
     * Shared by every instance and never cleared here; the editor writes titles straight into this
     * object, so the caller sees edits without reading any Intent extras.
     */
    private static MulticastState sSharedConfig;
    private CustomDialog exitDialog;
    /**
     * Starts at -1 rather than 0, so the watcher's first change only records a length and cannot
     * count as going from empty to non-empty.
     */
    private int lastTextLength = -1;

    /**
     * The config goes through the static field, not the Intent, so it must be set before the
     * activity is created.
     */
    public static void start(Activity activity, int requestCode, MulticastState multicastConfig) {
        sSharedConfig = multicastConfig;
        Intent intent = new Intent(activity, MultiCastTwitchEditorActivity.class);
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
        setContentView(R.layout.durec_multicast_twitch_editor_activity);
        // These two calls only bind the views. They must run after
        // setContentView, and in this order, because the second relies on nothing from the first
        // except the layout.
        initToolbar();
        initForm();
    }

    private void initToolbar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_common_twitch);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_ok);
        saveButton.setOnClickListener(this);
    }

    private void initForm() {
        findViewById(R.id.platform_edit_title_item_line).setVisibility(View.GONE);
        TextView gameTitle = (TextView) findViewById(R.id.platform_edit_choose_item_title);
        gameTitle.setText(R.string.durec_common_game);
        gameSummary = (TextView) findViewById(R.id.platform_edit_choose_item_summary);
        // setSelectedGame() needs gameSummary, so the summary view must be bound first.
        StreamCredentials category = TwitchUserParser.fromJson(TwitchLiveSettings.getInstance().getCategory());
        setSelectedGame(category);
        // The baseline is the displayed text, so the placeholder shown for a null category also
        // counts as a starting value.
        this.initialGame = gameSummary.getText().toString();

        syncCheckBox = (CheckBox) findViewById(R.id.platform_edit_title_item_check_box);
        initialSyncChecked = MultiCastPreferences.getInstance().isTwitchApplyToAll();
        syncCheckBox.setChecked(initialSyncChecked);
        // The preference is written on every toggle, not on save, so choosing No in the exit
        // dialog does not undo it.
        syncCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            MultiCastPreferences.getInstance().setTwitchApplyToAll(isChecked);
        });

        findViewById(R.id.item_choose_game).setOnClickListener(this);
        findViewById(R.id.platform_edit_title_item_check_box_container).setOnClickListener(this);

        titleInput = (EditText) findViewById(R.id.platform_edit_title_item_input_view);
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getTitleMaxLength())});
        titleInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A report needs a previous change that left the trimmed text empty. Example:
                // typing "a" into the empty field goes -1 to 1, no report; deleting it goes 1 to
                // 0; typing "b" goes 0 to 1 and reports.
                int length = titleInput.getText().toString().trim().length();
                if (lastTextLength == 0 && length != 0) {
                    MulticastEventReporter.reportTwitchTitleClick();
                }
                lastTextLength = length;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The watcher is already attached, so this setText only moves lastTextLength from -1 to
        // the title length and reports nothing.
        String title = sSharedConfig.accountInfo.getTwitchTitle();
        if (!TextUtils.isEmpty(title)) {
            titleInput.setText(title);
            titleInput.setSelection(title.length());
        }
    }

    /**
     * A null category shows the choose-category placeholder; either way the value, null included,
     * becomes what saveSettings serializes.
     */
    private void setSelectedGame(StreamCredentials category) {
        if (category == null) {
            gameSummary.setText(R.string.durec_live_choose_category);
            Logger.info("mctea", "category is null.");
        } else {
            gameSummary.setText(category.token);
            Logger.info("mctea", "category is " + category.token);
        }
        selectedGame = category;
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
                // saveSettings() has already set RESULT_OK before the activity closes.
                finish();
                break;
            case R.id.item_choose_game:
                chooseGame();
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

    /**
     * Used for both the toolbar back button and the system back key.
     */
    private void exitEditor() {
        hideKeyboard();
        if (hasChanges()) {
            showSaveDialog();
        } else {
            // Calls the superclass directly, because this class's own onBackPressed() would call
            // exitEditor() again.
            super.onBackPressed();
        }
    }

    /**
     * Titles are compared trimmed, and a null stored title equals an empty field; the game is
     * compared by its displayed text.
     */
    private boolean hasChanges() {
        return !equalsOrBothEmpty(sSharedConfig.accountInfo.getTwitchTitle(), getTitleText())
                || initialSyncChecked != syncCheckBox.isChecked()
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

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // titleInput stays null when onCreate finished early, so the keyboard call is skipped
        // then.
        if (inputMethodManager != null && titleInput != null) {
            inputMethodManager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        }
    }

    private void chooseGame() {
        CategorySearchDialog searchDialog = new CategorySearchDialog(this);
        // Items that are not StreamCredentials are only logged and leave the current selection
        // unchanged.
        searchDialog.setListener((category) -> {
            if (category instanceof StreamCredentials) {
                StreamCredentials game = (StreamCredentials) category;
                Logger.info("mctea", "category is " + game.token);
                setSelectedGame(game);
                MulticastEventReporter.reportTwitchSelectGameSuccess();
            } else {
                Logger.info("mctea", "selected item is not GameInfo!!!");
            }
        });
        searchDialog.show();
        MulticastEventReporter.reportTwitchSelectGameClick();
    }

    private void toggleSync() {
        // performClick() toggles the box and fires its change listener, so tapping the container
        // acts exactly like tapping the box.
        syncCheckBox.performClick();
    }

    /**
     * The Twitch title is always stored first; the copy to other platforms happens only when the
     * sync box is checked.
     */
    private void saveSettings() {
        String title = getTitleText();
        sSharedConfig.accountInfo.setTwitchTitle(title);
        if (syncCheckBox.isChecked()) {
            // When stripping would change the title, no other platform gets it and the toast names
            // each enabled platform. Example: platforms 1 and 2 both enabled gives "YouTube,
            // Facebook" in the message.
            if (hasIllegalChars(title)) {
                boolean youtubeEnabled = sSharedConfig.isPlatformEnabled(1);
                boolean facebookEnabled = sSharedConfig.isPlatformEnabled(2);
                String failedPlatforms = null;
                if (youtubeEnabled && facebookEnabled) {
                    failedPlatforms = getString(R.string.durec_common_youtube) + ", " + getString(R.string.durec_common_facebook);
                } else if (youtubeEnabled) {
                    failedPlatforms = getString(R.string.durec_common_youtube);
                } else if (facebookEnabled) {
                    failedPlatforms = getString(R.string.durec_common_facebook);
                }
                if (!TextUtils.isEmpty(failedPlatforms)) {
                    ToastUtil.showToastText(getString(R.string.durec_multi_platform_sync_title_fail, failedPlatforms));
                }
            } else {
                // The YouTube title is copied only when isLoggedIn() is true, while the Facebook
                // title needs isLoggedIn().
                if (YouTubeLoginManager.getInstance(this).isLoggedIn()) {
                    sSharedConfig.accountInfo.setYoutubeTitle(title);
                }
                if (FacebookLoginManager.getInstance().isLoggedIn()) {
                    sSharedConfig.accountInfo.setFacebookTitle(title);
                }

            }
        }
        // The category is stored even when it was not changed in this session.
        TwitchLiveSettings.getInstance().setCategory(TwitchUserParser.toJson(selectedGame));
        setResult(Activity.RESULT_OK);
    }

    /**
     * True when FormatUtils.stripAngleBrackets returns text that differs from the input.
     */
    private boolean hasIllegalChars(String title) {
        String stripTitle = FormatUtils.stripAngleBrackets(title);
        return !TextUtils.equals(title, stripTitle);
    }

    private int getTitleMaxLength() {
        // Evaluates to 100: min(100, 200) is 100, then min(140, 100) is 100.
        return Math.min(140, Math.min(100, 200));
    }

    @Override
    public String getActivityAlias() {
        return "multicast_twitch_editor";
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
