/*
 * Plays a one-time guide animation that shows how to drag a floating window onto a close target.
 * The caption, the floating center view with a finger image, the track and the close view are each
 * sized and placed as fixed fractions of the screen. After the page is shown, the center view and
 * finger fly along a curved path onto the close view, the close view pulses, and the host activity
 * finishes. onCreate reads the screen size; onCreateView lays out the views and stores the start
 * point, end point and track y that animateFlight reads later; delayed handler messages space out
 * the steps and are cleared in onDestroy.
 */
package com.valravan.videorecording.screen.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.R;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;

public class GuideFragment extends BaseFragment {
    /**
     * Screen size in pixels, read once in onCreate; every layout fraction below multiplies these,
     * so the layout in onCreateView depends on onCreate having run first.
     */
    private int screenWidth;
    private int screenHeight;

    private View textView;
    private View centerLayout;
    private View closeView;
    private View fingerView;
    private View trackView;

    /**
     * Flight start and end in screen pixels, set by the layout methods during onCreateView and
     * read when message 0 fires.
     */
    private PointF startPoint;
    private PointF endPoint;
    /**
     * Screen y of the track's bottom edge; the center view fades out only while it is below this
     * line.
     */
    private int trackY;
    /**
     * Fractions of the finger's own width and height; they are used at layout time and on every
     * animation frame, so the same spot inside the finger image stays on the moving point.
     */
    private float fingerOffsetX;
    private float fingerOffsetY;

    // what 0 starts the flight animation, what 1 finishes the activity
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only codes 0 and 1 are ever posted, from onPageShown and scheduleFinish; any other
            // code falls through and does nothing.
            switch (msg.what) {
                case 0:
                    animateFlight(startPoint, endPoint);
                    break;
                case 1:
                    // The message is delayed, so the fragment may already be detached by then; a
                    // null activity is skipped.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
            }
        }
    };

    public static GuideFragment newInstance() {
        return new GuideFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = SystemUtils.getScreenWidth(getContext());
        screenHeight = SystemUtils.getScreenHeight(getContext());

        Logger.info("wgsf", "mScreenWidth:" + screenWidth + ",mScreenHeight=" + screenHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_guide_fragment, container, false);
        textView = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_text_view);
        centerLayout = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_float_center_layout);
        closeView = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_fw_close);
        trackView = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_guide_track);
        fingerView = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_guide_finger);

        String line1 = getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_guide_long_press_floating_window);
        String line2 = getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_guide_close_window);
        TextView textTextView = (TextView) textView;
        // Both instruction strings are joined into one caption on two lines.
        textTextView.setText(line1 + "\n" + line2);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // Only a WelcomeActivity host moves on; other hosts ignore the tap.
                if (activity != null && activity instanceof WelcomeActivity) {
                    ((WelcomeActivity) activity).nextPageOrFinish();
                }
            }
        });

        // These calls also store endPoint, trackY and startPoint, which must all exist before
        // message 0 reaches animateFlight.
        layoutTextView();
        layoutCloseButton();
        layoutTrack();
        layoutCenterAndFinger();

        return view;
    }

    @Override
    protected void onPageShown() {
        super.onPageShown();
        // The timeline is a 1500 ms pause, a 2000 ms flight, a 500 ms pulse, then 500 ms more
        // before the activity finishes.
        Message msg = handler.obtainMessage(0);
        handler.sendMessageDelayed(msg, 1500);
    }

    private void layoutTextView() {
        // Position and width are fixed fractions of the screen, truncated to whole pixels by the
        // int casts.
        float marginTop = 0.34895834f * screenHeight;
        float marginLeft = 0.10185185f * screenWidth;
        float width = 0.444444445f * screenWidth;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) width,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.topMargin = (int) marginTop;
        layoutParams.leftMargin = (int) marginLeft;
        textView.setLayoutParams(layoutParams);
    }

    private void layoutCloseButton() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeView.getLayoutParams();
        float marginBottom = 0.13541667f * screenHeight;
        layoutParams.bottomMargin = (int) marginBottom;
        closeView.setLayoutParams(layoutParams);

        // The close view's center in screen coordinates, which treats the fragment as filling the
        // screen and uses the height from the layout file; for example, screenHeight 1920 gives
        // bottomMargin 260, and with a height of 120, y1 = 1920 - 260 - 60 = 1600.
        int y1 = screenHeight - layoutParams.bottomMargin - layoutParams.height / 2;
        int x1 = screenWidth / 2;

        Logger.info("wgsf", "end x:" + x1 + ",y:" + y1);

        endPoint = new PointF(x1, y1);
    }

    private void layoutTrack() {
        float height = 0.23489584f * screenHeight;
        // The width is derived from the height, so the track keeps the same aspect ratio whatever
        // the screen width.
        float width = 0.57871395f * height;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) trackView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;

        float left = width / 2f - 0.07662835f * width;
        layoutParams.leftMargin = (int) left;
        layoutParams.bottomMargin = (int) (0.32291666f * screenHeight);
        trackView.setLayoutParams(layoutParams);

        // The bottom margin is measured from the screen bottom, so the track's lower edge sits at
        // this y.
        trackY = screenHeight - layoutParams.bottomMargin;
        Logger.info("wgsf", "track y:" + trackY);
    }

    private void layoutCenterAndFinger() {
        FrameLayout.LayoutParams centerLayoutParams = (FrameLayout.LayoutParams) centerLayout.getLayoutParams();
        centerLayoutParams.rightMargin = (int) (screenWidth * 0.09259259f);
        centerLayoutParams.topMargin = (int) (screenHeight * 0.38020834f);
        centerLayout.setLayoutParams(centerLayoutParams);

        // The center layout is placed by its right margin, so its center x is measured back from
        // the right edge; for example, 1080 - 100 - 160/2 = 900.
        int startX = screenWidth - centerLayoutParams.rightMargin - centerLayoutParams.width / 2;
        int startY = centerLayoutParams.topMargin + centerLayoutParams.height / 2;
        Logger.info("wgsf", "stat x:" + startX + ",y:" + startY);

        startPoint = new PointF(startX, startY);

        int fingerWidth = (int) (0.26759258f * screenWidth);
        int fingerHeight = (int) (0.20885417f * screenHeight);
        fingerOffsetX = 0.051903114f;
        fingerOffsetY = 0.02244389f;
        FrameLayout.LayoutParams fingerLayoutParams = new FrameLayout.LayoutParams(fingerWidth, fingerHeight);
        fingerLayoutParams.gravity = Gravity.RIGHT;
        // With right gravity, this margin puts the finger's left edge at startX - fingerOffsetX *
        // fingerWidth, which matches the x formula the update listener uses during the flight.
        fingerLayoutParams.rightMargin = (int) (screenWidth - (fingerLayoutParams.width + startX - fingerOffsetX * fingerWidth));
        fingerLayoutParams.topMargin = (int) (startY - fingerOffsetY * fingerHeight);
        fingerView.setLayoutParams(fingerLayoutParams);
    }

    private void animateFlight(final PointF start, final PointF end) {
        // dx, dy and the slope ratio k are captured once so the evaluator can rebuild the curve at
        // any fraction.
        final float dx = end.x - start.x;
        final float dy = end.y - start.y;
        final float k = Math.abs(dy / dx);
        Logger.info("wgsf", "k=" + k);
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(start, end);
        animator.setDuration(2000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return evaluatePoint(fraction, (PointF) startValue, (PointF) endValue);
            }

            // x moves linearly, y follows an elliptical arc ending at the end point
            public PointF evaluatePoint(float fraction, PointF startValue, PointF endValue) {
                // Example: start (900,700), end (540,1600) gives dx -360 and k 2.5; fraction 0
                // yields y = 1600 - 2.5*360 = 700, the start; fraction 0.5 yields x 720 and y ≈
                // 1600 - 2.5*311.8 ≈ 820.6; fraction 1 yields y 1600, the end.
                PointF point = new PointF();
                point.x = startValue.x + dx * fraction;
                float tmp = point.x - start.x;
                point.y = endValue.y - (float) (k * Math.sqrt(Math.abs(dx * dx - tmp * tmp)));
                return point;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF point = (PointF) animation.getAnimatedValue();
                // setX and setY take the top-left corner, so half the size is subtracted to keep
                // the view centered on the point.
                centerLayout.setX(point.x - centerLayout.getLayoutParams().width / 2);
                centerLayout.setY(point.y - centerLayout.getLayoutParams().height / 2);

                fingerView.setX(point.x - fingerOffsetX * fingerView.getLayoutParams().width);
                fingerView.setY(point.y - fingerOffsetY * fingerView.getLayoutParams().height);

                // Alpha falls linearly from 1 at trackY to 0 at end.y; for example, trackY 1300,
                // end.y 1600 and point.y 1450 give alpha 0.5.
                if (point.y >= trackY) {
                    float alpha = 1f - (point.y - trackY) / (end.y - trackY);
                    centerLayout.setAlpha(alpha);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The close view pulse starts only after the flight ends, which chains the steps
                // in order.
                animateCloseButton();
            }
        });
        animator.start();
    }

    private void animateCloseButton() {
        // Alpha dips to 0.3 while the scale grows to 1.5, then both return to 1 over the shared
        // 500 ms.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(closeView, View.ALPHA, 1f, 0.3f, 1f);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(closeView, View.SCALE_X, 1f, 1.5f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(closeView, View.SCALE_Y, 1f, 1.5f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleFinish();
            }
        });
        animatorSet.start();
    }

    private void scheduleFinish() {
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 500);
    }

    @Override
    public void onDestroy() {
        // Clears any pending flight or finish message so neither runs after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        // Returns the same string that is used as the log tag in this class.
        return "wgsf";
    }
}
