/*
 * Shows a modal dialog built from a fixed layout with an optional title panel, message text or
 * custom content view, up to two buttons and a close icon, and keeps the spacing between these
 * parts consistent as each is shown or hidden. Each setter changes visibility and then recomputes
 * margins, so the current visibility of the title, close icon and buttons decides the spacing. The
 * nested builder stores settings in fields, and create() applies them to a new dialog in a fixed
 * order. Both show() paths do nothing when the Activity is finishing or the window token is bad.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CustomDialog extends Dialog {
    private TextView titleView;
    private View titlePanel;
    private TextView messageView;
    private FrameLayout contentPanel;
    private View container;
    protected TextView positiveButton;
    protected TextView negativeButton;
    private View buttonPanel;
    /**
     * Left margin of the positive button as read from the layout in the constructor; it is
     * reapplied as the gap between the two buttons only while both are visible.
     */
    private int buttonMargin = 0;
    private DialogInterface.OnClickListener closeListener;
    private ImageView closeButton;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Top margin of the content panel as read from the layout; updateContentMargin either restores
     * this value or replaces it with 0.
     */
    private int contentTopMargin = 0;
    /**
     * Divider that is made visible together with the title whenever title text is set.
     */
    private final View quickActionLine;

    public CustomDialog(Context context) {
        super(context, R.style.DurecTheme_CustomDialog);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_custom_dialog_layout);
        // Touches outside the dialog are ignored by default; the builder turns them on only when
        // the dialog is cancelable.
        setCanceledOnTouchOutside(false);
        container = findViewById(R.id.container);
        titleView = (TextView) findViewById(R.id.title);
        titlePanel = findViewById(R.id.title_panel);
        quickActionLine = findViewById(R.id.dugame_quickaction_line);
        messageView = (TextView) findViewById(R.id.message);
        contentPanel = (FrameLayout) findViewById(R.id.content_panel);

        positiveButton = (TextView) findViewById(R.id.pos_btn);
        negativeButton = (TextView) findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);

        closeButton = (ImageView) findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    // 5 identifies the close button
                    closeListener.onClick(CustomDialog.this, 5);
                } else {
                    // Without a close listener the icon cancels the dialog, which runs any
                    // OnCancelListener and then dismisses it.
                    cancel();
                }
            }
        });
        // Both margins are read before any setter changes layout params, so they hold the layout's
        // own values. The casts require the button and the content panel to sit inside a
        // LinearLayout.
        buttonMargin = ((LinearLayout.LayoutParams) positiveButton.getLayoutParams()).leftMargin;
        contentTopMargin = ((LinearLayout.LayoutParams) contentPanel.getLayoutParams()).topMargin;
    }

    @Override
    public void show() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An Activity that is finishing or destroyed can no longer host the window, so the
            // call returns without showing anything.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        try {
            // If the window token is no longer valid, the exception is swallowed and the dialog
            // stays hidden; the caller gets no signal.
            super.show();
        } catch (WindowManager.BadTokenException e) {
            // ignore
        }
    }


    /**
     * A null message hides the text view; any other string, including an empty one, makes the view
     * visible and sets the text.
     */
    public void setMessage(String message) {
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            if (messageView.getVisibility() != View.VISIBLE) {
                messageView.setVisibility(View.VISIBLE);
            }
            messageView.setText(message);
        }
    }

    @Override
    public void setTitle(int titleId) {
        String title = getContext().getString(titleId);
        setTitleText(title);
    }

    /**
     * A null title hides the whole title panel; otherwise the panel, text and divider are shown.
     * Both branches recompute the content margin because it depends on whether the panel is
     * visible.
     */
    public void setTitleText(String title) {
        if (title == null) {
            titlePanel.setVisibility(View.GONE);
            updateContentMargin();
        } else {
            if (titlePanel.getVisibility() != View.VISIBLE) {
                titlePanel.setVisibility(View.VISIBLE);
            }
            titleView.setVisibility(View.VISIBLE);
            quickActionLine.setVisibility(View.VISIBLE);
            titleView.setText(title);
            updateContentMargin();
        }
    }

    /**
     * Hides the message text and appends the view to the content panel, so a second call adds
     * another view next to the first instead of replacing it. A null view changes nothing.
     */
    public void setCustomView(View view) {
        if (view != null) {
            messageView.setVisibility(View.GONE);
            contentPanel.addView(view);
        }
    }

    public void setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        String positiveButtonText = getContext().getString(textId);
        setPositiveButton(positiveButtonText, listener);
    }

    public void setPositiveButton(String positiveButtonText, final DialogInterface.OnClickListener listener) {
        // Text is shown upper-cased. The left margin becomes the stored gap only if the negative
        // button is already visible, otherwise 0: with a 16 px layout margin, a lone positive
        // button sits flush and a pair keeps 16 px between them.
        if (positiveButtonText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonText.toUpperCase());

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();

            layoutParams.leftMargin = negativeButton.getVisibility() == View.VISIBLE ? buttonMargin : 0;
            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
            // The button panel is hidden only when neither button is still visible.
            if (negativeButton.getVisibility() != View.VISIBLE) {
                buttonPanel.setVisibility(View.GONE);
            }
        }

        // A null listener leaves the button's existing click handler in place, so the button may
        // do nothing when tapped.
        if (listener != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    public void setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        String negativeButtonTxt = getContext().getString(textId);
        setNegativeButton(negativeButtonTxt, listener);
    }


    public void setNegativeButton(String negativeButtonTxt, final DialogInterface.OnClickListener listener) {
        if (negativeButtonTxt != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonTxt.toUpperCase());

            // Showing the negative button restores the gap before the positive button; hiding it
            // sets that gap back to 0.
            if (positiveButton.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.leftMargin = buttonMargin;
            }
            buttonPanel.setVisibility(View.VISIBLE);

        } else {
            negativeButton.setVisibility(View.GONE);

            if (positiveButton.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.leftMargin = 0;
            } else {
                buttonPanel.setVisibility(View.GONE);
            }
        }

        // The handler is installed even when the button is hidden. With a null listener, a tap
        // dismisses the dialog without running any cancel listener.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    CustomDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Only replaces the label. Unlike setNegativeButton, it does not upper-case the text, change
     * visibility or set a listener.
     */
    public void setNegativeButtonText(int textId) {
        String negativeButtonTxt = getContext().getString(textId);
        negativeButton.setText(negativeButtonTxt);
    }

    public void setCloseVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateContentMargin();
    }

    /**
     * Only DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2) are recognised. Any other
     * value, such as the builder's default of 0, leaves both buttons unchanged. The chosen button
     * gets the reversed background and text colours.
     */
    public void setButtonTheme(int which) {
        TextView button = null;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            button = positiveButton;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            button = negativeButton;
        }
        if (button != null) {
            Resources resources = button.getResources();
            button.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_common_ok_btn_bg_reverse);
            button.setTextColor(resources.getColorStateList(R.color.durec_common_ok_btn_text_color_reverse));
        }
    }

    public void setTitleVisible(boolean b) {
        titlePanel.setVisibility(b ? View.VISIBLE : View.GONE);
        updateContentMargin();
    }

    /**
     * Holds every option in a plain field and touches no views until create(), so the setters can
     * be called in any order.
     */
    public static class CustomDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private boolean closeVisible;
        private int width;
        private int height;
        private View customView;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnCancelListener cancelListener;
        private int buttonTheme;
        private boolean flattenCard;
        private float dimAmount; // 屏幕外部的亮度 0-1
        private int gravity; // 位置 有是，上下左右的xml中gravity类型
        private int windowAnimations;

        public CustomDialogBuilder(Context context) {
            this.context = context;
            closeVisible = false;
            cancelable = false;
            // -100 marks width and height as unset, because create() applies only positive pixel
            // sizes or -1 and -2, which are the LayoutParams values MATCH_PARENT and WRAP_CONTENT.
            width = -100;
            height = -100;
            // A value of -1 leaves dim amount, gravity and window animations unset, because
            // create() applies them only when they are above 0.
            dimAmount = -1;
            gravity = -1;
            windowAnimations = -1;
        }

        public CustomDialogBuilder setMessage(int messageTextId) {
            // The resource text is cast to String, so the id must hold plain, unstyled text or the
            // cast fails.
            message = (String) context.getText(messageTextId);
            return this;
        }


        public CustomDialogBuilder setTitle(int textId) {
            title = (String) context.getText(textId);
            return this;
        }


        public CustomDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CustomDialogBuilder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }


        public CustomDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialogBuilder setPositiveButton(
                int textId, final DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is pressed.
         * <p>
         * null listener will dismiss the dialog
         *
         * @param textId The resource id of the text to display in the negative button
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public CustomDialogBuilder setNegativeButton(
                int textId, final DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public CustomDialogBuilder setButtonTheme(int which) {
            this.buttonTheme = which;
            return this;
        }

        public CustomDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public CustomDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public CustomDialogBuilder setCloseVisible(boolean closeVisible) {
            this.closeVisible = closeVisible;
            return this;
        }

        public CustomDialogBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public CustomDialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public CustomDialogBuilder setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }

        public CustomDialogBuilder setFlattenCard(boolean flatten) {
            this.flattenCard = flatten;
            return this;
        }


        public CustomDialog create() {
            return create(context);
        }

        /**
         * Settings are applied in a fixed order. The message comes before the custom view, so a
         * custom view hides the message when both are given. The positive button is set before the
         * negative one, so setNegativeButton can add the gap between them.
         */
        public CustomDialog create(Context context) {
            CustomDialog dialog = new CustomDialog(context);

            if (message != null) {
                dialog.setMessage(message);
            }
            if (title != null) {
                dialog.setTitleText(title);
            }
            if (positiveText != null) {
                dialog.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setNegativeButton(negativeText, negativeListener);
            }
            if (customView != null) {
                dialog.setCustomView(customView);
            }

            // When setButtonTheme was never called, this passes the default 0, which matches
            // neither button constant and changes nothing.
            dialog.setButtonTheme(buttonTheme);

            dialog.setCloseVisible(closeVisible);
            // With the default of false, the back key and outside touches both leave the dialog
            // open.
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            // For example, a width of 600 or -1 is applied, while the unset default of -100, or 0,
            // is skipped.
            if (width > 0 || width == -1 || width == -2) {
                dialog.setWidth(width);
            }
            if (height > 0 || height == -1 || height == -2) {
                dialog.setHeight(height);
            }
            // This block and the two after it run only when a positive value has been stored, so
            // the -1 defaults, and a gravity of 0, leave the window as it is.
            if (dimAmount > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = dimAmount;
                    window.setAttributes(params);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
            if (gravity > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.gravity = gravity;
                    window.setAttributes(params);
                }
            }

            if (windowAnimations > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setWindowAnimations(windowAnimations);
                }
            }

            if (flattenCard) {
                dialog.flattenCard();
            }

            return dialog;
        }

        /**
         * Builds and shows the dialog in one step, and returns it even when showing failed so
         * callers can still dismiss or inspect it.
         */
        public CustomDialog show() {
            CustomDialog dialog = create();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                // ignore
            }
            return dialog;
        }
    }

    /**
     * Sizes the card container rather than the window; values other than positive pixels, -1 or -2
     * are ignored.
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
     * FLAG_DIM_BEHIND is added so the amount takes effect: 0 leaves the background undimmed and 1
     * makes it fully dark.
     */
    public void setDimAmount(float dimAmount) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = dimAmount;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = gravity;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void setWindowAnimations(int windowAnimations) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(windowAnimations);
        }
    }

    /**
     * The margin is set directly, so a later title or close-icon change runs updateContentMargin
     * and overwrites it with 0 or the layout value.
     */
    public void setContentTopMargin(int margin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentPanel.getLayoutParams();
        layoutParams.topMargin = margin;
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        contentPanel.setPadding(left, top, right, bottom);
    }

    public void flattenCard() {
        // The container must be a CardView or the cast throws. Elevation, rounded corners and card
        // colour are removed so the dialog draws as a flat rectangle.
        CardView cardView = (CardView) container;
        cardView.setCardElevation(0f);
        cardView.setPreventCornerOverlap(false);
        cardView.setRadius(0f);
        cardView.setBackgroundColor(0);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // The listener is kept so that getOnDismissListener can return it, since Dialog has no
        // getter for it.
        this.dismissListener = listener;
        super.setOnDismissListener(listener);
    }

    public OnDismissListener getOnDismissListener() {
        return dismissListener;
    }

    // 1 selects the positive button, 2 the negative one
    public void setButtonEnabled(int which, boolean enabled) {
        // Any value other than 1 or 2 is ignored.
        if (which == 1) {
            positiveButton.setEnabled(enabled);
        } else if (which == 2) {
            negativeButton.setEnabled(enabled);
        }
    }

    /**
     * Keeps the layout's top margin above the content unless the title panel is hidden and the
     * close icon is shown, in which case the margin drops to 0. With a 20 px layout margin: title
     * shown gives 20, title hidden with close shown gives 0, and both hidden gives 20.
     */
    private void updateContentMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentPanel.getLayoutParams();
        int margin = 0;
        if (titlePanel.getVisibility() == View.VISIBLE) {
            margin = contentTopMargin;
        } else {
            if (closeButton.getVisibility() == View.VISIBLE) {
                margin = 0;
            } else {
                margin = contentTopMargin;
            }
        }

        params.topMargin = margin;
    }
}
