/*
 * Models the set of edits applied to one video as a mutable tree: an optional section per edit
 * kind, each a small public-field holder, several of them carrying lists of timed items. The
 * copyFrom methods copy one tree into another level by level: a null section in the source clears
 * the target's, a present one is copied into the target's existing object or a new one, and lists
 * are rebuilt with fresh item objects. Bitmaps, fonts and strings are shared by reference rather
 * than duplicated. Item classes compare by value, with floats checked through nearlyEqual, and the
 * toString methods build a multi-line text dump of every non-null section.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.model;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font.TypefaceEntry;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Each section field is null when that edit is absent; copyFrom carries the null over to the
 * target and toString skips the section.
 */
public class VideoEditPlayerInfo {
    public String name;

    public TrimInfo trim;
    public RemoveMidInfo removeMid;
    public MusicInfo music;
    public SubtitleInfo subtitle;
    public IntroAndOutroInfo introOutro;
    public BgImageInfo bgImage;
    public RotationInfo rotation;
    public CropInfo crop;
    public WaterMarkInfo waterMark;
    public SpeedInfo speed;
    public PictureInfo pictures;

    /**
     * Package-private, so only code in this package can overwrite a whole info. A null source
     * leaves this object unchanged; otherwise name is copied and each of the eleven sections is
     * mirrored with the same reuse-or-clear pattern.
     */
    void copyFrom(VideoEditPlayerInfo other) {
        if (other == null) {
            return;
        }
        // A String is immutable, so sharing the reference is enough here.
        name = other.name;
        if (other.trim != null) {
            // Reusing the existing section object means any outside reference to it sees the new
            // values rather than stale ones; the same pattern repeats for every section below.
            if (this.trim == null) {
                this.trim = new TrimInfo();
            }
            this.trim.copyFrom(other.trim);
        } else {
            // A missing section in the source removes ours, so after the call this object has
            // exactly the source's set of sections.
            this.trim = null;
        }
        if (other.removeMid != null) {
            if (this.removeMid == null) {
                this.removeMid = new RemoveMidInfo();
            }
            this.removeMid.copyFrom(other.removeMid);
        } else {
            this.removeMid = null;
        }
        // Only the MusicInfo holder is reused; MusicInfo.copyFrom replaces its whole item list
        // with new MusicItem objects rather than updating items in place.
        if (other.music != null) {
            if (this.music == null) {
                this.music = new MusicInfo();
            }
            this.music.copyFrom(other.music);
        } else {
            this.music = null;
        }
        if (other.subtitle != null) {
            if (this.subtitle == null) {
                this.subtitle = new SubtitleInfo();
            }
            this.subtitle.copyFrom(other.subtitle);
        } else {
            this.subtitle = null;
        }
        if (other.introOutro != null) {
            if (this.introOutro == null) {
                this.introOutro = new IntroAndOutroInfo();
            }
            this.introOutro.copyFrom(other.introOutro);
        } else {
            this.introOutro = null;
        }
        if (other.bgImage != null) {
            if (this.bgImage == null) {
                this.bgImage = new BgImageInfo();
            }
            this.bgImage.copyFrom(other.bgImage);
        } else {
            this.bgImage = null;
        }
        if (other.rotation != null) {
            if (this.rotation == null) {
                this.rotation = new RotationInfo();
            }
            this.rotation.copyFrom(other.rotation);
        } else {
            this.rotation = null;
        }
        if (other.crop != null) {
            if (this.crop == null) {
                this.crop = new CropInfo();
            }
            this.crop.copyFrom(other.crop);
        } else {
            this.crop = null;
        }
        if (other.waterMark != null) {
            if (this.waterMark == null) {
                this.waterMark = new WaterMarkInfo();
            }
            this.waterMark.copyFrom(other.waterMark);
        } else {
            this.waterMark = null;
        }
        if (other.speed != null) {
            if (this.speed == null) {
                this.speed = new SpeedInfo();
            }
            this.speed.copyFrom(other.speed);
        } else {
            this.speed = null;
        }
        if (other.pictures != null) {
            if (this.pictures == null) {
                this.pictures = new PictureInfo();
            }
            this.pictures.copyFrom(other.pictures);
        } else {
            this.pictures = null;
        }
    }

    /**
     * Starts with a header line, then appends each non-null section's own toString in field order,
     * each followed by a newline; null sections produce no line at all.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[VideoEditPlayerInfo]");
        stringBuilder.append("\n");
        if (trim != null) {
            stringBuilder.append(trim);
            stringBuilder.append("\n");
        }
        if (removeMid != null) {
            stringBuilder.append(removeMid);
            stringBuilder.append("\n");
        }
        if (music != null) {
            stringBuilder.append(music);
            stringBuilder.append("\n");
        }
        if (subtitle != null) {
            stringBuilder.append(subtitle);
            stringBuilder.append("\n");
        }
        if (introOutro != null) {
            stringBuilder.append(introOutro);
            stringBuilder.append("\n");
        }
        if (bgImage != null) {
            stringBuilder.append(bgImage);
            stringBuilder.append("\n");
        }
        if (rotation != null) {
            stringBuilder.append(rotation);
            stringBuilder.append("\n");
        }
        if (crop != null) {
            stringBuilder.append(crop);
            stringBuilder.append("\n");
        }
        if (waterMark != null) {
            stringBuilder.append(waterMark);
            stringBuilder.append("\n");
        }
        if (speed != null) {
            stringBuilder.append(speed);
            stringBuilder.append("\n");
        }
        if (pictures != null) {
            stringBuilder.append(pictures);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    public static class TrimInfo {
        public long startTime;
        public long endTime;

        /**
         * Like every nested copyFrom, this dereferences other directly, so the argument must not
         * be null; VideoEditPlayerInfo.copyFrom only calls it after its own null check.
         */
        public void copyFrom(TrimInfo other) {
            startTime = other.startTime;
            endTime = other.endTime;
        }

        @Override
        public String toString() {
            return ">>TrimInfo: \n (" + startTime + "-" + endTime + ")";
        }
    }

    /**
     * Has the same two-value range shape as TrimInfo but is a separate section field, so a trim
     * and a removed middle range can both be set at once.
     */
    public static class RemoveMidInfo {
        public long startTime;
        public long endTime;

        public void copyFrom(RemoveMidInfo other) {
            startTime = other.startTime;
            endTime = other.endTime;
        }

        @Override
        public String toString() {
            return ">>RemoveMidInfo: " + "\n" + startTime + "/" + endTime;
        }
    }

    public static class MusicInfo {
        public List<MusicItem> musics;
        /**
         * A new section starts at 1.0f; copyFrom always overwrites it with the source's value.
         */
        public float audioVolume = 1.0f;

        /**
         * Rebuilds the list with new MusicItem objects, so later changes to our items never touch
         * the source's. A null source list yields null and an empty one a new empty list; a null
         * element would throw inside MusicItem.copyFrom.
         */
        public void copyFrom(MusicInfo other) {
            if (other.musics == null) {
                this.musics = null;
            } else {
                List<MusicItem> musics = new ArrayList<>();
                for (MusicItem item : other.musics) {
                    MusicItem musicItem = new MusicItem();
                    musicItem.copyFrom(item);
                    musics.add(musicItem);
                }
                this.musics = musics;
            }
            this.audioVolume = other.audioVolume;
        }

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder(">>MusicInfo \n");
            stringBuilder.append("audioVolume:");
            stringBuilder.append(audioVolume);
            stringBuilder.append("\n");
            if (musics != null) {
                for (MusicItem music : musics) {
                    stringBuilder.append(music);
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        }
    }

    public static class MusicItem {
        public long id;
        public String musicPath;
        public String musicName;
        public long musicStartTime;
        public long musicEndTime;
        public long positionLeft;
        public long positionRight;
        public float musicVolume;
        public boolean looper;

        /**
         * Copies every field, including id, even though equals ignores it.
         */
        public void copyFrom(MusicItem other) {
            id = other.id;
            musicPath = other.musicPath;
            musicName = other.musicName;
            musicStartTime = other.musicStartTime;
            musicEndTime = other.musicEndTime;
            positionLeft = other.positionLeft;
            positionRight = other.positionRight;
            musicVolume = other.musicVolume;
            looper = other.looper;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof MusicItem)) {
                return false;
            }
            MusicItem musicItem = (MusicItem) o;
            return TextUtils.equals(musicPath, musicItem.musicPath)
                    && TextUtils.equals(musicName, musicItem.musicName)
                    && musicStartTime == musicItem.musicStartTime
                    && musicEndTime == musicItem.musicEndTime
                    && positionLeft == musicItem.positionLeft
                    && positionRight == musicItem.positionRight
                    && nearlyEqual(musicVolume, musicItem.musicVolume)
                    && looper == musicItem.looper;
        }

        @Override
        public String toString() {
            return "id:" + id + "\nmusicPath:" + musicPath + "\nmusicName:" + musicName
                    + "\nmusicStartTime:" + musicStartTime + "\nmusicEndTime:" + musicEndTime
                    + "\npositionLeft:" + positionLeft + "\npositionRight:" + positionRight
                    + "\nmusicVolume:" + musicVolume + "\nlooper:" + looper + "\n";
        }
    }

    public static class SubtitleInfo {
        public List<SubtitleItem> subtitles;

        /**
         * Follows the same rebuild rule as MusicInfo: a fresh SubtitleItem for each entry in
         * source order, null stays null, and a null entry would throw in SubtitleItem.copyFrom.
         */
        public void copyFrom(SubtitleInfo other) {
            if (other.subtitles == null) {
                subtitles = null;
            } else {
                List<SubtitleItem> list = new ArrayList<>();
                for (SubtitleItem item : other.subtitles) {
                    SubtitleItem subtitleItem = new SubtitleItem();
                    subtitleItem.copyFrom(item);
                    list.add(subtitleItem);
                }
                subtitles = list;
            }
        }

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder(">>SubtitleInfo: \n");
            if (subtitles != null) {
                for (SubtitleItem subtitle : subtitles) {
                    stringBuilder.append(subtitle);
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        }
    }

    public static class SubtitleItem {
        public long id;
        public float centerX;
        public float centerY;
        public float rotate;
        public String text;
        public int textColor;
        public float textSize;
        public TypefaceEntry font;
        public long startTime;
        public long endTime;

        public void copyFrom(SubtitleItem other) {
            id = other.id;
            centerX = other.centerX;
            centerY = other.centerY;
            rotate = other.rotate;
            text = other.text;
            textColor = other.textColor;
            textSize = other.textSize;
            // The font object is shared with the source, not duplicated, so both items point at
            // the same TypefaceEntry.
            font = other.font;
            startTime = other.startTime;
            endTime = other.endTime;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof SubtitleItem)) {
                return false;
            }
            SubtitleItem subtitleItem = (SubtitleItem) o;
            return nearlyEqual(centerX, subtitleItem.centerX)
                    && nearlyEqual(centerY, subtitleItem.centerY)
                    && nearlyEqual(rotate, subtitleItem.rotate)
                    && TextUtils.equals(text, subtitleItem.text)
                    && textColor == subtitleItem.textColor
                    && nearlyEqual(textSize, subtitleItem.textSize)
                    && startTime == subtitleItem.startTime
                    && endTime == subtitleItem.endTime
                    && equalFonts(font, subtitleItem.font);
        }

        /**
         * The font is left out of this text.
         */
        @Override
        public String toString() {
            return "id:" + id + "\ncenterX:" + centerX + "\ncenterY:" + centerY
                    + "\nrotate:" + rotate + "\ntext:" + text + "\ntextColor:" + textColor
                    + "\ntextSize:" + textSize + "\nstartTime:" + startTime + "\nendTime:" + endTime + "\n";
        }
    }

    public static class IntroAndOutroInfo {
        public IntroOutroInfo introInfo;
        public IntroOutroInfo outroInfo;

        /**
         * Mirrors the top-level pattern for the two halves: each is reused or created when the
         * source has it and cleared when it does not, so intro and outro can be present
         * independently.
         */
        public void copyFrom(IntroAndOutroInfo other) {
            if (other.introInfo != null) {
                if (this.introInfo == null) {
                    this.introInfo = new IntroOutroInfo();
                }
                this.introInfo.copyFrom(other.introInfo);
            } else {
                this.introInfo = null;
            }
            if (other.outroInfo != null) {
                if (this.outroInfo == null) {
                    this.outroInfo = new IntroOutroInfo();
                }
                this.outroInfo.copyFrom(other.outroInfo);
            } else {
                this.outroInfo = null;
            }
        }

        @Override
        public String toString() {
            return ">>IntroAndOutroInfo: \n" +
                    "introInfo:" + introInfo + "\noutroInfo:" + outroInfo + "\n";
        }
    }

    public static class IntroOutroInfo {
        // 0: intro, 1: outro
        public int type;
        public int templateType;
        public int orientation;
        public String title;
        public String hTemplatePath;
        public String vTemplatePath;
        public boolean enabled;
        public long duration;
        public String localSelectedBitmapPath;
        public List<TemplateElement> hTemplateClips;
        public List<TemplateElement> vTemplateClips;
        public Bitmap hPreview;
        public Bitmap vPreview;

        /**
         * Scalars, strings and the two preview Bitmaps are assigned directly, so source and copy
         * share the same Bitmap instances; only the two clip lists are rebuilt, each element
         * through TemplateElement's copy constructor.
         */
        public void copyFrom(IntroOutroInfo other) {
            type = other.type;
            templateType = other.templateType;
            orientation = other.orientation;
            title = other.title;
            hTemplatePath = other.hTemplatePath;
            vTemplatePath = other.vTemplatePath;
            localSelectedBitmapPath = other.localSelectedBitmapPath;
            hPreview = other.hPreview;
            vPreview = other.vPreview;
            duration = other.duration;
            enabled = other.enabled;
            // A null list stays null rather than becoming empty, so a copy still tells no clip
            // list apart from an empty one.
            if (other.hTemplateClips == null) {
                hTemplateClips = null;
            } else {
                List<TemplateElement> elements = new ArrayList<>();
                for (TemplateElement clip : other.hTemplateClips) {
                    TemplateElement element = new TemplateElement(clip);
                    elements.add(element);
                }
                hTemplateClips = elements;
            }
            if (other.vTemplateClips == null) {
                vTemplateClips = null;
            } else {
                List<TemplateElement> elements = new ArrayList<>();
                for (TemplateElement clip : other.vTemplateClips) {
                    TemplateElement element = new TemplateElement(clip);
                    elements.add(element);
                }
                vTemplateClips = elements;
            }
        }

        /**
         * Prints only the template type, both template paths, duration and the bitmap path; type,
         * orientation, title, enabled, the clip lists and the previews are left out.
         */
        @Override
        public String toString() {
            return "IntroOutroInfo{" +
                    "templateType=" + templateType +
                    ", hTemplatePath='" + hTemplatePath + '\'' +
                    ", vTemplatePath='" + vTemplatePath + '\'' +
                    ", duration=" + duration +
                    ", localSelectedBitmapPath=" + localSelectedBitmapPath +
                    '}';
        }
    }

    public static class BgImageInfo {
        public int type;
        public int resId;
        public String path;
        public Bitmap bitmap;

        /**
         * All four fields are plain assignments, so the Bitmap is shared between source and copy.
         */
        public void copyFrom(BgImageInfo other) {
            type = other.type;
            resId = other.resId;
            path = other.path;
            bitmap = other.bitmap;
        }

        @Override
        public String toString() {
            return ">>BgImageInfo " + "\n" +
                    "type:" + type + "<resId:" + resId + " path:" + path + "> bitmap:" + bitmap;
        }
    }

    public static class RotationInfo {
        public int rotation;

        public void copyFrom(RotationInfo other) {
            rotation = other.rotation;
        }

        @Override
        public String toString() {
            return ">>RotationInfo: " +
                    "\n rotation:" + rotation + "\n";
        }

    }

    public static class CropInfo {
        public RectF cropRect;

        /**
         * Three cases keep the rectangle owned by this object: a null source clears it, a first
         * copy allocates a new RectF from the source, and later copies overwrite the existing one
         * in place with set, so the source's RectF is never shared.
         */
        public void copyFrom(CropInfo other) {
            if (other.cropRect == null) {
                this.cropRect = null;
            } else if (this.cropRect == null) {
                this.cropRect = new RectF(other.cropRect);
            } else {
                this.cropRect.set(other.cropRect);
            }
        }

        @Override
        public String toString() {
            return ">>CropInfo" + "crop " + "\n" + cropRect;
        }
    }

    public static class WaterMarkInfo {
        public boolean show;

        public void copyFrom(WaterMarkInfo other) {
            show = other.show;
        }

        @Override
        public String toString() {
            return ">>WaterMarkInfo " + "\nshow:" + show + "\n";
        }
    }

    public static class SpeedInfo {
        public List<SpeedItem> speeds;

        /**
         * Rebuilds the list with a new SpeedItem per entry in source order; a null list stays
         * null.
         */
        public void copyFrom(SpeedInfo other) {
            if (other.speeds == null) {
                speeds = null;
            } else {
                List<SpeedItem> list = new ArrayList<>();
                for (SpeedItem item : other.speeds) {
                    SpeedItem speedItem = new SpeedItem();
                    speedItem.copyFrom(item);
                    list.add(speedItem);
                }
                speeds = list;
            }
        }

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder(">>SpeedInfo: \n");
            if (speeds != null) {
                for (SpeedItem speed : speeds) {
                    stringBuilder.append(speed);
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        }
    }

    public static class SpeedItem {
        public long id;
        public float speed;
        public long startTime;
        public long endTime;

        public void copyFrom(SpeedItem other) {
            id = other.id;
            speed = other.speed;
            startTime = other.startTime;
            endTime = other.endTime;
        }

        @Override
        public String toString() {
            return "id:" + id + "\n" + "speed:" + speed + "\n"
                    + "startTime:" + startTime + "\nendTime:" + endTime + "\n";
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof SpeedItem)) {
                return false;
            }

            SpeedItem item = (SpeedItem) o;

            return nearlyEqual(speed, item.speed) && startTime == item.startTime
                    && endTime == item.endTime;
        }
    }

    public static class PictureInfo {
        public List<PictureItem> pictures;

        /**
         * Uses the same list rebuild as the other sections, with a new PictureItem per entry.
         */
        public void copyFrom(PictureInfo other) {
            if (other.pictures == null) {
                pictures = null;
            } else {
                List<PictureItem> list = new ArrayList<>();
                for (PictureItem item : other.pictures) {
                    PictureItem pictureItem = new PictureItem();
                    pictureItem.copyFrom(item);
                    list.add(pictureItem);
                }
                pictures = list;
            }
        }

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder(">>PictureInfo: \n");
            if (pictures != null) {
                for (PictureItem p : pictures) {
                    stringBuilder.append(p);
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        }
    }

    public static class PictureItem {
        public long id;
        public float centerX;
        public float centerY;
        public float width;
        public float aspectRatio;
        public float rotate;
        public String path;
        public long startTime;
        public long endTime;

        public void copyFrom(PictureItem other) {
            id = other.id;
            centerX = other.centerX;
            centerY = other.centerY;
            width = other.width;
            aspectRatio = other.aspectRatio;
            rotate = other.rotate;
            path = other.path;
            startTime = other.startTime;
            endTime = other.endTime;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof PictureItem)) {
                return false;
            }

            PictureItem item = (PictureItem) o;

            return nearlyEqual(centerX, item.centerX) && nearlyEqual(centerY, item.centerY)
                    && nearlyEqual(rotate, item.rotate) && nearlyEqual(width, item.width)
                    && nearlyEqual(aspectRatio, item.aspectRatio) && TextUtils.equals(path, item.path)
                    && startTime == item.startTime && endTime == item.endTime;
        }

        @Override
        public String toString() {
            return "id:" + id + "\n" + "centerX:" + centerX + "\n" + "centerY:" + centerY + "\n"
                    + "width:" + width + "\naspectRatio:" + aspectRatio + "\nrotate:" + rotate + "\n"
                    + "path:" + path + "\nstartTime:" + startTime + "\nendTime:" + endTime + "\n";
        }
    }

    // Compares two floats within a small tolerance.
    public static boolean nearlyEqual(float a, float b) {
        // The tolerance is absolute, not relative: 1.0f and 1.000005f differ by about 0.000005 and
        // match, while 1.0f and 1.0001f differ by 0.0001 and do not. A NaN on either side, or two
        // equal infinities, makes delta NaN, which fails both comparisons, so the result is false.
        final float delta = a - b;
        return delta > -0.00001f && delta < 0.00001f;
    }

    /**
     * Two null fonts count as equal, and a null first font against a non-null second is unequal;
     * otherwise the result is whatever TypefaceEntry.equals returns for t2.
     */
    public static boolean equalFonts(TypefaceEntry t1, TypefaceEntry t2) {
        if (t1 == null && t2 == null) {
            return true;
        }
        if (t1 != null) {
            return t1.equals(t2);
        }
        return false;
    }
}
