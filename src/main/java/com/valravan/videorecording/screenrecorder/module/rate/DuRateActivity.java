/*
 * Shows a rating prompt inside a Dialog rather than in the activity's own layout, and finishes the
 * activity whenever that dialog is dismissed. Once the dialog is showing, a chain of
 * Handler-delayed animations moves a hand image toward the five LikeButton stars, lights the stars
 * in sequence, then returns the hand and hides it. Tapping the rate button opens the store page
 * for this package and raises the persisted prompt counter that RateGuideHelper reads. Closing
 * without rating reports a close event instead.
 */
package com.valravan.videorecording.screenrecorder.module.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.module.rate.like.LikeButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class DuRateActivity extends BaseActivity implements View.OnClickListener {

    private ImageView closeButton;
    private TextView messageText;
    private LikeButton starOne;
    private LikeButton starTwo;
    private LikeButton starThree;
    private LikeButton starFour;
    private LikeButton starFive;
    private ImageView handImage;
    private TextView rateButton;
    /**
     * Pixel offset applied to both X and Y, so the hand travels diagonally up-left by this amount
     * and then back.
     */
    private long handMoveDistance;
    /**
     * Set only by the rate button, and before dismissal, so the dismiss listener can tell a rating
     * from a close.
     */
    private boolean rated;
    private Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRateDialog();
    }

    private void showRateDialog() {
        handMoveDistance = getResources().getDimensionPixelSize(R.dimen.durec_rate_hand_move_distance);
        // The activity draws nothing itself; every view field below comes from this dialog's
        // content, so the fields are only valid after setContentView.
        dialog = new Dialog(this, R.style.DurecTheme_CustomDialog);
        dialog.setContentView(R.layout.durec_rate_layout);
        closeButton = (ImageView) dialog.findViewById(R.id.durec_rate_close);
        closeButton.setOnClickListener(this);
        messageText = (TextView) dialog.findViewById(R.id.durec_rate_msg);
        messageText.setText(getString(R.string.durec_rate_dialog_msg, getString(R.string.app_name)));
        starOne = (LikeButton) dialog.findViewById(R.id.durec_rate_star_one);
        starTwo = (LikeButton) dialog.findViewById(R.id.durec_rate_star_two);
        starThree = (LikeButton) dialog.findViewById(R.id.durec_rate_star_three);
        starFour = (LikeButton) dialog.findViewById(R.id.durec_rate_star_four);
        starFive = (LikeButton) dialog.findViewById(R.id.durec_rate_star_five);
        handImage = (ImageView) dialog.findViewById(R.id.durec_rate_hand);
        rateButton = (TextView) dialog.findViewById(R.id.durec_rate_btn);
        rateButton.setOnClickListener(this);

        // Outside touches, the close button, back presses and rating all end in a dismiss, so the
        // listener below is the one place that finishes the activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                // A rate click has already set rated by the time the dismiss arrives, so only
                // non-rating dismissals report a close.
                if (!rated) {
                    reportRateClose();
                }
            }
        });
        dialog.show();
        // Started after show() so the hand animates on a window that is already visible.
        moveHandToStars();
    }

    private void addToRatePromptCount(int count) {
        // Adds to the same stored count that RateGuideHelper raises by one per showing and checks
        // against 3. For example, after the first showing the count is 1, and a rate click adds 3
        // to make 4, so the prompt is not offered again.
        AppPrefs.setSyncRetryCount( AppPrefs.getSyncRetryCount() + count);
    }

    // Moves the hand toward the stars, then starts the star animation.
    private void moveHandToStars() {
        // Timeline: wait 100 ms, then run the 500 ms outward move, then hand off to
        // lightStarsAndReturnHand from onAnimationEnd.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_X, 0, -handMoveDistance);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, 0, -handMoveDistance);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animatorX, animatorY);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        lightStarsAndReturnHand();

                    }
                });
                set.setDuration(500);
                set.start();
            }
        }, 100);

    }

    // Lights up the stars one after another while the hand moves back, then hides the hand.
    private void lightStarsAndReturnHand() {
        // Runs 200 ms after the outward move ends. The stars light at 0, 100, 200, 300 and 400 ms
        // while the 500 ms return runs, so the last star lights shortly before the hand is back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                animateStar(starOne, 0);
                animateStar(starTwo, 100);
                animateStar(starThree, 200);
                animateStar(starFour, 300);
                animateStar(starFive, 400);


                ObjectAnimator animatorX = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_X, -handMoveDistance, 0);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, -handMoveDistance, 0);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animatorX, animatorY);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hides the hand through runOnUiThread. Nothing in this class makes it
                        // visible again for the life of the dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handImage.setVisibility(View.GONE);
                            }
                        });

                    }
                });
                set.setDuration(500);
                set.start();
            }
        }, 200);
    }

    /**
     * Each star gets its own Handler post, so every delay counts from the moment this is called,
     * not from the previous star.
     */
    private void animateStar(final LikeButton star, int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                star.setLiked(true);

            }
        }, delayMillis);
    }


    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismissDialog();
        } else if (v == rateButton) {
            // Must be set before dismissDialog, which triggers the dismiss listener; otherwise
            // that listener would also report a close.
            rated = true;
            openStorePage();
            dismissDialog();
            addToRatePromptCount(3);
            reportRateClick();
        }
    }

    private void openStorePage() {
        try {
            GooglePlayDownloader.openMarket(this, getPackageName());
        } catch (GooglePlayDownloader.MarketException e) {
            // When the market page cannot be opened, only a toast is shown. onClick still
            // dismisses the dialog and counts the prompt as rated.
            ToastUtil.showToastText(getString(R.string.durec_no_browser_app, "Google Play"));
        }
    }

    private void dismissDialog() {
        // The guard makes repeated calls harmless, for example a back press after the dialog has
        // already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void reportRateClick() {
        ReportUtils.reportKeyValue("settings_details", "rate", "dialog");
    }

    private void reportRateClose() {
        ReportUtils.reportKeyValue("settings_details", "rate_close", null);
    }

    @Override
    public String getActivityAlias() {
        // Gives the base activity a fixed label for this screen.
        return "评分引导对话框";
    }

    @Override
    public void onBackPressed() {
        // Dismissing first sends a back press through the dismiss listener, so backing out without
        // rating reports a close.
        dismissDialog();
        super.onBackPressed();
    }
}
