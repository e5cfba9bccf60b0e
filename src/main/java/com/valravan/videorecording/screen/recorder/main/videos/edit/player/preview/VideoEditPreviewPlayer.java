/*
 * Video-edit preview player built on VideoRenderPlayer. It inflates its own layout and creates a
 * VideoEditPreviewController inside a container whose touches toggle playback. The back and save
 * setters use the controller reference stored in createMediaController, so they work only after
 * the controller has been created. On pause and start it also switches autoHideView, when one
 * exists, to invisible or visible.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.videos.edit.player.BaseVideoController;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoEditPreviewPlayer extends VideoRenderPlayer {

    private VideoEditPreviewController controller;

    public VideoEditPreviewPlayer(Context context) {
        super(context);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        // Inflates into this player itself, so createMediaController can find the controller
        // container among its children.
        View.inflate(getContext(), R.layout.durec_video_edit_preview_player, VideoEditPreviewPlayer.this);
    }

    @Override
    protected BaseVideoController createMediaController() {
        ViewGroup controllerContainer = (ViewGroup) findViewById(R.id.edit_preview_player_controller_container);
        // A press in the container pauses playback when it is playing and starts it otherwise.
        // Only ACTION_DOWN toggles, so a move or release in the same gesture does not toggle
        // again.
        controllerContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isPlaying()) {
                        pausePlayback();
                    } else {
                        start();
                    }
                }
                // Returning false leaves the touch unconsumed, so the container's normal touch
                // handling still runs.
                return false;
            }
        });
        // The controller layout is inflated into the container, and the controller is then looked
        // up by id in the returned view. The cast requires that id to name a
        // VideoEditPreviewController.
        View controllerView = LayoutInflater.from(getContext()).inflate(
                com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_video_edit_preview_controller, controllerContainer);
        controller = (VideoEditPreviewController) controllerView.findViewById(R.id.edit_video_preview_controller);
        return controller;
    }

    /**
     * Throws NullPointerException if called before createMediaController has stored the
     * controller; the save setters below share this precondition.
     */
    public void setOnBackClickListener(OnClickListener clickListener) {
        controller.getBackButton().setOnClickListener(clickListener);
    }

    public void setOnSaveClickListener(OnClickListener clickListener){
        controller.getSaveButton().setOnClickListener(clickListener);
    }

    public void setSaveButtonVisibility(int visibility) {
        controller.getSaveButton().setVisibility(visibility);
    }

    /**
     * Takes a string resource id, which is resolved to text here before it is set.
     */
    public void setSaveButtonText(int resId) {
        controller.getSaveButton().setText(getResources().getString(resId));
    }

    @Override
    protected void onPlayPaused() {
        super.onPlayPaused();
        if (autoHideView != null) {
            autoHideView.show(INVISIBLE);
        }
    }

    @Override
    protected void onPlayStarted() {
        super.onPlayStarted();
        if (autoHideView != null) {
            autoHideView.show(VISIBLE);
        }
    }
}
