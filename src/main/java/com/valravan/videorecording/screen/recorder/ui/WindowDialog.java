/*
 * Shows a card-style dialog as its own full-screen, dimmed window that is added straight to the
 * WindowManager. The builder gathers texts, listeners and flags, and create() passes them through
 * the public setters. show() and dismiss() add and remove the view, and the showing flag makes
 * each happen once. The close button, a touch outside, the back key and the home-key broadcast all
 * end in cancel(), which calls the cancel listener and then dismiss(). One
 * WindowManager.LayoutParams instance holds the window settings; setters change it, and
 * updateLayout pushes it to the window only while shown.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Dialog-style view that is shown directly in a system window through the WindowManager.
 */
public class WindowDialog extends FrameLayout {
    /**
     * The positive, negative and close buttons all use this one interface, so a single instance
     * given to several buttons tells them apart by the which value.
     */
    public interface WindowDialogOnClickListener {
        /**
         * This method will be invoked when a button in the dialog is clicked.
         *
         * @param dialog the dialog that received the click
         * @param which  the button that was clicked: -1 positive, -2 negative, 5 close
         */
        void onClick(WindowDialog dialog, int which);
    }

    public interface WindowDismissListener {
        /**
         * This method will be invoked when the dialog is dismissed
         *
         * @param dialog the dialog that was dismissed
         */
        void onDismiss(WindowDialog dialog);
    }

    /**
     * cancel() always goes on to dismiss(), so when the view was showing both listeners hear of
     * it, the cancel listener first.
     */
    public interface WindowCancelListener {
        /**
         * This method will be invoked when the dialog is canceled
         *
         * @param dialog the dialog that was canceled
         */
        void onCancel(WindowDialog dialog);
    }

    private TextView titleView;
    private View titlePanel;
    private TextView messageView;
    private FrameLayout contentPanel;
    private View container;
    private TextView positiveButton;
    private TextView negativeButton;
    private View buttonPanel;
    /**
     * This is the positive button's left margin as read from the layout. The button setters put it
     * back when both buttons are visible and set it to 0 when the positive button is alone.
     */
    private int buttonMargin = 0;
    /**
     * When this is null, the close button cancels the view. When it is set, it replaces that
     * default, and the listener must dismiss the view itself if the view should go.
     */
    private WindowDialogOnClickListener closeListener;
    protected final WindowManager windowManager;
    /**
     * The same instance is used by every addView and updateViewLayout call, so setter changes made
     * before show() are not lost.
     */
    private WindowManager.LayoutParams layoutParams;
    private boolean showing = false;
    private View closeButton;
    private WindowDismissListener dismissListener;
    private WindowCancelListener cancelListener;
    /**
     * This one flag controls both a touch outside the card and the back key.
     */
    private boolean cancelOnTouchOutside;
    private View quickActionLine;
    private BroadcastReceiver homeKeyReceiver;
    /**
     * The receiver reads this on every broadcast, so it can be changed while the view is showing.
     */
    private boolean cancelWhenHomeKey;

    public WindowDialog(Context context) {
        super(context);

        // ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra. The view cancels only when that
        // reason is "homekey" and cancelWhenHomeKey is set.
        homeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra("reason");
                    if (cancelWhenHomeKey && TextUtils.equals(reason, "homekey")) {
                        cancel();
                    }
                }
            }
        };

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window params must exist before anything calls updateLayout or show, which read
        // them.
        initLayoutParams();
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_custom_dialog_layout);
        // initViews looks up children of the layout inflated on the line above, so it has to come
        // after it. In the other order every findViewById would return null.
        initViews();
    }

    private void initViews() {
        container = findViewById(R.id.container);
        titleView = (TextView) findViewById(R.id.title);
        titlePanel = findViewById(R.id.title_panel);

        closeButton = findViewById(R.id.dialog_close);
        // This listener is attached once, here. The click reads closeListener when it happens, so
        // setOnCloseListener can still change the behaviour later.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    // 5 identifies the close button
                    closeListener.onClick(WindowDialog.this, 5);
                } else {
                    cancel();
                }
            }
        });
        messageView = (TextView) findViewById(R.id.message);
        contentPanel = (FrameLayout) findViewById(R.id.content_panel);
        positiveButton = (TextView) findViewById(R.id.pos_btn);
        negativeButton = (TextView) findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);
        quickActionLine = findViewById(R.id.dugame_quickaction_line);
        // The margin is read before any setter can set it to zero, which makes it the only record
        // of the gap between the two buttons.
        buttonMargin = ((LinearLayout.LayoutParams) positiveButton.getLayoutParams()).leftMargin;
    }

    private void initLayoutParams() {
        // The window fills the screen so that outside touches and back presses reach this view.
        // The card itself is centred inside it.
        layoutParams = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.RGBA_8888);
        // This is the default dim. The builder and setDimAmount only replace it with positive
        // values.
        layoutParams.dimAmount = 0.5f;
        layoutParams.windowAnimations = R.style.durec_common_dialog_anim;
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Subclasses may override this. It runs from the superclass constructor by way of
     * initLayoutParams, so an override runs before the subclass's own field initialisers.
     */
    protected int getWindowType() {
        return ChannelManager.getHandler().getOpCode(getContext());
    }

    /**
     * The receiver lives exactly as long as the view is attached. It is registered here and
     * unregistered on detach, so a view that is added again registers again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerHomeKeyReceiver();
    }

    private void registerHomeKeyReceiver() {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver is registered on the context given to the constructor, and the same context
        // is used to unregister it.
        getContext().registerReceiver(homeKeyReceiver, homeFilter);
    }

    /**
     * Unregistering something that is not registered throws IllegalArgumentException, so failures
     * are only logged.
     */
    private void unregisterHomeKeyReceiver() {
        try {
            getContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            Logger.info("dpdg", "unregisterHomeKeyReceiver error:" + e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    private void setContentView(View view) {
        // Inflating with this view as root gives the card FrameLayout params taken from its XML.
        // So the wrap-content fallback with resource side margins is used only for a view built
        // without params.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.durec_common_dialog_out_margin), 0, getResources().getDimensionPixelSize(R.dimen.durec_common_dialog_out_margin), 0);
        }
        // The card is centred whether its params came from the XML or from the fallback.
        params.gravity = Gravity.CENTER;
        // The card consumes every touch so that taps inside it do not reach onTouchEvent below and
        // cancel the view.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(view,
                params);
    }

    private void setContentView(int resId) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the view is added only once, by setContentView(View), which
        // also puts the touch listener on it.
        View view = inflater.inflate(resId, this, false);
        setContentView(view);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is tied to the touch-outside flag: it cancels only when
        // cancelOnTouchOutside is set.
        if (cancelOnTouchOutside && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        // Every other key, and the back key when the flag is off, goes through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is consumed even when it does not cancel, so nothing behind the full-screen
        // window gets it.
        if (cancelOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
        }
        return true;
    }

    /**
     * The flag is set before addView, so if addView fails, showing stays true. After that, further
     * show calls do nothing and dismiss calls removeView, which fails and is ignored.
     */
    public synchronized void show() {
        if (!showing) {
            showing = true;
            try {
                // Adding the view attaches it, so onAttachedToWindow runs and the home-key
                // receiver is registered.
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dismiss listener runs only after removeView succeeds; an exception from removeView or
     * from the listener is swallowed.
     */
    public void dismiss() {
        if (showing) {
            // The flag is cleared before removal, so a dismiss() called again from the dismiss
            // listener finds it false and does nothing.
            showing = false;
            try {
                // Removing the view detaches it, and onDetachedFromWindow unregisters the
                // receiver.
                windowManager.removeView(this);
                if (dismissListener != null) {
                    dismissListener.onDismiss(this);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Has an effect only while shown; before that, changed params are used by the first addView.
     */
    public void updateLayout() {
        if (showing) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                Logger.warn("dpdg", "refresh failed: " + e.getMessage());
            }
        }
    }

    /**
     * The cancel listener runs before the view is removed, and it runs even if the view is not
     * showing.
     */
    public void cancel() {
        // A cancel listener that calls dismiss() itself is harmless: the dismiss() that follows
        // finds showing already false and does nothing.
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
        dismiss();
    }

    public void setMessage(int messageId) {
        // The resource id is turned into a string and then follows the String overload.
        setMessage(getContext().getString(messageId));
    }

    public void setMessage(String message) {
        // Null hides the message view. Any other text makes it visible again and shows the text,
        // so a hidden message can be brought back.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            if (messageView.getVisibility() != View.VISIBLE) {
                messageView.setVisibility(View.VISIBLE);
            }
            messageView.setText(message);
        }
    }

    public void setTitle(String title) {
        // Null hides the whole title panel. Non-null text also forces the title view and the line
        // under it to be visible, whatever the layout gave them.
        if (title == null) {
            titlePanel.setVisibility(View.GONE);
        } else {
            if (titlePanel.getVisibility() != VISIBLE) {
                titlePanel.setVisibility(VISIBLE);
            }
            titleView.setVisibility(VISIBLE);
            quickActionLine.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setView(View view) {
        // The custom view takes the message's place. Each call adds one more child to the content
        // panel, and a view that already has a parent makes addView throw IllegalStateException.
        if (view != null) {
            messageView.setVisibility(View.GONE);
            contentPanel.addView(view);
        }
    }

    public static class WindowDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private boolean closeVisible;
        private int width;
        private int height;
        private int windowType;
        private View view;
        private boolean cancelOnTouchOutside;
        private WindowDialogOnClickListener positiveListener;
        private WindowDialogOnClickListener negativeListener;
        private WindowCancelListener cancelListener;
        private WindowDismissListener dismissListener;
        private float dimAmount; // 屏幕外部的亮度 0-1
        private int gravity; // 位置 有是，上下左右的xml中gravity类型
        private int windowAnimations;
        private boolean flattenCard;
        private boolean cancelWhenHomeKey;

        public WindowDialogBuilder(Context context) {
            this.context = context;
            cancelOnTouchOutside = false;
            // -100 means unset. It cannot be -1 or -2, because those are MATCH_PARENT and
            // WRAP_CONTENT and are valid sizes.
            width = -100;
            height = -100;
            windowType = -1;
            dimAmount = -1;
            // -1 means unset here because 0 is a real gravity value (Gravity.NO_GRAVITY), and
            // create() applies any value of 0 or more.
            gravity = -1;
            windowAnimations = -1;
            flattenCard = false;
            cancelWhenHomeKey = false;
        }

        public WindowDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public WindowDialogBuilder setPositiveButton(
                int textId, final WindowDialogOnClickListener listener) {
            // getText returns a CharSequence, so the string resource must be plain text for this
            // cast to a String to succeed.
            this.positiveText = (String) context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public WindowDialogBuilder setNegativeButton(
                int textId, final WindowDialogOnClickListener listener) {
            this.negativeText = (String) context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public WindowDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.cancelOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public WindowDialogBuilder setOnCancelListener(WindowCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public WindowDialogBuilder setOnDismissListener(WindowDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }


        public WindowDialogBuilder setCloseVisible(boolean closeVisible) {
            this.closeVisible = closeVisible;
            return this;
        }

        public WindowDialogBuilder setCancelWhenHomeKeyDown(boolean cancelWhenHomeKeyDown) {
            this.cancelWhenHomeKey = cancelWhenHomeKeyDown;
            return this;
        }

        public WindowDialog create() {
            // The dialog is built with the context the builder was created with.
            return create(context);
        }

        /**
         * The dialog view uses the context passed in here. The builder's own context has already
         * been used to read the button texts.
         */
        public WindowDialog create(Context context) {
            WindowDialog dialog = new WindowDialog(context);

            if (message != null) {
                dialog.setMessage(message);
            }
            if (title != null) {
                dialog.setTitle(title);
            }
            if (positiveText != null) {
                dialog.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setNegativeButton(negativeText, negativeListener);
            }
            if (view != null) {
                dialog.setView(view);
            }

            // This is always applied, so the builder's false default turns off cancelling on a
            // touch outside and on the back key.
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);

            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }


            // This is always applied, so the close button is hidden unless setCloseVisible(true)
            // was called.
            dialog.setCloseVisible(closeVisible);

            // For example, the default -100 fails all three tests, so the card keeps its XML
            // width. The value -2 passes and makes the card wrap its content.
            if (width > 0 || width == -1 || width == -2) {
                dialog.setWidth(width);
            }
            if (height > 0 || height == -1 || height == -2) {
                dialog.setHeight(height);
            }
            if (windowType > 0) {
                dialog.setWindowType(windowType);
            }
            if (dimAmount > 0) {
                dialog.setDimAmount(dimAmount);
            }
            // Unlike the other settings, gravity 0 is applied here. But no builder setter sets
            // gravity, dimAmount, width, height, type or animations, so the defaults always reach
            // these checks.
            if (gravity >= 0) {
                dialog.setGravity(gravity);
            }
            if (windowAnimations > 0) {
                dialog.setWindowAnimations(windowAnimations);
            }

            if (flattenCard) {
                dialog.flattenCard();
            }
            // This is always applied, so the home key cancels only when
            // setCancelWhenHomeKeyDown(true) was called.
            dialog.setCancelWhenHomeKeyDown(cancelWhenHomeKey);

            return dialog;
        }

        public WindowDialog show() {
            // The builder's own context is used, as in create().
            WindowDialog dialog = create();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                // ignore
            }

            // The dialog is returned so the caller can dismiss it or change it later.
            return dialog;
        }
    }

    /**
     * This sets the card's width, not the window's, which stays full screen. For example, 300
     * gives a card 300 pixels wide centred in the window. Other negative values and 0 are ignored.
     */
    public void setWidth(int width) {
        if (width > 0 || width == -1 || width == -2) {
            container.getLayoutParams().width = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0 || height == -1 || height == -2) {
            container.getLayoutParams().height = height;
        }
    }

    /**
     * Same rules as CustomDialog, except the text is used as given, not in upper case.
     */
    public void setPositiveButton(String positiveButtonText, final WindowDialogOnClickListener listener) {
        if (positiveButtonText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonText);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();

            // For example, if the negative button is already visible the positive button gets
            // buttonMargin as its gap. If not, it gets 0, so a lone button has no gap.
            layoutParams.leftMargin = negativeButton.getVisibility() == View.VISIBLE ? buttonMargin : 0;
            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
            if (negativeButton.getVisibility() != View.VISIBLE) {
                buttonPanel.setVisibility(View.GONE);
            }
        }

        // A null listener leaves any click listener set earlier on the positive button in place.
        if (listener != null) {
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(WindowDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    /**
     * The negative click listener is always replaced; a null listener makes the button dismiss
     * without calling the cancel listener.
     */
    public void setNegativeButton(String negativeButtonTxt, final WindowDialogOnClickListener listener) {
        if (negativeButtonTxt != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonTxt);

            // When the negative button appears after the positive one, the gap is put back. The
            // buttons can therefore be set in either order and still end with the same margins.
            if (positiveButton.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.leftMargin = buttonMargin;
            }

            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);

            // With the negative button gone, a visible positive button loses its gap. If neither
            // button is visible, the whole panel is hidden.
            if (positiveButton.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.leftMargin = 0;
            } else {
                buttonPanel.setVisibility(View.GONE);
            }
        }

        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(WindowDialog.this, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    WindowDialog.this.dismiss();
                }
            }
        });
    }

    public void setCanceledOnTouchOutside(boolean cancelOnTouchOutside) {
        // The key and touch handlers read this on every event, so it takes effect even while the
        // view is showing.
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    public void setOnCancelListener(WindowCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCloseVisible(boolean visible) {
        // The view stays in the layout either way. Only its visibility changes, so its click
        // listener is kept.
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnCloseListener(WindowDialogOnClickListener listener) {
        // The listener gets 5 as its which value and replaces the default cancel on the close
        // button.
        closeListener = listener;
    }

    /**
     * Type changes take effect at once only while the view is showing; otherwise they are used at
     * the next show.
     */
    public void setWindowType(int windowType) {
        // Values of 0 or below are ignored, so the type from getWindowType is kept.
        if (windowType > 0) {
            layoutParams.type = windowType;
            updateLayout();
        }
    }

    public void setDimAmount(float amount) {
        // Values of 0 or below are ignored, so this setter cannot turn off the dim.
        // FLAG_DIM_BEHIND is set in initLayoutParams either way.
        if (amount > 0) {
            layoutParams.dimAmount = amount;
            updateLayout();
        }
    }

    public void setGravity(int gravity) {
        // Any value is accepted, 0 included. With the full-screen window this affects where the
        // window is placed, not where the card sits inside it.
        layoutParams.gravity = gravity;
        updateLayout();
    }

    public void setWindowAnimations(int windowAnimations) {
        // Window animations are read when the window is added or removed. A change therefore shows
        // up at the next show or dismiss.
        layoutParams.windowAnimations = windowAnimations;
        updateLayout();
    }

    public void flattenCard() {
        // The container from the layout must be a CardView, or this cast throws
        // ClassCastException.
        CardView cardView = (CardView) container;
        cardView.setCardElevation(0f);
        cardView.setPreventCornerOverlap(false);
        cardView.setRadius(0f);
        // Colour 0 is fully transparent. Together with zero elevation and zero radius this removes
        // the card's shadow, corners and fill.
        cardView.setBackgroundColor(0);
    }

    public void setCancelWhenHomeKeyDown(boolean cancelWhenHomeKeyDown) {
        this.cancelWhenHomeKey = cancelWhenHomeKeyDown;
    }

    public void setOnDismissListener(WindowDismissListener listener) {
        // The listener runs only after a successful removeView, whether it was reached by
        // dismiss() directly or through cancel().
        this.dismissListener = listener;
    }
}
