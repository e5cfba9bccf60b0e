/*
 * Builds a welcome page that mimics a floating control: a round center view pinned to the right
 * screen edge with four sub buttons fanned out on an arc around it, and a text label placed to the
 * left of each button. onCreateView inflates the layout, fills the fixed texts, then setupOrbit
 * creates the views in code. It adds them to one FrameLayout and positions them with setX/setY.
 * layoutOnArc computes each button's top-left corner, and placeLabels uses those positions and the
 * button sizes to place and size the labels. Tapping the container lets a hosting WelcomeActivity
 * advance.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeFloatFragment extends BaseFragment {
    /**
     * Holds the center view, sub buttons and labels; set by setupOrbit and reused by placeLabels
     * to add the labels.
     */
    private FrameLayout container;
    /**
     * Buttons are kept as fields because placeLabels reads the home and live button heights to
     * align labels vertically.
     */
    private View recordButton;
    private View homeButton;
    private View toolboxButton;
    private View liveButton;

    public static WelcomeFloatFragment newInstance() {
        return new WelcomeFloatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_welcome_float_fragment, container, false);
        bindTexts(view);
        setupOrbit(view);
        return view;
    }

    /**
     * Fills the inflated layout's title, content and small button with fixed string resources;
     * nothing here depends on state.
     */
    private void bindTexts(View root) {
        TextView title = (TextView) root.findViewById(R.id.durec_cn_title);
        TextView content = (TextView) root.findViewById(R.id.durec_cn_content);
        TextView button = (TextView) root.findViewById(R.id.durec_cn_small_button);
        title.setText(R.string.durec_recorder_noti_ready);
        content.setText(R.string.durec_recorder_noti_ready_sub);
        button.setText(R.string.durec_recorder_noti_start);
    }

    private void setupOrbit(View root) {
        Resources res = getResources();
        container = (FrameLayout) root.findViewById(R.id.durec_welcome_view1);
        // Tapping the welcome area asks the host to move to the next page or finish, but only
        // when hosted by WelcomeActivity.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof WelcomeActivity) {
                    ((WelcomeActivity) activity).nextPageOrFinish();
                }
            }
        });

        // All views are built in code with FrameLayout layout params, which setViewWidth and
        // ArcItem rely on.
        int centerSize = res.getDimensionPixelSize(R.dimen.durec_float_center_size);
        LayoutParams centerLayoutParams = new LayoutParams(centerSize, centerSize);
        FrameLayout centerView = new FrameLayout(root.getContext());
        centerView.setLayoutParams(centerLayoutParams);
        centerView.setBackgroundResource(R.drawable.durec_float_center_bg_selector);

        int iconSize = res.getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_welcome_float_icon_size);
        LayoutParams floatLayoutParams = new LayoutParams(iconSize, iconSize);
        // Centers the record icon inside the round center view.
        floatLayoutParams.gravity = Gravity.CENTER;
        ImageView centerIcon = new ImageView(root.getContext());
        centerIcon.setLayoutParams(floatLayoutParams);
        centerIcon.setImageResource(R.drawable.durec_float_center_rec_selector);
        centerView.addView(centerIcon);

        recordButton = createSubButton(root.getContext(), R.drawable.durec_float_rec_start_selector, R.dimen.durec_sub_action_button_content_margin);
        homeButton = createSubButton(root.getContext(), R.drawable.durec_rec_noti_home_selector, R.dimen.durec_sub_action_button_content_margin);
        // The toolbox icon gets its own inset dimension; the other three share one.
        toolboxButton = createSubButton(root.getContext(), R.drawable.durec_float_tools_selector, R.dimen.durec_sub_action_button_content_toolbox_margin);
        liveButton = createSubButton(root.getContext(), R.drawable.durec_float_live_selector, R.dimen.durec_sub_action_button_content_margin);

        container.addView(centerView);
        container.addView(recordButton);
        container.addView(homeButton);
        container.addView(toolboxButton);
        container.addView(liveButton);
        // Position of the center view's top-left corner on screen, not its midpoint.
        PointF center = computeCenterPoint(root.getContext(), centerView);
        List<ArcItem> items = new ArrayList<ArcItem>();
        items.add(new ArcItem(recordButton, 0, 0));
        items.add(new ArcItem(homeButton, 0, 0));
        items.add(new ArcItem(toolboxButton, 0, 0));
        items.add(new ArcItem(liveButton, 0, 0));
        // Only the first two entries are read, as start angle and end angle in degrees, which
        // layoutOnArc passes to Path.addArc.
        int[] startAndEndAngle = DensityUtil.getAngleRangeDefault(2);
        int radius = DensityUtil.getCenterOffset(res, items.size());
        // Adding half the center view's size to its top-left corner gives the arc's center at the
        // middle of the center view. For example, with a 150px center view at (930, 960), the arc
        // is centered on (1005, 1035).
        items = layoutOnArc(centerView.getLayoutParams().width / 2.0f + center.x, centerView.getLayoutParams().height / 2.0f + center.y, items, startAndEndAngle[0], startAndEndAngle[1], radius);
        // The returned items now hold each sub button's top-left corner, in the same order they
        // were added.
        centerView.setX(center.x);
        centerView.setY(center.y);
        recordButton.setX(items.get(0).x);
        recordButton.setY(items.get(0).y);
        homeButton.setX(items.get(1).x);
        homeButton.setY(items.get(1).y);
        toolboxButton.setX(items.get(2).x);
        toolboxButton.setY(items.get(2).y);
        liveButton.setX(items.get(3).x);
        liveButton.setY(items.get(3).y);
        placeLabels(root.getContext(), items);
    }

    /**
     * Pins the center view's right edge to the screen's right edge, assuming the container starts
     * at the left screen edge, and puts its top at half the screen height. On a 1080x1920 screen
     * with a 150px view this gives (930, 960).
     */
    private PointF computeCenterPoint(Context context, View centerView) {
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        float x = screenWidth - centerView.getLayoutParams().width;
        float y = screenHeight * 0.5f;
        return new PointF(x, y);
    }

    /**
     * Returns a square FrameLayout of the shared sub-button size with the icon filling it, inset
     * on all sides by the given margin dimension (-1 is MATCH_PARENT).
     */
    private View createSubButton(Context context, int iconRes, int padding) {
        Resources res = getResources();
        int size = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        LayoutParams subbuttonLayoutParams = new LayoutParams(size, size);
        FrameLayout subButton = new FrameLayout(context);
        subButton.setLayoutParams(subbuttonLayoutParams);
        subButton.setBackgroundResource(R.drawable.durec_float_sub_button_bg_selector);
        LayoutParams subButtonIconLayout = new LayoutParams(-1, -1);
        int pad = res.getDimensionPixelSize(padding);
        subButtonIconLayout.setMargins(pad, pad, pad, pad);
        ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(subButtonIconLayout);
        iconView.setImageResource(iconRes);
        subButton.addView(iconView);
        return subButton;
    }

    /**
     * Builds a wrap-content label of at most maxWidth pixels and two lines, ending in an ellipsis.
     * Right gravity keeps the text next to the button it describes.
     */
    private View createLabel(Context context, int maxWidth, int textRes) {
        LayoutParams labelLayoutParams = new LayoutParams(-2, -2);
        TextView textView = new FontTextView(context);
        textView.setTextSize(16.0f);
        textView.setTextColor(context.getResources().getColor(R.color.durec_white));
        textView.setLayoutParams(labelLayoutParams);
        textView.setMaxWidth(maxWidth);
        textView.setText(textRes);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.RIGHT);
        return textView;
    }

    // Places each label to the left of its sub button, keeping at least 10px from the screen edge.
    private void placeLabels(Context context, List<ArcItem> items) {
        // Each button's left x is the room available to its left, so it caps that label's width.
        // The toolbox label reuses the home button's x.
        int w1 = (int) items.get(0).x;
        int w2 = (int) items.get(1).x;
        int w4 = (int) items.get(3).x;
        View recRecordLabel = createLabel(context, w1, R.string.durec_recorder_noti_start);
        View guideLabel = createLabel(context, w2, R.string.durec_guide_videos);
        View toolboxLabel = createLabel(context, w2, R.string.durec_record_toolbox);
        View liveLabel = createLabel(context, w4, R.string.durec_start_live);
        container.addView(recRecordLabel);
        container.addView(guideLabel);
        container.addView(toolboxLabel);
        container.addView(liveLabel);
        float screenW = SystemUtils.getScreenWidth(context);
        int[] recWH = measureView(recRecordLabel);
        float centerXrec = items.get(0).x;
        float centerYrec = items.get(0).y;
        // Right-aligns the label just left of the button, offset by a gap, and clamps it to 10px
        // from the left edge. Example on a 1080px screen: xOffset is 20. If the button is at x=700
        // and the label measures 200, x=480 and the width becomes 700-480-20=200. If the label
        // measures 700, x clamps to 10 and the width becomes 670, so the text wraps instead.
        float myx_rec = centerXrec - recWH[0];
        int xOffset = (int) (0.018518519f * screenW);
        myx_rec = Math.max(myx_rec - xOffset, 10);
        // Centers the record label on the button's top edge, since items hold top-left corners.
        float myy_rec = centerYrec - recWH[1] / 2.0f;
        setViewWidth(recRecordLabel, (int) (items.get(0).x - myx_rec - xOffset));
        recRecordLabel.setX(myx_rec);
        recRecordLabel.setY(myy_rec);

        int[] guideWH = measureView(guideLabel);
        float centerXGuide = items.get(1).x;
        // Adding half the button height centers this label vertically on the home button; the
        // integer division drops a half pixel for odd heights.
        float centerYGuide = items.get(1).y + homeButton.getLayoutParams().height / 2;
        float myx_guide = centerXGuide - guideWH[0];
        // Guide and toolbox labels get twice the gap of the other two, for example 40px on a
        // 1080px screen.
        int guideOffset = (int) (0.037037037f * screenW);
        myx_guide = Math.max(myx_guide - guideOffset, 10);
        float myy_guide = centerYGuide - guideWH[1] / 2.0f;
        setViewWidth(guideLabel, (int) (items.get(1).x - myx_guide - guideOffset));
        guideLabel.setX(myx_guide);
        guideLabel.setY(myy_guide);

        int[] toolboxWH = measureView(toolboxLabel);
        float centerXToolbox = items.get(2).x;
        // Uses the home button's height; all sub buttons share one size dimension, so it matches
        // the toolbox button.
        float centerYToolbox = items.get(2).y + homeButton.getLayoutParams().height / 2;
        float myx_toolbox = centerXToolbox - toolboxWH[0];
        myx_toolbox = Math.max(myx_toolbox - guideOffset, 10);
        float myy_toolbox = centerYToolbox - toolboxWH[1] / 2.0f;
        setViewWidth(toolboxLabel, (int) (items.get(2).x - myx_toolbox - guideOffset));
        toolboxLabel.setX(myx_toolbox);
        toolboxLabel.setY(myy_toolbox);

        int[] liveWH = measureView(liveLabel);
        float centerXLive = items.get(3).x;
        float centerYLive = items.get(3).y;
        float myx_live = centerXLive - liveWH[0];
        myx_live = Math.max(myx_live - xOffset, 10);
        // Puts the live label's top half a label height below the live button's vertical middle,
        // so the label sits lower than the button.
        float myy_live = centerYLive + liveButton.getLayoutParams().height / 2.0f + liveWH[1] / 2.0f;
        setViewWidth(liveLabel, (int) (items.get(3).x - myx_live - xOffset));
        liveLabel.setX(myx_live);
        liveLabel.setY(myy_live);
    }

    /**
     * Measures with UNSPECIFIED specs so the view reports its natural size before any layout pass.
     * A TextView's maxWidth still caps the width, and the result comes back as {width, height}.
     */
    private int[] measureView(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        int measuredHeight = view.getMeasuredHeight();
        int measuredWidth = view.getMeasuredWidth();
        return new int[]{measuredWidth, measuredHeight};
    }

    /**
     * The cast needs FrameLayout.LayoutParams, which createLabel sets. Fixing the width lets the
     * right-gravity text end at the gap before its button.
     */
    private void setViewWidth(View v, int w) {
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        lp.width = w;
        lp.height = LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(lp);
    }

    // Spreads the items evenly along an arc of the given radius around the center point.
    private List<ArcItem> layoutOnArc(float centerX, float centerY, List<ArcItem> items, int start, int end, int radius) {
        // Square bounds make Path.addArc trace a circle of the given radius. Angles start at the
        // positive x axis and grow clockwise on screen, since y points down.
        RectF rect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        Path path = new Path();
        path.addArc(rect, start, end - start);
        float[] pos = new float[2];
        PathMeasure measure = new PathMeasure(path, false);
        int intervalCount = items.size();
        // On a partial arc, n-1 intervals put the first and last items on the two ends. On a full
        // circle, n intervals keep the last item from landing on the first. For example, 4 items
        // on a 90° arc of length L sit at distances 0, L/3, 2L/3 and L.
        if (Math.abs(end - start) < 360 && items.size() > 1) {
            intervalCount = items.size() - 1;
        }
        for (int i = 0; i < items.size(); i++) {
            measure.getPosTan(i * measure.getLength() / intervalCount, pos, null);
            // Subtracting half the item size turns the point on the arc into the view's top-left
            // corner; the int cast truncates the position.
            items.get(i).x = (int) pos[0] - items.get(i).width / 2;
            items.get(i).y = (int) pos[1] - items.get(i).height / 2;
        }
        return items;
    }

    @Override
    public String getPageName() {
        // Fixed page identifier returned to BaseFragment.
        return "wgff";
    }

    /**
     * Pairs a view with its computed top-left position. Width and height are copied from the
     * layout params at construction, so the view must already have explicit pixel sizes.
     */
    private class ArcItem {
        View view;
        float x;
        float y;
        int width;
        int height;

        public ArcItem(View view, float x, float y) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.width = view.getLayoutParams().width;
            this.height = view.getLayoutParams().height;
        }
    }
}
