/*
 * Full-screen, non-focusable, non-touchable window used as a canvas for one donation message at a
 * time. The MessageRemindView inside is measured, then moved with setX/setY to a saved fractional
 * position or to the centre. It is kept from running off the right and bottom edges. Layout and
 * dismiss are posted to the main thread.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public class MessageRemindWindow extends FloatingWindow {

    private final MessageRemindView messageView;

    /**
     * Chooses which half of area is used: left/top in portrait, right/bottom otherwise.
     */
    private int screenOrientation;
    /**
     * Holds the portrait position in left/top and the landscape position in right/bottom, as
     * fractions of the screen. It must be set before a message is laid out.
     */
    private RectF area;
    private final Context context;

    public MessageRemindWindow(Context context) {
        super(context);
        this.context = context;
        messageView = new MessageRemindView(context);
        setContentView(messageView);
        setFocusable(false);
        setTouchable(false);
        setWidth(SystemUtils.getScreenWidth(context));
        setHeight(SystemUtils.getScreenHeight(context));
    }


    public void showMessage(LiveGoalInfo donation) {
        ThreadUtils.runOnMainThread(() -> layoutMessage(donation));
    }

    @Override
    public void dismiss() {
        ThreadUtils.runOnMainThread(() -> super.dismiss());
    }

    private void layoutMessage(LiveGoalInfo donation) {
        // Reapplying the orientation first resizes the window to the current screen size, which
        // may have changed since the last message.
        setOrientation(screenOrientation);
        messageView.bindMessage(donation);
        int rightLimit = SystemUtils.getScreenWidth(context);
        int bottomLimit = SystemUtils.getScreenHeight(context);
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        // AT_MOST lets the view wrap its content while capping it at the screen size.
        messageView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

        int measuredWidth = messageView.getMeasuredWidth();
        int measuredHeight = messageView.getMeasuredHeight();

        int x;
        int y;

        // An area of -1 on every side means no saved position: center the message
        if (area.left != -1 || area.top != -1 ||
                area.right != -1 || area.bottom != -1) {
            // On a 1080x2340 portrait screen, area left 0.25 and top 0.5 place the message at x =
            // 270, y = 1170.
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                x = (int) (screenWidth * area.left);
                y = (int) (screenHeight * area.top);
            } else {
                x = (int) (screenWidth * area.right);
                y = (int) (screenHeight * area.bottom);
            }
        } else {
            x = (screenWidth - measuredWidth) / 2;
            y = (screenHeight - measuredHeight) / 2;
        }

        // Only overflow past the right and bottom edges is pulled back. For example, x 900 with
        // width 300 on a 1080-wide screen moves left by 120 to 780.
        int rightDistance = x + measuredWidth > rightLimit ? (x + measuredWidth - rightLimit) : 0;
        x -= rightDistance;

        int bottomDistance = y + measuredHeight > bottomLimit ? (y + measuredHeight - bottomLimit) : 0;
        y -= bottomDistance;

        messageView.setX(x);
        messageView.setY(y);

        show();
    }

    /**
     * The window size follows the screen in either orientation, and a window already on screen is
     * shown again with the new size.
     */
    public void setOrientation(int orientation) {
        this.screenOrientation = orientation;
        messageView.setScreenOrientation(screenOrientation);

        setWidth(SystemUtils.getScreenWidth(context));
        setHeight(SystemUtils.getScreenHeight(context));
        if (isShowing()) {
            show();
        }
    }

    @Override
    protected String getTag() {
        return getClass().getSimpleName();
    }

    public void setArea(RectF area) {
        this.area = area;
    }
}
