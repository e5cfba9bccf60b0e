/*
 * Creates a VideoDecoder only on devices whose lowercased Build.MODEL contains both "mi" and "5".
 * On other devices the field stays null and every method returns without doing anything, so
 * callers need no device check of their own. Each startAdaption call first releases the decoder.
 * It then re-prepares and configures it for the video only when the edit has at least one speed
 * item and the player reports flag 8.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.speed;

import android.os.Build;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.media.decoder.video.VideoDecoder;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class Mi5SpeedAdapter {
    private VideoDecoder adapter;

    public Mi5SpeedAdapter() {
        if (isMi5Device()) {
            adapter = new VideoDecoder();
        }
    }

    public void startAdaption(String videoPath, VideoEditPlayerInfo info, VideoRenderPlayer player) {
        if (adapter == null) {
            return;
        }

        // Release runs before the input checks, so a call that returns early still leaves the
        // decoder released.
        adapter.release();
        if (info == null || info.speed == null || info.speed.speeds == null || info.speed.speeds.isEmpty()) {
            return;
        }

        if (player == null || !player.hasFlag(8)) {
            return;
        }

        Logger.info("mi5a", "start MI5 speed adaption");

        adapter.prepare(videoPath);
        adapter.configure();
    }

    public void release() {
        if (adapter != null) {
            adapter.release();
        }
    }

    private static boolean isMi5Device() {
        String model = Build.MODEL.toLowerCase();
        return model.contains("mi") && model.contains("5");
    }
}
