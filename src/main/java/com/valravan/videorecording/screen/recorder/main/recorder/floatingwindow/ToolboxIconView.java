/*
 * Image view that switches between an animated recording drawable and a stop icon. playing records
 * which one is shown, so pauseAnimation and resumeAnimation act on the animation only while
 * recording is shown.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ToolboxIconView extends AppCompatImageView {
    private final AnimationDrawable recordingAnim;
    private final Drawable stopIcon;
    /**
     * Starts true and nothing in this class changes it, so showRecording always starts the
     * animation.
     */
    private boolean autoStart = true;
    private boolean playing;

    public ToolboxIconView(Context context) {
        super(context);
        // The animation is shown here but not started, and playing stays false until showRecording
        // runs.
        recordingAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.durec_float_rec_videos_anim);
        this.setImageDrawable(recordingAnim);
        stopIcon = getResources().getDrawable(R.drawable.durec_float_rec_stop_selector);
    }

    public void showRecording() {
        playing = true;
        this.setImageDrawable(recordingAnim);
        if (autoStart) {
            recordingAnim.start();
        }
    }

    public void showStopped() {
        playing = false;
        this.setImageDrawable(stopIcon);
        recordingAnim.stop();
    }

    public void resumeAnimation() {
        if (playing) {
            recordingAnim.start();
        }
    }

    public void pauseAnimation() {
        if (playing) {
            recordingAnim.stop();
        }
    }
}
