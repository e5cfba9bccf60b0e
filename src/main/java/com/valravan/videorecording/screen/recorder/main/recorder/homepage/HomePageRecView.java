/*
 * A tappable home-page card that starts or stops screen recording and shows the elapsed time.
 * Every constructor inflates the layout through setup. setup wires a click handler that acts on
 * the cached state field, then creates a HomePageRecController whose listener updates that field
 * and the card's look. Because the controller pushes the current state as soon as its listener is
 * set, the card matches a recording already in progress. release detaches the controller's
 * callbacks from the recorder.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.homepage;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow.GuideBubbleItem;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class HomePageRecView extends FrameLayout {
    private View normalButton;
    private View recordingButton;
    private CardView cardView;
    private TextView timeText;

    /**
     * Created in setup, so it is non-null once any constructor returns.
     */
    private HomePageRecController controller;
    // 0 stopped, 1 countdown, 2 recording
    private int state;

    public HomePageRecView(@NonNull Context context) {
        super(context);

        setup(context);
    }

    public HomePageRecView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public HomePageRecView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(context);
    }

    private void setup(Context context) {
        // The layout is inflated into this view itself, so the findViewById calls below find its
        // children.
        inflate(context, com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_home_page_rec_view, this);

        cardView = findViewById(R.id.durec_home_recorder_cardview);
        normalButton = findViewById(R.id.durec_home_recorder_button_normal);
        recordingButton = findViewById(R.id.durec_home_recorder_button_recording);
        timeText = findViewById(R.id.durec_home_recorder_time);
        // The whole card is the click target, not just the buttons inside it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a live stream is active, both start and stop taps are refused with a
                // toast.
                if (LiveStatus.living) {
                    ToastUtil.showLongToastRes(R.string.durec_can_not_record_while_live);
                    return;
                }

                // In state 1 (countdown) a tap falls through and does nothing; the listener also
                // makes the view unclickable in that state.
                if (state == 0) {
                    controller.start();
                    ReportUtils.reportKeyValue("record_details", "record_start", "homepage");
                    EventReporter.clickRecordStart("home_page");
                } else if (state == 2) {
                    controller.stop();
                    ReportUtils.reportKeyValue("record_details", "record_stop", "homepage");
                    EventReporter.clickRecordStop("home_page");
                }
            }
        });

        // The controller is created after the views are found because setListener calls
        // onStateChanged and onTimeChanged immediately, and those touch timeText and the buttons.
        controller = new HomePageRecController();
        controller.setListener(new HomePageRecController.Listener() {
            @Override
            public void onStateChanged(final int state) {
                // The state field is written inside the posted Runnable, so until that Runnable
                // runs, a tap still sees the previous state.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is qualified because the parameter of the same name shadows
                        // it.
                        HomePageRecView.this.state = state;

                        if (state == 0) {
                            setClickable(true);
                            // Returning to stopped resets the time text to a zero duration,
                            // whatever time was last shown.
                            timeText.setText(TimeUtils.formatDurationShort(0));

                            cardView.setCardBackgroundColor(Color.parseColor("#f03958"));
                            normalButton.setVisibility(VISIBLE);
                            recordingButton.setVisibility(GONE);
                        } else if (1 == state) {
                            // Countdown only disables clicks; the card color and button visibility
                            // stay as they were.
                            setClickable(false);
                        } else if (2 == state) {
                            setClickable(true);

                            cardView.setCardBackgroundColor(Color.parseColor("#ce1f3c"));
                            normalButton.setVisibility(GONE);
                            recordingButton.setVisibility(VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onTimeChanged(String text) {
                // Unlike onStateChanged, the text is set directly on the calling thread, without
                // posting.
                timeText.setText(text);
            }
        });
    }

    /**
     * Shows a one-item guide bubble anchored to this view with TOP gravity, its width capped by a
     * dimension resource.
     */
    public void showGuide() {
        Context context = getContext();

        GuideBubbleWindow guideWindow = new GuideBubbleWindow(context);

        GuideBubbleItem guideItem = new GuideBubbleItem.GuideBubbleItemBuilder()
                .setText(getResources().getString(R.string.durec_guide_record_floating_window))
                .setGravity(Gravity.TOP)
                .setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.durec_guide_view_max_width))
                .setView(this)
                .build();
        guideWindow.addItem(guideItem);
        guideWindow.show();
    }

    public void release() {
        // Only the controller's recorder callbacks are released; the view's own click listener
        // stays.
        if (controller != null) {
            controller.release();
        }
    }
}
