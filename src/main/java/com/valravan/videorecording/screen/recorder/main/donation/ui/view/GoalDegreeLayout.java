/*
 * Builds a goal widget that inflates a layout holding a name label, a value label, a progress
 * degree view and an arrow that toggles a horizontally scaled region. Callers configure it through
 * GoalWidget: setType picks the label text, arrow drawable, degree mode and highlight colour,
 * setGoalValue stores the target, and setCurrentValue renders "current/goal" with the current part
 * coloured. Clicking the arrow does not change the view itself; it reports the collapsed state to
 * the listener, which is expected to call setExpanded back.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Goal widget showing the progress in a degree view; clicking the arrow
 * notifies the state listener, which expands or collapses the value region.
 */
public class GoalDegreeLayout extends FrameLayout implements GoalWidget {

    private TextView nameText, valueText;
    private ImageView arrowImage;
    private View extensibleRegion;
    private GoalWidget.GoalStateListener stateListener;
    private GoalDegreeView degreeView;
    /**
     * Highlight colour for the current value; only setType assigns it, so setType should run
     * before setCurrentValue.
     */
    private int color;
    private String goalValue, currentValue;

    public GoalDegreeLayout(Context context) {
        this(context, null);
    }

    public GoalDegreeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalDegreeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {
        inflate(getContext(), R.layout.durec_live_goal_degree_style_layout, this);
        // setStateListener must be called before the first click, since the handler calls the
        // listener directly; the lambda reads arrowImage only when clicked, after it is assigned
        // below.
        findViewById(R.id.goal_degree_style_arrow_container).setOnClickListener(view -> {
                // The arrow is selected exactly when the region is collapsed (see setExpanded), so
                // this reports the present state, not the requested one.
                boolean isCollapsed = arrowImage.isSelected();
                stateListener.onStateChanged(isCollapsed);
            }
        );

        arrowImage = (ImageView) findViewById(R.id.goal_degree_style_arrow);
        extensibleRegion = findViewById(R.id.goal_degree_extensible_region);
        // Pinning the pivot to the left edge makes the scaleX animation grow and shrink from the
        // left instead of the centre.
        extensibleRegion.setPivotX(0);
        degreeView = (GoalDegreeView) findViewById(R.id.goal_degree_view);
        nameText = (TextView) findViewById(R.id.goal_degree_name);
        valueText = (TextView) findViewById(R.id.goal_degree_value);
    }

    /**
     * The new params replace the degree view's old ones outright, so any margins or weight it had
     * are dropped.
     */
    public void setViewSize(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        degreeView.setLayoutParams(params);
    }

    @Override
    public void setStateListener(GoalWidget.GoalStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        // Selection drives the arrow drawable's selector state and is what the click handler reads
        // back.
        arrowImage.setSelected(!isExpanded);
        animateExtension(isExpanded);
    }

    @Override
    public void setGoalValue(String value) {
        goalValue = value;
    }

    @Override
    public void setCurrentValue(String value) {
        currentValue = value;
        // goalValue is read here, so setGoalValue must come first; e.g. current "12" and goal "50"
        // give "12/50", and the span over indices 0 to 2 colours only "12".
        String text = String.format("%s/%s", currentValue, goalValue);
        SpannableString spanText = new SpannableString(text);
        spanText.setSpan(new ForegroundColorSpan(color), 0, currentValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueText.setText(spanText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        degreeView.setPercentage(percentage);
    }

    @Override
    public View getView() {
        return this;
    }

    private void animateExtension(boolean isExpanded) {
        // Scales the region to full width or to zero over 100 ms; the layout is unchanged, only
        // the drawing is scaled.
        extensibleRegion.animate().scaleX(isExpanded ? 1 : 0).setDuration(100).start();
    }

    @Override
    public void setType(int type) {
        // Type 1 is the donation style and type 0 the subscribe style; any other value leaves
        // label, arrow, mode and colour as they were.
        if (type == 1) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.donate)));
            arrowImage.setImageResource(R.drawable.durec_live_goal_orange_horizontal_arrow_selector);
            degreeView.setMode(1);
            color = Color.parseColor("#ff940d");
        } else if (type == 0) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.durec_common_subscribe)));
            arrowImage.setImageResource(R.drawable.durec_live_goal_green_horizontal_arrow_selector);
            degreeView.setMode(2);
            color = Color.parseColor("#aeff00");
        }
    }
}
