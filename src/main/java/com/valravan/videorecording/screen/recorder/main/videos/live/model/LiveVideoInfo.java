/*
 * Describes one live video with its owning channel and packs it into an Android Parcel.
 * writeToParcel and the Parcel constructor share one field order that must stay in step, and
 * CREATOR rebuilds instances from that stream. Identity rests on videoId alone: equals and
 * hashCode ignore every other field, so two objects for the same video with different titles count
 * as the same entry in a set or in a list lookup.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveVideoInfo implements Parcelable {

    public int type;
    public int platform;
    public String videoId;
    public String videoTitle;
    public String videoThumbnails;
    public boolean isLiving;
    public ChannelInfo channelInfo;
    public String liveUrl;
    public LiveVideoInfo() {

    }

    protected LiveVideoInfo(Parcel in) {
        type = in.readInt();
        platform = in.readInt();
        videoId = in.readString();
        videoTitle = in.readString();
        videoThumbnails = in.readString();
        // Only a stored 1 reads as true, matching the 1 or 0 written for isLiving.
        isLiving = in.readInt() == 1;
        // Unlike ChannelInfo's donateInfo, channelInfo has no presence flag before it;
        // writeParcelable and readParcelable handle a null value at this point themselves.
        channelInfo = in.readParcelable(ChannelInfo.class.getClassLoader());
        liveUrl = in.readString();
    }

    /**
     * Two videos are equal when their videoIds are equal, including when both are null. hashCode
     * is based on videoId as well.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof  LiveVideoInfo) {
            LiveVideoInfo other = (LiveVideoInfo)obj;
            // Example: ids "a" and "a" match, "a" and null do not, and null and null match; a null
            // argument or one that is not a LiveVideoInfo falls through to false.
            if (videoId!= null) {
                return videoId.equals(other.videoId);
            }
            else if (other.videoId == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returning 0 for a null id gives every null-id video, all of which equals treats as
        // equal, the same hash.
        return videoId != null ? videoId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(platform);
        dest.writeString(videoId);
        dest.writeString(videoTitle);
        dest.writeString(videoThumbnails);
        dest.writeInt(isLiving?1:0);
        dest.writeParcelable(channelInfo, flags);
        dest.writeString(liveUrl);
    }

    public static final Creator<LiveVideoInfo> CREATOR = new Creator<LiveVideoInfo>() {
        @Override
        public LiveVideoInfo createFromParcel(Parcel in) {
            return new LiveVideoInfo(in);
        }

        @Override
        public LiveVideoInfo[] newArray(int size) {
            return new LiveVideoInfo[size];
        }
    };

    @Override
    public String toString() {
        // Reads channelInfo fields directly when channelInfo is not null.
        return "LiveVideoInfo{" +
                "type=" + type +
                ", platform=" + platform +
                ", videoId='" + videoId + '\'' +
                ", videoTitle='" + videoTitle + '\'' +
                ", videoThumbnails='" + videoThumbnails + '\'' +
                ", isLiving=" + isLiving +
                (channelInfo == null ? ", channelInfo=null" :
                ", channelId='" + channelInfo.channelId + '\'' +
                ", channelName='" + channelInfo.channelName + '\'' +
                ", channelAvatarUrl='" + channelInfo.avatarUrl + '\'' +
                ", channelDesc='" + channelInfo.channelDesc + '\'' +
                ", subscribeCount=" + channelInfo.subscribeCount +
                ", subscribeHide=" + channelInfo.subscribeHide +
                ", gameId=" + channelInfo.gameId +
                ", gameName='" + channelInfo.gameName + '\'' +
                ", userIdentity='" + channelInfo.userIdentity + '\'') +
                '}';
    }
}
