/*
 * Plain holder for the fields LiveReporter.buildStartJson copies into the start report; every
 * field is public and filled directly by LiveReporter.reportStart.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport;

public class LiveStartInfo {
    public String locale;
    /**
     * Sent as the platform number; the constructor sets it to 1 and no code here changes it.
     */
    public int platform;
    public String videoId;
    public String videoUrl;
    public String videoTitle;
    public String videoThumbUrl;
    public String channelId;
    public String channelName;
    public String channelAvatarUrl;
    public long subscribeCount;
    /**
     * Serialized as 1 or 0 rather than as a JSON boolean, as is liveEmbed.
     */
    public boolean subscribeHide;
    public String liveChatId;
    public boolean liveEmbed;
    public String gameId;
    public LiveStartInfo(){
        platform = 1;
    }

    @Override
    public String toString() {
        return "LiveStartInfo{" +
                "locale='" + locale + '\'' +
                ", platform=" + platform +
                ", videoId='" + videoId + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", videoTitle='" + videoTitle + '\'' +
                ", videoThumbUrl='" + videoThumbUrl + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", channelAvatarUrl='" + channelAvatarUrl + '\'' +
                ", subscribeCount=" + subscribeCount +
                ", subscribeHide=" + subscribeHide+
                "', liveChatId=" + liveChatId +
                "', liveEmbed=" + liveEmbed +
                ", gameId=" + gameId +
                '}';
    }
}
