/*
 * Plays a short full-screen animation for a new screenshot: a grey mask fades out while the
 * captured image shrinks and fades, then slides up off screen. The static show method builds the
 * window with the application context, attaches the bitmap and shows it. The animators start in
 * the constructor, so their 400 ms and 300 ms phases match the 700 ms timer that dismisses the
 * window. The optional listener runs 50 ms after that dismissal, about 750 ms after show.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ScreenshotAnimationWindow extends FloatingWindow {


    /**
     * Private, so windows are made only through show, which also sets the bitmap and schedules the
     * dismissal.
     */
    private ScreenshotAnimationWindow(Context context) {
        super(context);

        setContentView(createContentView());

        // MATCH_PARENT, so the overlay covers the whole screen. windowAnimations 0 turns off
        // the system enter and exit animation so only this one shows.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = 0;
    }

    @Override
    protected String getTag() {
        return "截图动画窗口";
    }

    private View createContentView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_screen_shot_window_content_layout, null);
        View maskView = contentView.findViewById(R.id.durec_cover);
        maskView.setVisibility(View.VISIBLE);
        maskView.setAlpha(0.5f);
        // alphaBy(-0.5) takes the mask from 0.5 to 0 in 400 ms, the same length as the first image
        // phase.
        maskView.animate().alphaBy(-0.5f).setDuration(400).start();
        ImageView screenImage = contentView.findViewById(R.id.durec_screen_image);

        screenImage.setAlpha(0.5f);
        ObjectAnimator screenImageAlpha = ObjectAnimator.ofFloat(screenImage, "alpha", 0.5f, 0.2f);
        ObjectAnimator scaleImageX = ObjectAnimator.ofFloat(screenImage, "scaleX", 1.0f, 0.7f);
        ObjectAnimator scaleImageY = ObjectAnimator.ofFloat(screenImage, "scaleY", 1.0f, 0.7f);
        AnimatorSet scaleAlphaAnimator = new AnimatorSet();
        scaleAlphaAnimator.playTogether(screenImageAlpha, scaleImageX, scaleImageY);
        scaleAlphaAnimator.setDuration(400);

        // With one value the animator starts from the current translationY, 0 at this point, so
        // the image moves 2000 px up while fading from 0.2 to 0.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(screenImage, "translationY", -2000.0f);
        ObjectAnimator transparentAnimator = ObjectAnimator.ofFloat(screenImage, "alpha", 0.2f, 0.0f);
        AnimatorSet maglevAnimator = new AnimatorSet();
        maglevAnimator.playTogether(translationAnimator, transparentAnimator);
        maglevAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        // Sequential play gives 400 ms of shrinking to 0.7 scale, then 300 ms of sliding out, 700
        // ms in total, which is the delay used in show.
        animatorSet.playSequentially(scaleAlphaAnimator, maglevAnimator);
        animatorSet.start();

        return contentView;
    }


    public void setScreenshotImage(Bitmap bitmap) {
        // Finds the image in the content view set by the constructor; the animation already
        // running on that view is not restarted.
        ImageView screenImage = contentView.findViewById(R.id.durec_screen_image);
        screenImage.setImageBitmap(bitmap);
    }

    public static void show(Context context, Bitmap screenshotBitmap, final Runnable listener) {
        Context applicationContext = context.getApplicationContext();

        final ScreenshotAnimationWindow screenshotAnimationWindow = new ScreenshotAnimationWindow(applicationContext);
        screenshotAnimationWindow.setScreenshotImage(screenshotBitmap);
        screenshotAnimationWindow.show();
        prepareWindow(context);
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                screenshotAnimationWindow.dismiss();
                // A null listener is allowed, and then only the dismissal happens.
                if (listener != null) {
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.run();
                        }
                    }, 50);
                }
            }
        }, 700);

    }

    private static void prepareWindow(Context context) {
    }


}
