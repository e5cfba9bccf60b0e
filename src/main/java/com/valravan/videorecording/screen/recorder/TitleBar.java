/*
 * Wraps a title bar view found in an activity and exposes chainable setters for its title text, an
 * extra icon with its click handler, and the back button's handler.
 */
package com.valravan.videorecording.screen.recorder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public final class TitleBar {
    private TextView titleView;
    private View rootView;
    private ImageView iconView;
    /**
     * No-op listener, so the back click never has to check for null; passing null to
     * setBackListener restores it.
     */
    private static final BackListener EMPTY_LISTENER = () -> {
    };
    private BackListener backListener = EMPTY_LISTENER;

    private TitleBar(View root) {
        rootView = root;
        titleView = (TextView) root.findViewById(R.id.durec_title);
        iconView = (ImageView) root.findViewById(R.id.durec_icon);
        // backListener is read when the click happens, so a later setBackListener call takes
        // effect without rebinding the click.
        root.findViewById(R.id.durec_back).setOnClickListener(v -> {
            backListener.onBackPressed();
        });
    }


    public static TitleBar from(Activity activity) {
        // The activity's content must already contain the title bar view with back, title and icon
        // children, since the constructor looks them up straight away.
        return new TitleBar(activity.findViewById(R.id.durec_title_bar));
    }

    public TitleBar setTitle(int title) {
        titleView.setText(title);
        return this;
    }

    public TitleBar setBackListener(BackListener listener) {
        if (listener == null) {
            backListener = EMPTY_LISTENER;
        } else {
            backListener = listener;
        }
        return this;
    }

    public TitleBar setIcon(int icon, View.OnClickListener listener) {
        iconView.setImageResource(icon);
        iconView.setOnClickListener(listener);
        // Forced visible here regardless of the visibility set in the layout.
        iconView.setVisibility(View.VISIBLE);
        return this;
    }


    public interface BackListener {
        void onBackPressed();
    }
}
