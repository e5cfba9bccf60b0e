/*
 * Static helpers for the floating window: layout geometry for sub-buttons around a center button,
 * screen and view positions, unit conversion, a reflective window-flag change and a short
 * vibration. getNearestEdge returns an edge code from 0 to 3, the same range getAngleRange takes
 * as its side, while the sub-button count picks both the angle step and the spacing in
 * getCenterOffset. Screen size is read again from the WindowManager on each call and nothing is
 * cached.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.utils.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.lang.reflect.Field;

public class DensityUtil {

    public static final int ANGLE_FOUR = 4;
    public static final int ANGLE_THREE = 3;
    public static final int ANGLE_TWO = 2;

    /**
     * Degrees trimmed from each end of the arc: 15 for four sub-buttons, 30 for three, 60 for two,
     * so fewer buttons get a narrower range.
     */
    public static final int ANGLE_FOUR_STEP = 15;
    public static final int ANGLE_THREE_STEP = ANGLE_FOUR_STEP * 2;
    public static final int ANGLE_TWO_STEP = ANGLE_FOUR_STEP * 4;

    /**
     * Returns the center-to-center distance from the main button to a sub-button: half the
     * sub-button size, plus the gap for this count, plus half the center size. Counts of 4 or more
     * use the 4 gap, 3 uses the 3 gap, and anything at or below 2 (including 0 or negative) uses
     * the 2 gap, so every int picks one.
     */
    public static int getCenterOffset(Resources resources, int subs) {
        int subMenuSize = resources.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        int centerSubSpace = 0;
        if (subs >= ANGLE_FOUR) {
            centerSubSpace = resources.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_4);
        } else if (subs == ANGLE_THREE) {
            centerSubSpace = resources.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_3);
        } else if (subs <= ANGLE_TWO) {
            centerSubSpace = resources.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_2);
        }
        final int centerSize = resources.getDimensionPixelSize(R.dimen.durec_float_center_size);
        return subMenuSize / 2 + centerSubSpace + centerSize / 2;
    }

    public static int[] getAngleRangeDefault(int side) {
        return getAngleRange(side, ANGLE_FOUR);
    }

    /**
     * Only 2, 3 and 4 are matched exactly; any other count, including 5 and up, falls back to the
     * 15-degree step.
     */
    private static int getAngleStep(int subs) {
        int angleStep = ANGLE_FOUR_STEP;
        if (subs == ANGLE_FOUR) {
            angleStep = ANGLE_FOUR_STEP;
        } else if (subs == ANGLE_THREE) {
            angleStep = ANGLE_THREE_STEP;
        } else if (subs == ANGLE_TWO) {
            angleStep = ANGLE_TWO_STEP;
        }
        return angleStep;
    }

    /**
     * in degree
     */
    public static int[] getAngleRange(int side, int subs) {
        // Returns {min, max} for sides 0 to 3; any other side gives {0, 0}. With four subs, side 0
        // gives {165, 15} and side 2 gives {255, 105}, so min is larger than max there, while side
        // 1 gives {-75, 75} and side 3 gives {195, 345}.
        final int angleStep = DensityUtil.getAngleStep(subs);
        int min = 0;
        int max = 0;
        if (side == 0) {
            min = 180 - angleStep;
            max = 0 + angleStep;
        } else if (side == 1) {
            min = -90 + angleStep;
            max = 90 - angleStep;
        } else if (side == 2) {
            min = 270 - angleStep;
            max = 90 + angleStep;
        } else if (side == 3) {
            min = 180 + angleStep;
            max = 360 - angleStep;
        }
        return new int[]{min, max};
    }


    /**
     * Returns 1 for left, 2 for right, 0 for top, 3 for bottom, by the smallest distance. Ties go
     * to the earlier test, so the exact screen center returns 1. On a 1080x1920 screen, (1000,
     * 900) has distances 1000, 80, 900, 1020 and returns 2.
     */
    public static int getNearestEdge(Context ctx, int x, int y) {
        final int screenWidth = getScreenWidth(ctx);
        final int screenHeight = getScreenHeight(ctx);

        final int left = x;
        final int top = y;
        final int right = screenWidth - x;
        final int bottom = screenHeight - y;
        if (left <= right && left <= top && left <= bottom) {
            return 1;
        } else if (right <= left && right <= top && right <= bottom) {
            return 2;
        } else if (top <= left && top <= right && top <= bottom) {
            return 0;
        } else if (bottom <= left && bottom <= right && bottom <= top) {
            return 3;
        } else {//should not go here
            return 1;
        }
    }

    /**
     * vertical 2 moves the middle up by the default window size, 1 is the exact middle, 0 moves it
     * down, and any other value gives 0. With height 1920 and size 150 px the results are 810, 960
     * and 1110.
     */
    public static int getVerticalOffset(Context ctx, int vertical) {
        int shakeThreshold = ctx.getResources()
                .getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
        if (vertical == 2) {
            return getScreenHeight(ctx) / 2 - shakeThreshold;
        } else if (vertical == 1) {
            return getScreenHeight(ctx) / 2;
        } else if (vertical == 0) {
            return getScreenHeight(ctx) / 2 + shakeThreshold;
        } else {
            return 0;
        }
    }


    public static int getScreenWidth(Context context){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }


    public static int getScreenHeight(Context context){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * view ongscreen origin(left top corner)
     * @param view
     * @return point
     */
    public static Point getViewLocation(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Adds half the measured size to the screen origin, so the view must already be measured;
     * before that its size is 0 and the origin comes back.
     */
    public static Point getViewCenter(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final Point point = new Point(location[0], location[1]);
        point.x += view.getMeasuredWidth() / 2;
        point.y += view.getMeasuredHeight()/2;
        return point;
    }

    /**
     * Only y moves to the vertical middle; x stays at the left edge.
     */
    public static Point getViewCenterY(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final Point point = new Point(location[0], location[1]);
        point.y += view.getMeasuredHeight()/2;
        return point;
    }

    public static Point getViewOrigin(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    //sets the hidden PRIVATE_FLAG_NO_MOVE_ANIMATION flag through reflection
    public static void disableMoveAnimation(WindowManager.LayoutParams layoutParams) {
        // forName and getField see only public fields, so if the runtime does not expose these,
        // the thrown exception is caught before setInt runs and layoutParams stays unchanged.
        try {
            Class<?> clazz = Class
                    .forName("android.view.WindowManager$LayoutParams");
            Field privateFlagsField = clazz.getField("privateFlags");
            Field noMoveAnimationField = clazz.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            int oldPrivateFlags = privateFlagsField.getInt(layoutParams);
            // OR keeps any private flags already set; the flag constant is static, so the instance
            // given to getInt is ignored.
            privateFlagsField.setInt(layoutParams,
                    oldPrivateFlags | noMoveAnimationField.getInt(layoutParams));
        } catch (Exception e) {}
    }

    /**
     * Asks for a 100 ms vibration and also schedules cancel() 100 ms later through ThreadUtils;
     * the method returns without waiting for either.
     */
    public static void vibrateBriefly(Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        ThreadUtils.executeDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, 100);
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for non-negative input: 10 dp at density
     * 2.75 is 27.5 + 0.5, which gives 28.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, and rounds the same way: 100
     * px at 3.0 is 33.3 + 0.5, which gives 33.
     */
    public static int pxToDp(Context context, float pixels) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(pixels / scale + 0.5F);
    }

    public static int spToPx(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(sp * scale + 0.5F);
    }

    // on-screen position of childview relative to parentView
    public static Point getRelativePosition(View childview, View parentView) {
        // The child's screen location minus the parent's, so a child above or left of the parent
        // gives negative values.
        int[] childloation = new int[2];
        childview.getLocationOnScreen(childloation);
        int[] parentLoaction = new int[2];
        parentView.getLocationOnScreen(parentLoaction);
        return new Point(childloation[0]-parentLoaction[0], childloation[1]-parentLoaction[1]);
    }

}
