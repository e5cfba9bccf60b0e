/*
 * Runs a floating chat-input bar for a live stream, made of an edit field, a send icon and a
 * progress spinner, and places it from dimension resources and the current screen size. Tapping
 * the field makes the window focusable and starts a main-thread handler loop that shows the soft
 * keyboard and then polls its height. While a keyboard is up and mIsLand is true, the bar is
 * widened and moved to sit just above the keyboard. When the keyboard goes away, the bar returns
 * to its resting spot and loses focus. Sending passes the trimmed text to the listener and shows
 * the spinner until the owner calls onSendSuccess or onSendFailed. show() must run before any tap
 * or dismiss, because it creates the handler they use.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>This class defines a wrapper view for chat input panel.</p>
 */

public class ChatInputWindow extends FloatingWindow {

    /**
     * Callbacks for the owner: onSendText gets the trimmed, non-empty text on a send click, and
     * onInputClicked fires only for a tap that mCanClick let through.
     */
    public interface ChatInputListener {
        void onSendText(String text);
        void onInputClicked();
    }

    private static final String TAG = "LiveChatInputWindow";
    private static final String LOG_TAG = "lvchtnptwndw";

    /**
     * Resting positions of the bar: updateWindowPosition uses the vertical pair when mIsLand is
     * true and the horizontal pair otherwise, and logXY recomputes all four from the current
     * screen size.
     */
    private int mHorizontalX, mHorizontalY, mVerticalX, mVerticalY;
    /**
     * updateScreenSize fills these two with the screen dimensions, swapped by orientation;
     * mNoneScreenSize becomes the bar width while a keyboard is showing.
     */
    private int mScreenHeight, mNoneScreenSize;
    private int mNavBarHeight, mDist2Panel;
    private boolean mIsLand;
    /**
     * Flags that drive the keyboard polling loop: mCheckingInput allows one retry when the first
     * poll finds no keyboard, and mPendingShow makes the first positive poll move the bar.
     */
    private boolean mCheckingInput;
    private boolean mPendingShow;
    /**
     * mCanClick blocks new taps until a poll finds the keyboard closed, and mForceInterval makes
     * the first poll after show or a rotation wait longer.
     */
    private boolean mCanClick, mForceInterval;

    /**
     * The bar width is the live panel width minus the close button and two panel buttons; the bar
     * height is the right-icon width.
     */
    private int mSearcBarWidth, mRightIconWidth;
    private int mBadgeWidth;
    private int mCommentBoxWidth;
    private int mCommentWindowX;

    private View rootView;

    private EditText inputEditText;
    private ImageView sendButton;
    private ProgressBar progressBar;

    private ChatInputListener listener;
    /**
     * Created in show and cleared in dismiss, so the tap listener and the polling messages only
     * work between those two calls.
     */
    private Handler handler;

    /**
     * Sizes and positions are computed before the view is built, and the window starts not
     * focusable until the field is tapped.
     */
    public ChatInputWindow(Context context) {
        super(context);
        //init the sizes here
        initSizes();
        // True when the screen width is smaller than the height.
        mIsLand = SystemUtils.getScreenWidth(this.context) < SystemUtils.getScreenHeight(this.context);
        initAll(mIsLand);
        rootView = createView();
        setContentView(rootView);
        setFocusableAndRefresh(false);
    }

    // Message 0 polls the keyboard height, message 1 requests focus and shows the soft input.
    private Handler createHandler(){
        return new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        int height = getKeyboardHeight();;
                        Logger.info(LOG_TAG,"height = " + height);
                        // While a keyboard is visible the loop re-checks every 500 ms; the first
                        // positive reading after a tap also moves the bar and reports the click.
                        if (height > 0){
                            mCheckingInput = false;
                            if (mPendingShow) {
                                mPendingShow = false;
                                onKeyboardHeight(height);
                                LiveEventReporter.reportCommentInputClick();
                            }
                            handler.sendEmptyMessageDelayed(0, 500);
                        } else if (mCheckingInput){
                            mCheckingInput = false;
                            handler.sendEmptyMessageDelayed(0, 650);
                            Logger.info(LOG_TAG, "retry to check input method.");
                        } else {
                            mCanClick = true;
                            setCursorVisible(false);
                            setFocusableAndRefresh(false);
                            onKeyboardHeight(height);
                        }
                        break;
                    case 1:
                        if (inputEditText != null){
                            inputEditText.requestFocus();
                            showSoftInput();
                        }
                        Logger.info(LOG_TAG,"show input");
                        // The first height check waits 1000 ms right after show or a rotation and
                        // 650 ms otherwise; the longer delay is used only once.
                        handler.sendEmptyMessageDelayed(0, mForceInterval ? 1000 : 650);
                        mForceInterval = false;
                        break;
                }
            }
        };
    }

    /**
     * The send icon is enabled only if the text has a non-whitespace character; this runs after
     * every edit and once when the view is built.
     */
    private void updateSendButton(){
        if (inputEditText != null) {
            sendButton.setEnabled(!TextUtils.isEmpty(inputEditText.getText().toString().trim()));
        }
    }

    private void clearInput(){
        if (inputEditText != null){
            inputEditText.setText("");
        }

    }

    /**
     * The spinner and the send icon swap places; INVISIBLE keeps the hidden one's layout space, so
     * the bar does not shift.
     */
    private void showLoading(boolean show){
        if (show){
            progressBar.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    // Reads the soft keyboard height through a hidden InputMethodManager method; 0 if unavailable.
    private int getKeyboardHeight() {
        // The timing is only logged and does not change the result.
        long time = System.currentTimeMillis();
        InputMethodManager inputMethodManager
                = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            Class<?> inputMethodManagerClass = inputMethodManager.getClass();
            try {
                // The method is looked up by name on the runtime class and made accessible; if it
                // is absent or the call throws, the stack trace is printed and 0 is returned,
                // which the poller treats as no keyboard.
                Method method = inputMethodManagerClass.getDeclaredMethod("getInputMethodWindowVisibleHeight");
                method.setAccessible(true);
                int result = (int) (Integer) method.invoke(inputMethodManager);

                Logger.info(LOG_TAG, "running time = " + (System.currentTimeMillis() - time));
                return result;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        Logger.info(LOG_TAG, "running time = " + (System.currentTimeMillis() - time));
        return 0;
    }

    private void initSizes(){
        mSearcBarWidth = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_width)
                - context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_close_size)
                - 2 * context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_button_size);
        mRightIconWidth = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_chat_right_icon_width);
        setWidth(mSearcBarWidth);
        setHeight(mRightIconWidth);
    }

    private void resetSizes(){
        setWidth(mSearcBarWidth);
        setHeight(mRightIconWidth);
    }

    /**
     * With a keyboard showing and mIsLand true, the bar spans mNoneScreenSize and its top goes
     * height plus window height above mScreenHeight; for example, 1920 - (800 + 120) = 1000. Any
     * other case restores the resting size and position.
     */
    private void onKeyboardHeight(int height) {
        if (height > 0 && mIsLand){
            setWidth(mNoneScreenSize);
            setPosition(0, mScreenHeight - (height + getHeight()));
        } else {
            resetSizes();
            updateWindowPosition();
        }
        refresh();
    }

    /**
     * Reads the layout dimensions; the status bar height is stored in mNavBarHeight and later used
     * as the top offset of the horizontal position.
     */
    private void initAll(boolean isLand){
        mBadgeWidth = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_height);
        mDist2Panel = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_chat_panel_distance);
        mCommentBoxWidth = context.getResources()
                .getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_box_width);
        mCommentWindowX = context.getResources()
                .getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_window_x);
        mNavBarHeight = SystemUtils.getStatusBarHeight(context);
        updateScreenSize();
        logXY();
    }

    /**
     * Recomputes all four resting positions before logging them; mVerticalX is set first because
     * computeVerticalY and computeHorizontalX both read it.
     */
    private void logXY(){
        computeVerticalX();
        computeVerticalY();
        computeHorizontalY();
        computeHorizontalX();

        Logger.info(LOG_TAG, "screenHeight = " + mScreenHeight);
        Logger.info(LOG_TAG, "mVerticalX = " + mVerticalX);
        Logger.info(LOG_TAG, "mVerticalY = " + mVerticalY);
        Logger.info(LOG_TAG, "mHorizontalY = " + mHorizontalY);
        Logger.info(LOG_TAG, "mHorizontalX = " + mHorizontalX);
        Logger.info(LOG_TAG, "mDist2Panel = " + mDist2Panel);
    }

    private void computeVerticalX(){
        mVerticalX = mCommentWindowX;
    }

    private void computeVerticalY(){
        // Places the bar above the panel by subtracting the margin, panel height, window height
        // and gap from mScreenHeight; for example, 1920 - (40 + 150 + 120 + 20) = 1590.
        mVerticalY = mScreenHeight - (mVerticalX + mBadgeWidth + getHeight() + mDist2Panel);
    }

    private void computeHorizontalX(){
        // Ends the comment box one margin before mScreenHeight; for example, 1080 - 600 - 40 =
        // 440.
        mHorizontalX = mScreenHeight - mCommentBoxWidth - mVerticalX;
    }

    private void computeHorizontalY(){
        // Puts the bar below the status bar, the panel height and the gap.
        mHorizontalY = mNavBarHeight + mBadgeWidth + mDist2Panel;
    }

    private void updateScreenSize(){
        // mScreenHeight takes the screen height when mIsLand is true and the width otherwise, and
        // mNoneScreenSize takes the other dimension.
        if (mIsLand){
            mScreenHeight = SystemUtils.getScreenHeight(context);
            mNoneScreenSize = SystemUtils.getScreenWidth(context);
        } else {
            mScreenHeight = SystemUtils.getScreenWidth(context);
            mNoneScreenSize = SystemUtils.getScreenHeight(context);
        }
    }

    private View createView(){
        View result = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_chat_input_window, null);
        sendButton = (ImageView) result.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.panel_send_icon);
        inputEditText = (EditText) result.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.panel_add_comment_et);
        progressBar = (ProgressBar) result.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.panel_send_loading);
        // Does nothing without a listener or with blank text; otherwise the spinner stays until
        // onSendSuccess or onSendFailed.
        sendButton.setOnClickListener(view -> {
            if (listener != null){
                String text = inputEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    showLoading(true);
                    listener.onSendText(text);
                }
            }
        });
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        // Every tap shows the cursor, but focus and the keyboard sequence start only when
        // mCanClick is true; clearing it at once makes taps during polling do nothing, and message
        // 1 is posted 100 ms after the window is made focusable.
        inputEditText.setOnClickListener(view -> {
            setCursorVisible(true);
            Logger.info(LOG_TAG,"onclick ....canClick = " + mCanClick);
            if (mCanClick){
                mCanClick = false;
                mCheckingInput = true;
                mPendingShow = true;
                setFocusableAndRefresh(true);
                handler.sendEmptyMessageDelayed(1, 100);
                if (listener != null) {
                    listener.onInputClicked();
                }
            }
        });
        setCursorVisible(false);
        updateSendButton();
        return result;
    }

    private void setCursorVisible(boolean isVisible){
        if (inputEditText != null){
            inputEditText.setCursorVisible(isVisible);
        }
    }

    /**
     * True hides the root view and false shows it.
     */
    public void setPanelHidden(boolean hidden){
        setRootVisibility(!hidden);
    }

    private void showSoftInput(){
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputEditText != null){
            inputMethodManager.showSoftInput(inputEditText,  0);
        }
    }

    private void hideSoftInput(){
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputEditText != null){
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    /**
     * Changes visibility only when it differs from the current state; hiding uses GONE.
     */
    private void setRootVisibility(boolean isVisible){
        if (rootView == null){
            return;
        }
        if (isVisible){
            if (rootView.getVisibility() != View.VISIBLE){
                rootView.setVisibility(View.VISIBLE);
            }
        } else {
            if (rootView.getVisibility() == View.VISIBLE){
                rootView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the window take focus and keyboard input, and refresh()
     * re-applies layoutParams so the change takes effect.
     */
    public void setFocusableAndRefresh(boolean focusable) {
        if (focusable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        refresh();
    }

    private void updateWindowPosition(){
        if (mIsLand) {
            setPosition(mVerticalX, mVerticalY);
        } else {
            setPosition(mHorizontalX, mHorizontalY);
        }
    }

    /**
     * Recomputes the positions for the new orientation, and mForceInterval gives the next keyboard
     * check the longer 1000 ms delay.
     */
    public void onOrientationChanged(boolean isLand){
        mIsLand = isLand;
        updateScreenSize();
        logXY();
        updateWindowPosition();
        refresh();
        mForceInterval = true;
    }

    /**
     * Clearing the input also disables send through the text watcher; once the keyboard is hidden,
     * a running poll sees height 0 and restores the bar.
     */
    public void onSendSuccess(ChatItem chatItem){
        showLoading(false);
        clearInput();
        hideSoftInput();
        LiveEventReporter.reportSendMessageSuccess();
    }

    /**
     * The typed text is kept, so the user can send it again.
     */
    public void onSendFailed(int what, Exception e){
        showLoading(false);
        ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_fail_to_send_comment);
        LiveEventReporter.reportSendMessageFailure(buildErrorMessage(what, e));
    }

    /**
     * Builds the report string from the failure code: each known code adds a fixed phrase, and
     * code 19 also adds the YouTube error reason, the exception message or a fallback. Any other
     * code gives an empty string.
     */
    private String buildErrorMessage(int what, Exception e){
        StringBuilder builder = new StringBuilder();
        switch (what){
            case 17:
                builder.append("live chat id is null");
                break;
            case 16:
                builder.append("need login");
                break;
            case 18:
                builder.append("result is null");
                break;
            case 19:
                builder.append("chat_send_error_");
                if (e instanceof YouTubeJsonResponseException){
                    YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
                    builder.append(wrapper.getReason());
                } else if (e != null) {
                    builder.append(e.getMessage());
                } else {
                    builder.append("Exception not know because exception is null");
                }
                break;
        }
        return builder.toString();
    }

    @Override
    public void show() {
        super.show();
        // A new handler is made on every show, and positions are recomputed because the screen
        // size may have changed since the last one.
        handler = createHandler();
        updateScreenSize();
        logXY();
        updateWindowPosition();
        refresh();
        mCanClick = true;
        mForceInterval = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing all pending messages stops the polling loop, so no message runs against a null
        // handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public void setListener(ChatInputListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
