/*
 * Full-screen, non-cancellable dialog with a message and two buttons, whose layout and ids are
 * found by name. Views are bound in onCreate, which runs on the first show, so the text setters
 * only work after show. Clicks are forwarded to the listener as onGrant or onLater, and the
 * listener decides whether to dismiss.
 */
package com.rentarix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * 弹框显示
 *
 */

public class RentaRixDialog extends Dialog implements View.OnClickListener {

    private RentaRixDialogListener listener;
    private int viewGrantId;
    private int viewLaterId;
    private TextView mTextMessage;
    private Button mGrantButton;


    public RentaRixDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns this for chaining; with a null listener, button clicks do nothing.
     */
    public RentaRixDialog setListener(RentaRixDialogListener l) {
        listener = l;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContext().getResources().getIdentifier("appmix_dialog", "layout",
                getContext().getPackageName()));
        viewGrantId = getContext().getResources().getIdentifier("grant_button", "id",
                getContext().getPackageName());
        viewLaterId = getContext().getResources().getIdentifier("later_button", "id",
                getContext().getPackageName());

        findViewById(viewGrantId).setOnClickListener(this);
        mGrantButton = (Button) findViewById(viewGrantId);
        findViewById(viewGrantId).setOnClickListener(this);
        findViewById(viewLaterId).setOnClickListener(this);

        mTextMessage = (TextView) findViewById(getContext().getResources().getIdentifier("text_message", "id",
                getContext().getPackageName()));

        // Back and outside touches cannot close it, so only the listener's button handling does.
        setCancelable(false);
    }

    public RentaRixDialog setTextMessage(String message) {
        mTextMessage.setText(message);
        return this;
    }

    public RentaRixDialog setGrantButtonMessage(String message) {
        mGrantButton.setText(message);
        return this;
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by the ids resolved in onCreate.
        if (view.getId() == viewGrantId) {

            if (listener != null) {
                listener.onGrant(this);
            }

        } else if (view.getId() == viewLaterId) {

            if (listener != null) {
                listener.onLater(this);
            }
        }
    }

    @Override
    public void show() {
        try {
            // The window is made transparent before showing and stretched to fill the screen
            // afterwards; a failure in either step is printed and the dialog still shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.show();
        try {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
