/*
 * Render player for the edit screen. It inflates its own layout, then supplies a
 * VideoEditController taken from a separate controller layout inflated into a container inside
 * that layout. It also exposes the controller's full-screen button visibility and click listener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoEditPlayer extends VideoRenderPlayer {
    private VideoEditController controller;

    public VideoEditPlayer(Context context) {
        super(context);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.durec_video_edit_player, this);
    }

    @Override
    protected BaseVideoController createMediaController() {
        // Needs the container from the layout added by inflateLayout. Because inflate is given a
        // parent, it attaches the new views and returns that parent, so the controller is then
        // looked up by id inside it.
        ViewGroup parent = (ViewGroup) findViewById(R.id.edit_player_controller_container);
        View controllerView = LayoutInflater.from(getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_video_edit_render_controller, parent);
        controller = (VideoEditController) controllerView.findViewById(R.id.edit_video_render_controller);
        return controller;
    }

    /**
     * Both setters do nothing until createMediaController has set controller.
     */
    public void setOverlayRules(boolean showFullScreen) {
        if (controller != null) {
            controller.setFullScreenVisible(showFullScreen);
        }
    }

    public void setOnShowFullScreenClickListener(OnClickListener listener) {
        if (controller != null) {
            controller.getFullScreenButton().setOnClickListener(listener);
        }
    }
}
