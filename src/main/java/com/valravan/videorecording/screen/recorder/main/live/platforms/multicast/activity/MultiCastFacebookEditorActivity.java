/*
 * Edits the Facebook title and live audience of a multicast session. start() hands over the
 * session's MulticastState through a static field before the activity launches. Typed titles have
 * '<' and '>' stripped and are capped in length. The audience is loaded from FacebookPrefs and
 * changed through a LiveTargetDialog, whose listener updates privacyValue, customAudience and the
 * summary label. Saving writes the title into targets.accountInfo, optionally copies it to
 * logged-in YouTube and Twitch accounts, persists the audience to FacebookPrefs and sets
 * RESULT_OK. Leaving with unsaved edits first shows a save prompt. The apply-to-all checkbox,
 * unlike the other fields, is persisted the moment it is toggled.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookJsonUtils;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.PrivacyText;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.LiveTargetDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTarget;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Editor of the Facebook settings of a multicast live.
 * <p>
 * These configs include:
 * <ul>
 * <li>Title</li>
 * <li>Privacy/Live to audiences</li>
 * <li>Apply the title to other platforms</li>
 * </ul>
 * <p>ui: R.layout.durec_multicast_facebook_editor_activity</p>
 */
public class MultiCastFacebookEditorActivity extends QuitBroadcastActivity implements View.OnClickListener {

    /**
     * Static so start() can pass the state without Intent extras. saveSettings edits this same
     * object's accountInfo in place.
     */
    private static MulticastState targets;
    private TextView saveButton;
    /**
     * The summary label text as it was after loadPrivacy. hasChanges compares the displayed label,
     * not the underlying value.
     */
    private String initialPrivacy;
    private EditText titleInput;
    private TextView privacySummary;
    private CheckBox applyCheckBox;

    /**
     * The stored apply-to-all flag when the editor opened. hasChanges needs this copy because the
     * checkbox writes the preference immediately.
     */
    private boolean initialApplyToAll = false;

    /** true if live to a chosen audience */
    private Boolean customAudience;
    /** selected privacy value, a privacy {@link String} or a target object such as {@link com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience FacebookNamedAudience} */
    private Object privacyValue;
    /* input title length */
    private int lastTitleLength = -1;
    /**
     * Built lazily by showSaveDialog and reused on later back presses.
     */
    private CustomDialog confirmDialog;
    /**
     * The page list that the dialog reports through onPagesLoaded. It is handed back through
     * setPageItems the next time the dialog opens.
     */
    private List<SubTarget> audiences;

    /**
     * Text selections store a privacy String with customAudience false, and item selections store
     * a target object with customAudience true. saveSettings relies on this pairing when it casts
     * privacyValue.
     */
    private LiveTargetDialog.TargetListener privacyListener = new LiveTargetDialog.TargetListener() {
        @Override
        public void onTextSelected(Object o, String label) {
            privacyValue = o;
            customAudience = false;
            privacySummary.setText(label);
        }

        @Override
        public void onItemSelected(Object o, String label) {
            privacyValue = o;
            customAudience = true;
            privacySummary.setText(label);
        }

        @Override
        public void onNoSelection() {
            // Clearing the selection falls back to "EVERYONE" for both the stored value and the
            // label.
            privacyValue = "EVERYONE";
            customAudience = false;
            privacySummary.setText(PrivacyText.privacyLabel(MultiCastFacebookEditorActivity.this, "EVERYONE"));
        }

        @Override
        public void onPagesLoaded(List<SubTarget> targets) {
            audiences = targets;
        }

        @Override
        public void onLoginRequired() {
            // do nothing
        }

        @Override
        public void onGroupSelected(FacebookAccount account) {
            // do nothing
        }

        @Override
        public void onTargetSelected(Object o, String label) {
            //do nothing
        }
    };

    /**
     * Start editor with given {@link MulticastState}
     */
    public static void start(Activity context, int requestCode, MulticastState mutiCastTargets) {
        // Must run before the activity starts. Otherwise onCreate sees whatever state an earlier
        // call left, or null, in which case it finishes.
        targets = mutiCastTargets;
        context.startActivityForResult(new Intent(context,
                        MultiCastFacebookEditorActivity.class),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a state from start() there is nothing to edit, so the activity closes before
        // inflating its layout.
        if (targets == null) {
            finish();
            return;
        }
        setContentView(R.layout.durec_multicast_facebook_editor_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_common_facebook);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveButton = findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_ok);
        saveButton.setOnClickListener(this);

        findViewById(R.id.platform_edit_title_item_line).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.platform_edit_choose_item_title)).setText(R.string.durec_live_status);

        privacySummary = findViewById(R.id.platform_edit_choose_item_summary);
        applyCheckBox = findViewById(R.id.platform_edit_title_item_check_box);
        initialApplyToAll = MultiCastPreferences.getInstance().isFacebookApplyToAll();
        applyCheckBox.setChecked(initialApplyToAll);
        // Each toggle is written to preferences at once, so choosing "No" in the save prompt still
        // keeps the new checkbox value.
        applyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> MultiCastPreferences.getInstance().setFacebookApplyToAll(isChecked));
        findViewById(R.id.item_live_to).setOnClickListener(this);
        findViewById(R.id.platform_edit_title_item_check_box_container).setOnClickListener(this);


        titleInput = findViewById(R.id.platform_edit_title_item_input_view);
        // The cap comes from getMaxTitleLength(), which is 100.
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxTitleLength())});
        titleInput.setHint(R.string.durec_fb_live_title_hint);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // check illegal char on input
                String legalStr = stripIllegalChars(s.toString());
                // If stripping changed the text, a toast names "< >" and the cleaned text replaces
                // it. setText re-enters this callback, but the second pass finds nothing to strip,
                // so it does not loop.
                if (!TextUtils.equals(legalStr, s.toString())) {
                    ToastUtil.showLongToastText(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    titleInput.setText(legalStr);
                    // setText moves the cursor, so it is put back at the end.
                    titleInput.setSelection(titleInput.length());
                }

                int length = titleInput.getText().toString().trim().length();
                // The event is reported only when the trimmed length goes from 0 to non-zero.
                // lastTitleLength starts at -1, so a preloaded title "abc" goes from -1 to 3 and
                // is not reported. Clearing it and then typing "a" goes from 0 to 1 and is
                // reported.
                if (lastTitleLength == 0 && length != 0) {
                    MulticastEventReporter.reportFacebookTitleClick();
                }
                lastTitleLength = length;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
        // Preloads the stored title. setText fires the watcher, which records its length as
        // lastTitleLength.
        String title = targets.accountInfo.getFacebookTitle();
        if (!TextUtils.isEmpty(title)) {
            titleInput.setText(title);
            titleInput.setSelection(title.length());
        }
        loadPrivacy();
    }

    public String stripIllegalChars(String origin) {
        // Removes every '<' and '>', for example "a<b>c" becomes "abc".
        origin = Pattern.compile("[<>]").matcher(origin).replaceAll("");
        return origin;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                handleBack();
                break;
            case R.id.durec_save:
                // saveSettings calls setResult before finish, so the caller receives RESULT_OK.
                hideKeyboard();
                saveSettings();
                finish();
                break;
            case R.id.item_live_to:
                openPrivacyPicker();
                break;
            case R.id.platform_edit_title_item_check_box_container:
                toggleApplyCheckBox();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        hideKeyboard();
        // With no changes, the default back handling runs and finishes without setting a result.
        if (hasChanges()) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private boolean hasChanges() {
        // Compares the trimmed input with the stored title. sameText treats null and "" as equal,
        // so an empty input over an unset title is not an edit.
        boolean edited = !sameText(targets.accountInfo.getFacebookTitle(), getTitleText());
        edited = edited || initialApplyToAll != applyCheckBox.isChecked();
        // Privacy counts as changed only if the displayed label differs from the label shown at
        // load time.
        edited = edited || !TextUtils.equals(initialPrivacy, privacySummary.getText().toString());
        return edited;
    }

    private boolean sameText(String s1, String s2) {
        if (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
            return true;
        }

        return TextUtils.equals(s1, s2);
    }

    private String getTitleText() {
        return titleInput.getText().toString().trim();
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Skips hiding the keyboard when the system service is unavailable or the title view is
        // not yet bound.
        if (manager != null && titleInput != null) {
            manager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        }
    }

    private void openPrivacyPicker() {
        // Opens the dialog with the Facebook account and the current privacyValue as its
        // preselection. The cached audiences are passed in so loaded pages carry over between
        // openings.
        LiveTargetDialog dlg = new LiveTargetDialog(this, targets.facebook, privacyValue);
        dlg.setListener(privacyListener);
        dlg.setPageItems(getAudienceList());
        dlg.show();

        MulticastEventReporter.reportFacebookPublicnessClick();
    }

    private List<SubTarget> getAudienceList() {
        // Creates an empty list on first use, so setPageItems never gets null. The same list
        // object is reused afterwards.
        if (audiences == null) {
            audiences = new ArrayList<>();
        }
        return audiences;
    }

    private void loadPrivacy() {
        // Decodes the stored target into one of four cases. A named audience is custom and shows
        // its name. A String shows that privacy's label. An account or any other result shows the
        // "EVERYONE" label. privacyValue keeps the decoded object in every case.
        String json = FacebookPrefs.getInstance().getLiveTarget();
        Object object = FacebookJsonUtils.jsonToTarget(json);
        if (object instanceof FacebookNamedAudience) {
            FacebookNamedAudience audience = (FacebookNamedAudience) object;
            privacySummary.setText(audience.name);
            customAudience = true;
        } else if (object instanceof FacebookAccount) {
            privacySummary.setText(PrivacyText.privacyLabel(this, "EVERYONE"));
            customAudience = false;
        } else if (object instanceof String) {
            privacySummary.setText(PrivacyText.privacyLabel(this, (String) object));
            customAudience = false;
        } else {
            privacySummary.setText(PrivacyText.privacyLabel(this, "EVERYONE"));
            customAudience = false;
        }
        // Recorded after the label is set, as the baseline that hasChanges compares against.
        initialPrivacy = privacySummary.getText().toString();
        privacyValue = object;
    }

    private String toJsonString(Object value) {
        JSONObject object = FacebookJsonUtils.targetToJson(value);
        // If targetToJson returns null, the default target JSON is stored instead.
        return object != null ? object.toString() : FacebookJsonUtils.defaultTargetJson();
    }

    private void toggleApplyCheckBox() {
        // performClick toggles the box and fires its change listener, so tapping the row has the
        // same effect as tapping the box.
        applyCheckBox.performClick();
    }

    private void saveSettings() {
        String title = getTitleText();
        // The trimmed title is stored even when it is empty.
        targets.accountInfo.setFacebookTitle(title);
        // The title is copied only to platforms whose accounts are logged in at save time.
        if (applyCheckBox.isChecked()) {
            // apply to other platform
            if (YouTubeLoginManager.getInstance(this).isLoggedIn()) {
                targets.accountInfo.setYoutubeTitle(title);
            }
            if (TwitchAccountManager.getInstance().isLoggedIn()) {
                targets.accountInfo.setTwitchTitle(title);
            }
        }

        // loadPrivacy assigns customAudience in each of its branches, so after onCreate the
        // privacy is saved.
        if (customAudience != null) {
            // A custom target stores only the live-target JSON. A plain privacy also stores the
            // String through setPrivacy, and then stores the same value as the target.
            if (customAudience) {
                // custom target
                FacebookPrefs.getInstance().setLiveTarget(toJsonString(privacyValue));
            } else {
                String privacy = (String) privacyValue;
                FacebookPrefs.getInstance().setPrivacy(privacy);
                FacebookPrefs.getInstance().setLiveTarget(toJsonString(privacyValue));
            }
        }
        // Both the OK button and the prompt's Save button reach this point.
        setResult(RESULT_OK);
    }

    @Override
    protected String getQuitAffinity() {
        return "multicast";
    }

    @Override
    public String getActivityAlias() {
        return "multicast_facebook_editor";
    }

    private int getMaxTitleLength() {
        // The inner min(100, 140) is 100, and the outer min(200, 100) is also 100.
        return Math.min(200, Math.min(100, 140));
    }

    /**
     * Asks whether to save the edited contents before leaving the editor.
     */
    private void showSaveDialog() {
        // Inflated and configured once. The isShowing check below keeps show() from being called
        // on a dialog that is already displayed.
        if (confirmDialog == null) {
            View layout = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ImageView icon = layout.findViewById(R.id.emoji_icon);
            icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
            layout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView text = layout.findViewById(R.id.emoji_message);
            text.setText(R.string.durec_cut_save_query);

            confirmDialog = new CustomDialog.CustomDialogBuilder(this).setTitle((String) null).setCustomView(layout).
                    setCancelable(true).setPositiveButton(R.string.durec_common_save, (dialog, which) -> {
                dialog.dismiss();
                saveSettings();
                finish();
            }).setNegativeButton(R.string.durec_common_no, (dialog, which) -> {
                dialog.dismiss();
                finish();
            }).create();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }
}
