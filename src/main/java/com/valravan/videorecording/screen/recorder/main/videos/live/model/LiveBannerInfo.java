/*
 * Plain holder for a banner's name, thumbnail URL and jump URL, with a toString for logging.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.model;

public class LiveBannerInfo {
    public String name;
    public String thumbUrl;
    public String jumpUrl;
    
    @Override
    public String toString() {
        return "LiveFeedBannerInfo[name:" + name + ", thumbUrl:" + thumbUrl + ", jumpUrl:" + jumpUrl + "]";
    }
}
