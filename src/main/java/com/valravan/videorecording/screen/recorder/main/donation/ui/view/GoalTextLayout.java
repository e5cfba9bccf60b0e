/*
 * Builds a text-only goal widget: it inflates a layout with name and value labels and an arrow
 * that toggles a horizontally scaled region, and shows progress only as "current/goal" text.
 * setType sets the label, setGoalValue stores the target and setCurrentValue rebuilds the text, so
 * the goal must be set before the current value. Arrow clicks only report the collapsed state to
 * the listener, which drives setExpanded.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Text goal widget; clicking the arrow notifies the state listener,
 * which expands or collapses the value region.
 */
public class GoalTextLayout extends FrameLayout implements GoalWidget {
    private TextView nameText, valueText;
    private ImageView arrowImage;
    private View extensibleRegion;
    private GoalWidget.GoalStateListener stateListener;
    private String goalValue, currentValue;

    public GoalTextLayout(Context context) {
        this(context, null);
    }

    public GoalTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {
        inflate(getContext(), R.layout.durec_live_goal_text_style_layout, this);
        // The listener must be set before any click; arrowImage is read at click time, after its
        // assignment below.
        findViewById(R.id.goal_text_style_arrow_container).setOnClickListener(view -> {
                // Selected means collapsed, because setExpanded selects the arrow with the inverse
                // of its argument.
                boolean isCollapsed = arrowImage.isSelected();
                stateListener.onStateChanged(isCollapsed);
            }
        );
        arrowImage = (ImageView) findViewById(R.id.goal_text_style_arrow);
        extensibleRegion = findViewById(R.id.goal_text_extensible_region);
        // A left pivot keeps the region anchored at its left edge while scaleX animates.
        extensibleRegion.setPivotX(0);
        nameText = (TextView) findViewById(R.id.goal_text_name);
        valueText = (TextView) findViewById(R.id.goal_text_value);
    }

    @Override
    public void setStateListener(GoalWidget.GoalStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setExpanded(boolean isExpanded) {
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
        // Plain text without a colour span; e.g. "3" and "10" give "3/10".
        String text = String.format("%s/%s", currentValue, goalValue);
        valueText.setText(text);
    }

    /**
     * Empty because this style has no progress view, so the percentage is ignored.
     */
    @Override
    public void setAchievementPercentage(int percentage) {
    }

    @Override
    public View getView() {
        return this;
    }

    private void animateExtension(boolean isExpanded) {
        extensibleRegion.animate().scaleX(isExpanded ? 1 : 0).setDuration(100).start();
    }

    @Override
    public void setType(int type) {
        // Both types use the same white arrow drawable and differ only in the label text; other
        // values change nothing.
        if (type == 1) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.donate)));
            arrowImage.setImageResource(R.drawable.durec_live_goal_white_arrow_selector);
        } else if (type == 0) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.durec_common_subscribe)));
            arrowImage.setImageResource(R.drawable.durec_live_goal_white_arrow_selector);
        }
    }
}
