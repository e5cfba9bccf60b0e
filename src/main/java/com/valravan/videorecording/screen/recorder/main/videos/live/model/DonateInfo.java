/*
 * Holds a donation flag and a URL string and packs them into an Android Parcel, writing canDonate
 * as an int and then url, in the order the Parcel constructor reads them back.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DonateInfo implements Parcelable {
    /**
     * 是否开启打赏
     */
    public boolean canDonate;

    /**
     * 打赏路由
     */
    public String url;

    public DonateInfo() {
    }

    public DonateInfo(Parcel in) {
        // Any int other than 1 reads as false, and the read order must match writeToParcel.
        canDonate = in.readInt() == 1;
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(canDonate ? 1 : 0);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<DonateInfo> CREATOR = new Parcelable.Creator<DonateInfo>() {
        @Override
        public DonateInfo createFromParcel(Parcel in) {
            return new DonateInfo(in);
        }

        @Override
        public DonateInfo[] newArray(int size) {
            return new DonateInfo[size];
        }
    };

    @Override
    public String toString() {
        return "DonateInfo {canDonate:" + canDonate + " url:" + url + "}";
    }
}
