/*
 * Carries a channel's details, including optional donation settings, and moves them through an
 * Android Parcel. writeToParcel and the Parcel constructor must keep the same field order, because
 * the reader takes values in sequence, and CREATOR is what the platform calls to rebuild an
 * instance. Booleans travel as ints, with 1 for true. donateInfo is preceded by a presence flag,
 * so a null value writes nothing beyond that flag.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfo implements Parcelable {

    public String channelId;
    public String channelName;
    public String channelDesc;
    public String avatarUrl;
    public int userIdentity; //用户身份
    public boolean subscribeHide;
    public long subscribeCount;
    public long gameId;
    public String gameName;
    public boolean subscribeState;
    public boolean isSelf;
    public DonateInfo donateInfo;
    public ChannelInfo() {

    }

    protected ChannelInfo(Parcel in) {
        channelId = in.readString();
        channelName = in.readString();
        channelDesc = in.readString();
        avatarUrl = in.readString();
        userIdentity = in.readInt();
        // Any value other than 1 reads as false, matching the 1 or 0 written by writeToParcel.
        subscribeHide = in.readInt() == 1;
        subscribeCount = in.readLong();
        gameId = in.readLong();
        gameName = in.readString();
        subscribeState = in.readInt() == 1;
        isSelf = in.readInt() == 1;
        int isDonationInfoAvailable = in.readInt();
        // When the flag is 0, donateInfo stays null, mirroring a null value on the writing side.
        if (isDonationInfoAvailable == 1) {
            donateInfo = in.readParcelable(DonateInfo.class.getClassLoader());
        }
    }
    
    public boolean isOwner() {
        // Integer division keeps the hundreds digit: values 200 through 299 give 2 and return
        // true, while 199 or 300 return false.
        return userIdentity / 100 == 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeString(channelName);
        dest.writeString(channelDesc);
        dest.writeString(avatarUrl);
        dest.writeInt(userIdentity);
        dest.writeInt(subscribeHide ? 1: 0);
        dest.writeLong(subscribeCount);
        dest.writeLong(gameId);
        dest.writeString(gameName);
        dest.writeInt(subscribeState ?1:0);
        dest.writeInt(isSelf?1:0);
        // This flag tells the reader whether a DonateInfo follows, so any field added after it has
        // to be added on both the writing and the reading side.
        if (donateInfo != null) {
            dest.writeInt(1);
            dest.writeParcelable(donateInfo, flags);
        }
        else {
            dest.writeInt(0);
        }
    }

    @Override
    public String toString() {
        // Adds the identity hash in hex so that separate instances with the same fields can be
        // told apart in logs.
        return "ChannelInfo<" + Integer.toHexString(hashCode()) + ">{ id:"+channelId
                + " name:"+channelName
                + " desc:"+channelDesc
                + " avatarUrl:"+avatarUrl
                + " userIdentity:"+userIdentity
                + " subscribeHide:"+subscribeHide
                + " subscribeCount:" + subscribeCount
                + " gameId:" + gameId
                + " gameName:" + gameName
                + " subscribeState:" + subscribeState
                + " isSelf:" + isSelf
                + " donateInfo:" + donateInfo
                + "}";
    }

    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
}
