/*
 * Sets a video's tags to the list VideoTags.buildTags builds from the application context; true
 * follows once the API call returns, and LiveTask.call reports and rethrows failures.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;

import java.util.List;

public class SetTagsTask extends LiveTask<Boolean> {

    private String videoId;
    public SetTagsTask(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public Boolean execute() {
        return setTags();
    }

    public Boolean setTags() {
        List<String> tags = VideoTags.buildTags(DuRecorderApplication.getAppContext());
        YouTubeApi.setVideoTags(videoId, tags);
        return true;
    }
}
