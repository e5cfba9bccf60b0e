/*
 * Holds metadata about one recorded or edited video file and moves it in two forms: as a JSON
 * string stored with the file through FileDescriptionHelper, and as a Parcel. read turns the
 * stored string into an instance through fromJson, and write stores the output of toJson. copy
 * chains the two to carry the metadata to another file with a fresh creation time. The JSON keys
 * and the Parcel field order are separate formats. extra travels only in the Parcel, and fields
 * absent from the JSON come back as the opt defaults rather than the field initializers.
 */
package com.valravan.videorecording.screen.recorder.media.d;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.util.FileDescriptionHelper;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTimeStamper implements Parcelable {
    private String url;
    private String desc;
    private boolean uploaded;
    private long sessionId;      //录屏会话id
    private double rate;         //剪辑时的倍速
    private String extra;
    private long created;
    private Size frSize;
    private Size lrSize;
    private String uids;         //使用的道具id
    private String tag;          //使用的标签
    private String galleryName;
    private String galleryPackage;
    /**
     * Zero means no frame rate was recorded; fromJson also yields zero when the frfr key is
     * absent.
     */
    private int frameRate = 0;
    private int encoderType;     //录制时的编码级别
    /**
     * Starts at -1 on a new instance, but fromJson sets it from optInt, so a description without
     * rcmd gives 0, not -1.
     */
    private int recommend = -1;
    private String obfuscatedFileName;
    private static final String LOGTAG = "DuVideoFileInfo";

    public FileTimeStamper() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other or every later field is misread. uploaded and rate arrive as strings,
     * so "true" becomes true and a written "1.5" or "NaN" parses back to the same double.
     */
    private FileTimeStamper(Parcel in) {
        super();
        url = in.readString();
        desc = in.readString();
        sessionId = in.readLong();
        galleryName = in.readString();
        galleryPackage = in.readString();
        tag = in.readString();
        uploaded = Boolean.valueOf(in.readString());
        rate = Double.valueOf(in.readString());
        extra = in.readString();
        uids = in.readString();
        created = in.readLong();
        recommend = in.readInt();
        obfuscatedFileName = in.readString();
        frameRate = in.readInt();
        encoderType = in.readInt();
        int frW = in.readInt();
        // A leading 1 flags that width and height follow; 0 means no size was stored and frSize
        // stays null.
        if (frW == 1) {
            // Java evaluates arguments left to right, so the first int read is the width and the
            // second the height, matching the write order.
            frSize = new Size(in.readInt(), in.readInt());
        }
        int lrW = in.readInt();
        if (lrW == 1) {
            lrSize = new Size(in.readInt(), in.readInt());
        }
    }


    /**
     * Returns null when the description can't be read, is null or empty, or is not valid JSON; a
     * read failure is printed and swallowed rather than thrown.
     */
    public static FileTimeStamper read(File file) {
        FileTimeStamper info = null;
        String descStr = null;
        try {
            descStr = FileDescriptionHelper.readDescription(file);
        } catch (Exception e) {
            e.printStackTrace();
            return info;
        }

        if (!TextUtils.isEmpty(descStr)) {
            try {
                JSONObject descObj = new JSONObject(descStr);
                info = FileTimeStamper.fromJson(descObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    public void setGalleryName(String galleryName) {
        this.galleryName = galleryName;
    }

    public void setGalleryPackage(String galleryPackage) {
        this.galleryPackage = galleryPackage;
    }

    /**
     * Missing keys take the opt defaults: "" for strings, false, 0, and NaN for rate, so a string
     * field written as null reads back as an empty string. Sizes pass through setFrSize and
     * setLrSize, which ignore the zero that a missing frw or lrw yields, leaving that size null.
     */
    private static FileTimeStamper fromJson(JSONObject descObj) {
        if (descObj == null) {
            return null;
        }
        FileTimeStamper info = new FileTimeStamper();
        info.setUrl(descObj.optString("url"));
        info.setDesc(descObj.optString("desc"));
        info.setUploaded(descObj.optBoolean("upld"));
        info.setSessionId(descObj.optLong("sId"));
        info.setRate(descObj.optDouble("rate"));
        info.setGalleryName(descObj.optString("gn"));
        info.setGalleryPackage(descObj.optString("gpkg"));
        info.setTag(descObj.optString("tag"));
        info.setUids(descObj.optString("uids"));
        info.setCreated(descObj.optLong("creat"));
        info.setRecommend(descObj.optInt("rcmd"));
        info.setObfuscatedFileName(descObj.optString("obfn"));
        info.setFrameRate(descObj.optInt("frfr"));
        info.setEncoderType(descObj.optInt("enct"));
        int frw = descObj.optInt("frw");
        int frh = descObj.optInt("frh");
        info.setFrSize(frw, frh);
        int lrw = descObj.optInt("lrw");
        int lrh = descObj.optInt("lrh");
        info.setLrSize(lrw, lrh);
        return info;
    }

    /**
     * A null info stores an empty description, which read treats as no info and answers with null.
     * force is passed on to FileDescriptionHelper unchanged.
     */
    public static void write(File file, FileTimeStamper info, boolean force) throws IOException {
        String descStr = "";
        if (info != null) {
            descStr = info.toJson().toString();
        }
        FileDescriptionHelper.writeDescription(file, descStr, force);
    }

    /**
     * copy info from src file to target file
     */
    public static void copy(String srcPath, String destPath) {
        // Null or empty paths make the copy a no-op.
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
            return;
        }
        copy(new File(srcPath), new File(destPath));
    }

    /**
     * The copy gets the current time as its creation time while all other fields keep the source's
     * values. If the source has no description, an empty one is written to the target. Failures
     * are logged, not thrown, so callers can't tell whether the copy happened.
     */
    public static void copy(File src, File target) {
        try {
            FileTimeStamper info = FileTimeStamper.read(src);

            if (info != null) {
                info.setCreated(System.currentTimeMillis());
            }

            write(target, info, true);
        } catch (Exception e) {
            if (e instanceof IOException) {
                MediaLog.logError(LOGTAG, "IOException while copy info from " + src + " to " + target);
            } else {
                MediaLog.logError(LOGTAG, "Exception while copy info from " + src + " to " + target);
            }
        }
    }

    /**
     * Null string fields are left out of the object, because put with a null value removes the
     * key. A NaN or infinite rate is left out of the object, and fromJson reads the absent key
     * back as NaN.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
            obj.put("desc", desc);
            obj.put("upld", uploaded);
            obj.put("sId", sessionId);
            // Android's JSONObject.put(String, double) throws for non-finite values, so this check
            // keeps one bad rate from losing the whole object.
            if (!Double.isNaN(rate) && !Double.isInfinite(rate)) {
                obj.put("rate", rate);
            }
            obj.put("gn", galleryName);
            obj.put("gpkg", galleryPackage);
            obj.put("tag", tag);
            obj.put("uids", uids);
            obj.put("creat", created);
            obj.put("rcmd", recommend);
            obj.put("obfn", obfuscatedFileName);
            obj.put("frfr", frameRate);
            obj.put("enct", encoderType);
            // Sizes are written only when present; fromJson rebuilds them only from positive
            // values.
            if (frSize != null) {
                obj.put("frw", frSize.getWidth());
                obj.put("frh", frSize.getHeight());
            }
            if (lrSize != null) {
                obj.put("lrw", lrSize.getWidth());
                obj.put("lrh", lrSize.getHeight());
            }
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUids(String uids) {
        this.uids = uids;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return created;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setObfuscatedFileName(String obfuscatedFileName) {
        this.obfuscatedFileName = obfuscatedFileName;
    }

    public String getObfuscatedFileName() {
        return obfuscatedFileName;
    }

    /**
     * Non-positive dimensions are ignored and leave any earlier size in place, so 1920 by 0
     * neither clears nor changes frSize.
     */
    public void setFrSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.frSize = new Size(width, height);
        }
    }

    public Size getFrSize() {
        return frSize;
    }

    /**
     * Same rule as setFrSize: only a positive width and height replace lrSize.
     */
    public void setLrSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.lrSize = new Size(width, height);
        }
    }

    public Size getLrSize() {
        return lrSize;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setEncoderType(int encoderType) {
        this.encoderType = encoderType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(desc);
        dest.writeLong(sessionId);
        dest.writeString(galleryName);
        dest.writeString(galleryPackage);
        dest.writeString(tag);
        // The boolean and the double are written as their string forms, e.g. "false" and "1.0",
        // and parsed back by the Parcel constructor.
        dest.writeString(uploaded + "");
        dest.writeString(rate + "");
        // extra is carried only through the Parcel; toJson and fromJson never touch it.
        dest.writeString(extra);
        dest.writeString(uids);
        dest.writeLong(created);
        dest.writeInt(recommend);
        dest.writeString(obfuscatedFileName);
        dest.writeInt(frameRate);
        dest.writeInt(encoderType);
        // A 1 or 0 flag precedes each optional size so the reader knows whether two ints follow.
        if (frSize != null) {
            dest.writeInt(1);
            dest.writeInt(frSize.getWidth());
            dest.writeInt(frSize.getHeight());
        } else {
            dest.writeInt(0);
        }
        if (lrSize != null) {
            dest.writeInt(1);
            dest.writeInt(lrSize.getWidth());
            dest.writeInt(lrSize.getHeight());
        } else {
            dest.writeInt(0);
        }

    }

    /**
     * Required by the Parcelable contract; rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<FileTimeStamper> CREATOR = new Parcelable.Creator<FileTimeStamper>() {
        @Override
        public FileTimeStamper createFromParcel(Parcel in) {
            return new FileTimeStamper(in);
        }

        @Override
        public FileTimeStamper[] newArray(int size) {
            return new FileTimeStamper[size];
        }
    };
}
