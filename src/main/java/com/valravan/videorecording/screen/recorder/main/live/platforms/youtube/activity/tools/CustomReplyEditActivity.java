/*
 * Activity that creates or edits one custom auto-reply: text of up to 200 characters, an enabled
 * switch, and an interval of 5 to 30 minutes. loadFromIntent picks the mode first: an item extra
 * gives edit mode (operation 2) with two separate copies, originalItem and currentItem; no extra
 * gives a new item (operation 1). Listeners write user edits into currentItem, and hasChanges
 * compares it with originalItem. Save and delete run asynchronously through LiveChatHelper behind
 * a loading overlay. On success, the result Intent returns the item and the operation (3 means
 * deleted) and the activity finishes.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.LiveChatHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CustomReplyEditActivity extends QuitBroadcastActivity implements View.OnClickListener {

    private EditText inputView;
    private TextView countView;

    private TextView saveButton;
    private TextView deleteButton;
    private DuSwitchButton statusSwitch;
    private ViewGroup loadingView;
    private SeekBar durationSeekBar;
    private TextView currentValueView;

    /**
     * 1 means new item, 2 means editing an existing one, 3 means deleted. The value is returned to
     * the caller under "reply_extra_operation".
     */
    private int operation;
    /**
     * Set while a save or delete request is pending. Callbacks check it to tell whether the user
     * cancelled the wait with back.
     */
    private boolean saving;

    private CustomReplyItem originalItem;
    private CustomReplyItem currentItem;

    private final View.OnClickListener saveClickListener = (View view) -> {
        hideKeyboard();
        saveReply();
    };


    private final TextWatcher textWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The count is updated before truncation. Resetting the text re-enters this method
            // with 200 characters, which corrects the count, and the cursor is moved to the end.
            updateCountText(countView, editable.length(),  200);
            if(editable.toString().length() > 200){
                inputView.setText(editable.subSequence(0, 200));
                inputView.setSelection(200);
            }
        }
    };



    private void saveReply(){
        // Unchanged items finish without setResult, so the caller receives the default cancelled
        // result. Blank input, checked after trimming, shows a toast and keeps the screen open.
        if(hasChanges()){
            if(TextUtils.isEmpty(getInputText())){
                ToastUtil.showToastRes(R.string.durec_robot_reply_content_empty_text);
            }else {
                showLoading();
                saveItem(currentItem);
            }
        }else {
            finish();
        }
        Logger.info("cstmrplydtctvty", "item = " + currentItem.toString());
    }

    private void deleteReply(){
        showLoading();
        // Only reachable for edit mode, because the delete button is invisible for new items.
        deleteItemById(currentItem.itemId);
        Logger.info("cstmrplydtctvty", "item = " + currentItem.toString());
    }

    private String getInputText(){
        // Trimmed, and empty when the view or its text is null, so whitespace-only input counts as
        // empty.
        return inputView == null || inputView.getText() == null ? "" : inputView.getText().toString().trim();
    }

    /**
     * The extra keys must match the ones loadFromIntent and the caller read. currentItem is
     * written as a Parcelable.
     */
    private void setResultWithOperation(int operation){
        Intent intent = new Intent();
        intent.putExtra("reply_extra_item", currentItem);
        intent.putExtra("reply_extra_operation", operation);
        setResult(Activity.RESULT_OK, intent);
    }

    private boolean hasChanges(){
        // Has a side effect: it copies the trimmed input into currentItem.content before
        // comparing. This keeps the item's content current for every caller, including the save
        // path.
        currentItem.content = getInputText();
        return !currentItem.equals(originalItem);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_custom_reply_edit_activity);
        initToolbar();

        loadFromIntent(getIntent());
        // Must follow loadFromIntent, because operation is set there. true means the screen opened
        // for a new item.
        LiveToolsEvents.reportCustomReplyEditShow(operation == 1);

        inputView = (EditText)findViewById(R.id.textInputView);
        countView = (TextView)findViewById(R.id.textCountView);
        loadingView = (ViewGroup) findViewById(R.id.save_content_loading_view);
        statusSwitch = (DuSwitchButton) findViewById(R.id.reply_content_status_switch);
        durationSeekBar = (SeekBar)findViewById(R.id.custom_reply_duration_seekbar);
        currentValueView = (TextView) findViewById(R.id.custom_reply_current_value);

        deleteButton = (TextView)findViewById(R.id.custom_reply_delete_btn);
        deleteButton.setVisibility(operation == 2 ? View.VISIBLE : View.INVISIBLE);

        inputView.addTextChangedListener(textWatcher);

        // A new item starts enabled. The listener is attached after setChecked, so the initial
        // state does not write back into currentItem.
        statusSwitch.setChecked(originalItem == null || originalItem.enabled);
        statusSwitch.setOnCheckedChangeListener((compoundButton, b) -> currentItem.enabled = b);

        // Progress 0 to 25 maps to 5 to 30 minutes through progressToMinutes.
        durationSeekBar.setMax(25);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentValueView.setText(String.valueOf(progressToMinutes(progress)) + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The interval is only written when a drag ends, so setProgress during setup
                // leaves the loaded intervalMillis unchanged.
                currentItem.intervalMillis = minutesToMs(progressToMinutes(seekBar.getProgress()));
                Logger.info("cstmrplydtctvty", "progress val save to edit item");
            }
        });

        // The default of 600,000 ms gives 10 minutes, so progress 5. An existing 90,000 ms
        // interval rounds to 2 minutes, gives -3, and is clamped to 0, which displays 5min.
        int progress = msToMinutes(originalItem == null ? 600 * 1000 : originalItem.intervalMillis) - 5;
        progress = progress < 0 ? 0 : progress;
        durationSeekBar.setProgress(progress);
        // Set explicitly because setProgress does not call onProgressChanged when the progress
        // stays at its current value, such as 0.
        currentValueView.setText(String.valueOf(progressToMinutes(progress)) + "min");


        deleteButton.setOnClickListener(this);

        // Runs after the watcher is attached, so setting the text also passes through its length
        // check and count update.
        bindInput(inputView, countView,  200, originalItem == null ? null : originalItem.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Showing the keyboard is posted 200 ms later on the input view rather than called
        // directly in onResume.
        inputView.postDelayed(() -> showKeyboard(), 200);
    }

    private void initNewItem(){
        currentItem = new CustomReplyItem();
        // The id comes from the creation time in milliseconds, and the interval defaults to 10
        // minutes.
        currentItem.itemId = System.currentTimeMillis();
        currentItem.enabled = true;
        currentItem.intervalMillis = 600 * 1000;
        operation = 1;
    }

    private void loadFromIntent(Intent intent){
        if(intent != null){
            Object object = intent.getParcelableExtra("reply_extra_item");
            // The instanceof test also rejects a missing extra. Two copies are made so that edits
            // to currentItem never touch originalItem.
            if(object instanceof CustomReplyItem){
                CustomReplyItem extraItem = (CustomReplyItem)object;
                originalItem = new CustomReplyItem(extraItem);
                currentItem = new CustomReplyItem(extraItem);
                operation = 2;
                return;
            }
        }
        initNewItem();
    }

    private void bindInput(EditText input, TextView countView, int maxLength, String text){
        if(input == null || countView == null) return;
        int currentLength = 0;
        if(!TextUtils.isEmpty(text)){
            // Text from the item is cut to maxLength before display, and the cursor is placed at
            // its end.
            if(text.length() > maxLength){
                text = text.substring(0, maxLength);
            }
            input.setText(text);
            currentLength = text.length();
            input.setSelection(currentLength);
        }

        updateCountText(countView, currentLength, maxLength);
    }

    private void updateCountText(TextView countView, int currentLength, int maxLength){
        if(countView == null) return;
        countView.setText(getResources().getString(R.string.durec_reply_content_text_counts, currentLength, maxLength));
    }


    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack(){
        // While a request is pending, back only hides the overlay. A later save or delete success
        // then sees isLoading false and neither sets a result nor finishes.
        if(isLoading()){
            hideLoading();
        }else if(hasChanges()){
            showConfirmDialog(true);
        }else {
            finish();
        }
    }

    private void initToolbar(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView title = (TextView)findViewById(R.id.durec_title);
        title.setText(R.string.durec_reply_content);

        findViewById(R.id.durec_back).setOnClickListener(view -> {
            hideKeyboard();
            handleBack();
        });

        saveButton = (TextView)findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_ok);
        saveButton.setOnClickListener(saveClickListener);
    }

    private void showKeyboard(){
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(manager == null || inputView == null) return;
        manager.showSoftInput(inputView, 0);
    }

    private void hideKeyboard(){
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(manager == null || inputView == null) return;

        manager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    public static void startForResult(Activity activity, CustomReplyItem item, int requestCode){
        Intent intent = new Intent(activity, CustomReplyEditActivity.class);
        if(item != null){
            intent.putExtra("reply_extra_item", item);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * With isSave true, the positive button saves and the negative button finishes without saving.
     * With isSave false, the positive button deletes and the negative button only dismisses the
     * dialog.
     */
    protected void showConfirmDialog(boolean isSave) {
        View confirmView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView)confirmView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
        View titleView = confirmView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        ((TextView)confirmView.findViewById(R.id.emoji_message)).setText(isSave ? R.string.durec_cut_save_query : R.string.durec_robot_reply_content_delete_text);

        new CustomDialog.CustomDialogBuilder(this)
                .setTitle((String) null)
                .setCustomView(confirmView)
                .setCancelable(true)
                .setPositiveButton(isSave ? R.string.durec_common_save : R.string.durec_common_delete, (dialog, which) -> {
                    dialog.dismiss();
                    if(isSave){
                        saveReply();
                    }else {
                        deleteReply();
                    }
                })
                .setNegativeButton(isSave ? R.string.durec_common_no : R.string.durec_common_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if(isSave){
                        finish();
                    }
                } )
                .create().show();
    }

    private void showLoading(){
        // Guarded by the flag so that repeated calls do not toggle the overlay twice.
        if(!this.saving){
            saving = true;
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading(){
        if(this.saving){
            saving = false;
            loadingView.setVisibility(View.GONE);
        }
    }

    private boolean isLoading(){
        return this.saving;
    }

    private void saveItem(CustomReplyItem item){
        LiveChatHelper.updateCustomReply(item, new LiveChatHelper.CustomUpdateCallback() {
            @Override
            public void onSuccess() {
                // The toggle is reported when a new item is saved disabled, or when an existing
                // item's enabled state changed. This runs before the cancellation check, so it is
                // reported even if the user backed out of waiting.
                if((originalItem==null && !currentItem.enabled) || originalItem != null && originalItem.enabled != currentItem.enabled){
                    LiveToolsEvents.reportCustomReplyOpenStateToggle(currentItem.enabled);
                }

                if(!isLoading() || isFinishing() || isDestroyed()) return;

                setResultWithOperation(operation);
                LiveToolsEvents.reportCustomMessageSuccess();
                finish();
            }

            @Override
            public void onError(String message) {
                // Unlike onSuccess, this does not check isLoading, so the failure toast appears
                // even after the wait was cancelled.
                if(isFinishing() || isDestroyed()) return;
                hideLoading();
                ToastUtil.showToastRes(R.string.durec_robot_custom_content_save_failed);
            }
        });



    }




    private void deleteItemById(long itemId){
        LiveChatHelper.deleteReply(itemId, new LiveChatHelper.DeleteReplyCallback() {
            @Override
            public void onSuccess() {
                // The deletion event is reported before the cancellation check, so it is logged
                // even when the result is not returned.
                LiveToolsEvents.reportDeleteCustomMessageSuccess();
                if(!isLoading() || isFinishing() || isDestroyed()) return;
                operation = 3;
                setResultWithOperation(operation);
                finish();
            }

            @Override
            public void onError(String message) {
                if(isFinishing() || isDestroyed()) return;
                hideLoading();
                ToastUtil.showToastRes(R.string.durec_del_fail);
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Only the delete button registers this listener; the back and save buttons use their own
        // lambdas.
        if(view == deleteButton){
            Logger.info("cstmrplydtctvty", "delete");
            showConfirmDialog(false);
        }
    }

    private int msToMinutes(long millis){
        if(millis <= 0) return 0;
        // Rounds to the nearest minute: 150,000 ms gives 2.5 + 0.5, which truncates to 3. Values
        // of 0 or below give 0.
        return (int)(millis * 1f / (60 * 1000) + 0.5f);
    }

    // The seek bar starts at 5 minutes
    private int progressToMinutes(int progress){
        return progress + 5;
    }

    private long minutesToMs(int minutes){
        // For the seek bar's range of 5 to 30 minutes, this gives 300,000 to 1,800,000 ms. For
        // example, 10 minutes gives 600,000.
        return minutes <= 0 ? 0 : minutes * 60 * 1000;
    }

    @Override
    public String getActivityAlias() {
        return "CustomReplyEditActivity";
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }
}
