/*
 * Calls YouTubeApi.stopStreaming for the stored video id and returns true once it returns;
 * LiveTask.call reports and rethrows failures.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;

public class UpdateInfoTask extends LiveTask<Boolean> {

    private String videoId;

    public UpdateInfoTask(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public Boolean execute() {
        return updateInfo();
    }

    public Boolean updateInfo() {
        String videoId = this.videoId;
        YouTubeApi.stopStreaming(videoId);
        return true;
    }
}
