/*
 * Sends the stored live cover image for one video id to YouTubeApi.prepareFile, along with a MIME
 * type derived from the file.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths.ScreenRecorderPaths;

public class SetCoverTask extends LiveTask<Boolean> {

    private String videoId;

    public SetCoverTask(String videoId) {
        this.videoId = videoId;
    }

    @Override
    protected Boolean execute() {
        return setCover();
    }

    protected Boolean setCover() {
        String videoId = this.videoId;
        String cover = ScreenRecorderPaths.getLiveVideoCoverFile();
        // No cover path returns false without any API call. Otherwise true follows once
        // prepareFile returns, and its exceptions go through LiveTask reporting.
        if(cover == null) {
            return false;
        }
        String mime = ImageUtils.getMimeType(cover);
        YouTubeApi.prepareFile(videoId, mime, cover);
        return true;
    }
}
