/*
 * Builds a message-plus-refresh view from the no-network layout at construction. Taps on the
 * refresh text go to one OnRefreshClickListener, which can be swapped or cleared at any time.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class DuReTryView extends RelativeLayout {
    private TextView messageView;
    private OnRefreshClickListener refreshListener;

    @SuppressWarnings("unused")
    public DuReTryView(Context context) {
        this(context, null);
    }

    public DuReTryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.durec_no_network_view, this);
        TextView refreshView = (TextView) findViewById(R.id.refresh);
        messageView = (TextView) findViewById(R.id.msg);
        // The listener is read at click time, so one set after construction still receives taps.
        // With no listener set, the tap is ignored.
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    /**
     * Changes only the message text; the refresh label keeps its value from the layout.
     */
    public void setTitle(String message) {
        messageView.setText(message);
    }

    public void setOnRefreshClickListener(OnRefreshClickListener l) {
        refreshListener = l;
    }

    /**
     * Callback for the refresh tap, called on the UI thread that delivers the click.
     */
    public static interface OnRefreshClickListener {
        void onRefresh();
    }
}
