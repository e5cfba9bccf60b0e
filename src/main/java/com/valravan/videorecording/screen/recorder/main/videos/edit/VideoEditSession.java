/*
 * Exports an edited video: the constructor binds a VideoCutter to the source file and to a
 * timestamped output file, and start() turns every edit held in a VideoEditPlayerInfo into cutter
 * settings before it launches the cut. start() runs the apply steps in a fixed order. Each step
 * either sets up its effect or resets the matching cutter setting; video filters are cleared once
 * at the start instead. Each applied effect appends a tag to a shared StringBuilder, which is
 * reported together with the mode. Overlay timestamps are clamped by TrimHelper against the edited
 * duration and shifted by the intro image's duration, and resolveOutputSize works out the final
 * frame size from the background, rotation, crop and intro/outro settings.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkBitmap;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimHelper;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;
import com.valravan.videorecording.screen.recorder.media.VideoCutter;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.TextStyle;
import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioMixTrack;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implement actual video cutting operation combining all edit effects
 */
public class VideoEditSession {

    /**
     * Compared against "edit" and "preview" only to choose the suffix of the reported tag string;
     * any other value adds no suffix.
     */
    private String mode;
    /**
     * Does all the cutting work; it is set to null only on the constructor's failure path, and
     * start() and cancel() check for that.
     */
    private VideoCutter cutter;

    /**
     * Throws UnsupportedFileException if the cutter rejects the source or no output path can be
     * built, so a session that is constructed always has a source and an output path set.
     */
    public VideoEditSession(String source, String mode)
            throws ExceptionUtil.UnsupportedFileException {
        this.mode = mode;
        cutter = new VideoCutter();
        if (cutter.setSource(source)) {
            String outputPath = createOutputPath();
            if (!TextUtils.isEmpty(outputPath)) {
                cutter.setOutputPath(outputPath);
                return;
            }
        }
        cutter = null;
        throw new ExceptionUtil.UnsupportedFileException("Unsupported video file");
    }

    /**
     * Returns null when the recorder folder is unavailable, and the constructor treats that as an
     * unsupported file. The name is the current time in the pattern yyyyMMdd_HHmmss followed by
     * "_edited.mp4", so two sessions started in the same second get the same path.
     */
    private String createOutputPath() {
        String saveFolder = com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths.ScreenRecorderPaths.getRecorderDir();
        if (saveFolder == null) {
            return null;
        }
        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        return saveFolder + File.separator + filename + "_edited.mp4";
    }

    /**
     * Returns 6 without doing anything if there is no cutter; otherwise it returns whatever
     * cutter.start() returns.
     */
    public int start(VideoEditPlayerInfo videoEditPlayerInfo,
                     VideoCutter.CutListener listener) {
        if (cutter == null) {
            return 6;
        }
        Logger.info("ve", "start edit: " + videoEditPlayerInfo.toString());
        // Computed once from the full source duration and passed to the music, picture and
        // subtitle steps, which clamp their item times against it.
        long duration = TimeTrimUtils.toEditedTime(videoEditPlayerInfo, cutter.getDuration());
        // Make sure current video session would not be influenced by the previous ones
        cutter.setVideoFilters(null);
        // Collects one "name_" tag per applied effect plus the mode, e.g. trim and crop in edit
        // mode report "trim_crop_edit".
        StringBuilder stringBuilder = new StringBuilder();
        applyTrim(videoEditPlayerInfo, stringBuilder);
        applyMusic(videoEditPlayerInfo, duration, stringBuilder);
        applyPictures(videoEditPlayerInfo, duration, stringBuilder);
        applySubtitle(videoEditPlayerInfo, duration, stringBuilder);
        applyBgImage(videoEditPlayerInfo.bgImage, stringBuilder);
        applyCrop(videoEditPlayerInfo.crop, stringBuilder);
        applyRotation(videoEditPlayerInfo.rotation, stringBuilder);
        applyWatermark(videoEditPlayerInfo, stringBuilder);
        applySpeed(videoEditPlayerInfo.speed, stringBuilder);
        applyIntroOutro(videoEditPlayerInfo, stringBuilder);
        // The listener is attached only after every setting is in place, just before the cut
        // begins.
        cutter.setListener(listener);
        if (TextUtils.equals(mode, "edit")) {
            stringBuilder.append("edit");
        } else if (TextUtils.equals(mode, "preview")) {
            stringBuilder.append("preview");
        }
        TrimDetailsReporter.reportSaveVideo(stringBuilder.toString());
        return cutter.start();
    }

    public void cancel() {
        if (cutter != null) {
            cutter.cancel();
        }
    }

    /**
     * A trim takes priority over removeMid; when both are present, only the trim is applied. A
     * trim or removeMid that covers the whole source (start 0 and end equal to the full duration)
     * counts as no edit and clears the range.
     */
    private void applyTrim(VideoEditPlayerInfo videoEditPlayerInfo,
                           StringBuilder stringBuilder) {
        long endTime = cutter.getDuration();
        VideoEditPlayerInfo.TrimInfo trimInfo = videoEditPlayerInfo.trim;
        VideoEditPlayerInfo.RemoveMidInfo removeMidInfo = videoEditPlayerInfo.removeMid;
        if (trimInfo != null && (trimInfo.startTime != 0 || trimInfo.endTime != endTime)) {
            cutter.addRange(trimInfo.startTime, trimInfo.endTime);
            stringBuilder.append("trim").append("_");
        } else if (removeMidInfo != null && (removeMidInfo.startTime != 0 || removeMidInfo.endTime != endTime)) {
            List<Pair<Long, Long>> ranges = new ArrayList<>();
            if (removeMidInfo.startTime != 0) {
                ranges.add(new Pair<>(0L, removeMidInfo.startTime));
            }
            if (removeMidInfo.endTime != endTime) {
                ranges.add(new Pair<>(removeMidInfo.endTime, endTime));
            }
            cutter.setRanges(ranges);
            stringBuilder.append("removemid").append("_");
        } else {
            cutter.setRange(null);
        }
    }

    /**
     * True when the original audio volume differs from 1.0 or at least one music item exists, so a
     * volume-only change still counts as music.
     */
    private boolean hasMusic(VideoEditPlayerInfo.MusicInfo musicInfo) {
        return musicInfo != null
                && (musicInfo.audioVolume != 1.0f || musicInfo.musics != null && !musicInfo.musics.isEmpty());
    }

    private void applyMusic(VideoEditPlayerInfo videoEditPlayerInfo,
                            long duration, StringBuilder stringBuilder) {
        VideoEditPlayerInfo.MusicInfo musicInfo = videoEditPlayerInfo.music;
        if (hasMusic(musicInfo)) {
            cutter.setVolume(musicInfo.audioVolume);
            long introDuration = getIntroDuration(videoEditPlayerInfo);
            // Volume-only case: the original volume is set, but no tracks are mixed and no
            // "music_" tag is appended.
            if (musicInfo.musics == null || musicInfo.musics.isEmpty()) {
                cutter.setOverlays(null);
            } else {
                List<AudioMixTrack> audioMixTracks = new ArrayList<>(musicInfo.musics.size());
                for (VideoEditPlayerInfo.MusicItem musicItem : musicInfo.musics) {
                    AudioMixTrack audioMixTrack = new AudioMixTrack();
                    audioMixTrack.path = musicItem.musicPath;
                    audioMixTrack.volume = musicItem.musicVolume;
                    audioMixTrack.loop = musicItem.looper;
                    // Start and end times in the music file are multiplied by 1000 into the
                    // track's units.
                    audioMixTrack.rangeInMusic = new Pair<>(
                            musicItem.musicStartTime * 1000L,
                            musicItem.musicEndTime * 1000L);
                    // The position in the video is clamped, shifted past the intro, then
                    // multiplied by 1000. For example, positionLeft 2000 with a 3000 intro gives
                    // 5000000, assuming the clamp leaves 2000 unchanged.
                    audioMixTrack.rangeInVideo = new Pair<>(
                            (TrimHelper.clampTimestamp(videoEditPlayerInfo, musicItem.positionLeft, duration) + introDuration) * 1000L,
                            (TrimHelper.clampTimestamp(videoEditPlayerInfo, musicItem.positionRight, duration) + introDuration) * 1000L);
                    audioMixTracks.add(audioMixTrack);
                }
                cutter.setOverlays(audioMixTracks);
                TrimDetailsReporter.reportMusicVideoNumber(String.valueOf(audioMixTracks.size()));
                stringBuilder.append("music").append("_");
            }
        } else {
            // Restores the default volume and removes overlays, so a reused cutter keeps no audio
            // settings from an earlier run.
            cutter.setVolume(1.0f);
            cutter.setOverlays(null);
        }
    }

    private boolean hasSubtitles(VideoEditPlayerInfo.SubtitleInfo subtitleInfo) {
        return subtitleInfo != null && subtitleInfo.subtitles != null && !subtitleInfo.subtitles.isEmpty();
    }

    private void applySubtitle(VideoEditPlayerInfo videoEditPlayerInfo,
                               long duration, StringBuilder stringBuilder) {
        VideoEditPlayerInfo.SubtitleInfo subtitleInfo = videoEditPlayerInfo.subtitle;
        if (hasSubtitles(subtitleInfo)) {
            List<TimelineItem> timelineItems = new ArrayList<>();
            long introDuration = getIntroDuration(videoEditPlayerInfo);
            for (VideoEditPlayerInfo.SubtitleItem subtitleItem : subtitleInfo.subtitles) {
                long startTimeUs = TrimHelper.clampTimestamp(videoEditPlayerInfo, subtitleItem.startTime, duration)
                        + introDuration;
                long endTimeUs = TrimHelper.clampTimestamp(videoEditPlayerInfo, subtitleItem.endTime, duration)
                        + introDuration;
                // Drops subtitles shorter than 1000 units after clamping, which includes any whose
                // clamped end falls before its start.
                if (endTimeUs - startTimeUs < 1000) {
                    continue;
                }
                TimelineItem subtitleTimelineItem = new TimelineItem<>();
                subtitleTimelineItem.visible = true;
                subtitleTimelineItem.centerX = subtitleItem.centerX;
                subtitleTimelineItem.centerY = subtitleItem.centerY;
                // The rotation is negated before it is passed to the timeline item.
                subtitleTimelineItem.rotation = -subtitleItem.rotate;
                // The clamped, intro-shifted times are multiplied by 1000; the report below
                // divides by 1000 to get the clamped times back.
                subtitleTimelineItem.range = new Pair<>(
                        startTimeUs * 1000,
                        endTimeUs * 1000);
                TextStyle textStyle = new TextStyle();
                textStyle.text = subtitleItem.text;
                textStyle.color = subtitleItem.textColor;
                textStyle.textSize = subtitleItem.textSize;
                // A subtitle with no font gets a null typeface.
                textStyle.typeface = (subtitleItem.font != null ? subtitleItem.font.typeface : null);
                subtitleTimelineItem.src = textStyle;
                timelineItems.add(subtitleTimelineItem);

                TrimDetailsReporter.reportSubtitleLength(
                        ((Long) subtitleTimelineItem.range.first) / 1000,
                        ((Long) subtitleTimelineItem.range.second) / 1000);
            }
            // Counts only the subtitles kept, yet the "subtitle_" tag is appended even when every
            // item was skipped.
            TrimDetailsReporter.reportSubtitleNumber(String.valueOf(timelineItems.size()));
            stringBuilder.append("subtitle").append("_");
            // Adds to the filter list cleared in start(). Pictures are added before subtitles, and
            // the watermark after both.
            cutter.addVideoFilters(timelineItems);
        }
    }

    private boolean hasPictures(VideoEditPlayerInfo.PictureInfo pictureInfo) {
        return pictureInfo != null && pictureInfo.pictures != null && !pictureInfo.pictures.isEmpty();
    }

    private void applyPictures(VideoEditPlayerInfo videoEditPlayerInfo,
                               long duration, StringBuilder stringBuilder) {
        VideoEditPlayerInfo.PictureInfo pictureInfo = videoEditPlayerInfo.pictures;
        if (hasPictures(pictureInfo)) {
            List<TimelineItem> timelineItems = new ArrayList<>();
            long introDuration = getIntroDuration(videoEditPlayerInfo);
            // Pictures follow the same clamp, intro shift, 1000-unit minimum and multiply-by-1000
            // rules as subtitles.
            for (VideoEditPlayerInfo.PictureItem pictureItem : pictureInfo.pictures) {
                long startTimeUs = TrimHelper.clampTimestamp(videoEditPlayerInfo, pictureItem.startTime, duration)
                        + introDuration;
                long endTimeUs = TrimHelper.clampTimestamp(videoEditPlayerInfo, pictureItem.endTime, duration)
                        + introDuration;
                if (endTimeUs - startTimeUs < 1000) {
                    continue;
                }
                TimelineItem pictureTimelineItem = new TimelineItem<>();
                pictureTimelineItem.visible = true;
                pictureTimelineItem.centerX = pictureItem.centerX;
                pictureTimelineItem.centerY = pictureItem.centerY;
                pictureTimelineItem.width = pictureItem.width;
                pictureTimelineItem.aspectRatio = pictureItem.aspectRatio;
                pictureTimelineItem.rotation = -pictureItem.rotate;
                pictureTimelineItem.range = new Pair<>(
                        startTimeUs * 1000,
                        endTimeUs * 1000);
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the
                // item is added with that null source.
                pictureTimelineItem.src = BitmapFactory.decodeFile(pictureItem.path);
                timelineItems.add(pictureTimelineItem);
            }
            cutter.addVideoFilters(timelineItems);
            EditMediaReporter.reportSaveImage(timelineItems.size());
            stringBuilder.append("image").append("_");
        }
    }

    private boolean hasBgImage(VideoEditPlayerInfo.BgImageInfo bgImageInfo) {
        return bgImageInfo != null && bgImageInfo.bitmap != null;
    }

    private void applyBgImage(VideoEditPlayerInfo.BgImageInfo bgImageInfo, StringBuilder stringBuilder) {
        if (hasBgImage(bgImageInfo)) {
            // Holds one item whose only field set is the background bitmap.
            List<TimedItem> timedItemList = new ArrayList<>(1);
            TimedItem bgImageItem = new TimedItem<>();
            bgImageItem.value = bgImageInfo.bitmap;
            timedItemList.add(bgImageItem);
            cutter.setBackgroundItems(timedItemList);
            // The same 1080 value is also set by applyIntroOutro for landscape output; the else
            // branch below passes -1 instead.
            cutter.setRotation(1080);
            stringBuilder.append("picture").append("_");
        } else {
            cutter.setBackgroundItems(null);
            cutter.setRotation(-1);
        }
    }

    private boolean hasCrop(VideoEditPlayerInfo.CropInfo cropInfo) {
        return cropInfo != null && cropInfo.cropRect != null;
    }

    /**
     * The second argument is true in both branches; passing null clears any crop left from an
     * earlier run.
     */
    private void applyCrop(VideoEditPlayerInfo.CropInfo cropInfo, StringBuilder stringBuilder) {
        if (hasCrop(cropInfo)) {
            cutter.setCrop(cropInfo.cropRect, true);
            stringBuilder.append("crop").append("_");
        } else {
            cutter.setCrop(null, true);
        }
    }

    private boolean hasRotation(VideoEditPlayerInfo.RotationInfo rotationInfo) {
        return rotationInfo != null && rotationInfo.rotation != 0;
    }

    private void applyRotation(VideoEditPlayerInfo.RotationInfo rotationInfo, StringBuilder stringBuilder) {
        if (hasRotation(rotationInfo)) {
            cutter.setOutputAngle(rotationInfo.rotation);
            stringBuilder.append("rotate").append("_");
        } else {
            // Zero resets the output angle when no rotation is requested.
            cutter.setOutputAngle(0);
        }
    }

    /**
     * Changes the caller's data: when no other edit is found, waterMark.show is set to false on
     * the passed info. Trim, removeMid and pictures are not among the edits checked.
     */
    private boolean hasWatermark(VideoEditPlayerInfo videoEditPlayerInfo) {
        boolean hasWatermark = videoEditPlayerInfo.waterMark != null && videoEditPlayerInfo.waterMark.show;
        // Drop the watermark when no other edit is applied
        if (hasWatermark) {
            boolean hasVerifiedEdit = hasMusic(videoEditPlayerInfo.music)
                    || hasSubtitles(videoEditPlayerInfo.subtitle)
                    || hasBgImage(videoEditPlayerInfo.bgImage)
                    || hasCrop(videoEditPlayerInfo.crop)
                    || hasRotation(videoEditPlayerInfo.rotation)
                    || hasSpeed(videoEditPlayerInfo.speed)
                    || hasIntroOutro(videoEditPlayerInfo.introOutro);
            if (!hasVerifiedEdit) {
                videoEditPlayerInfo.waterMark.show = false;
                hasWatermark = false;
            }
        }
        return hasWatermark;
    }

    private void applyWatermark(VideoEditPlayerInfo videoEditPlayerInfo,
                                StringBuilder stringBuilder) {
        if (hasWatermark(videoEditPlayerInfo)) {
            List<TimelineItem> timelineItems = new ArrayList<>();
            VideoEditPlayerInfo.IntroAndOutroInfo oldIntroAndOutroInfo = videoEditPlayerInfo.introOutro;
            // Intro/outro is hidden for this one call so that resolveOutputSize skips its scaling
            // step, then put back at once; the watermark aspect therefore follows the video frame
            // rather than the intro/outro image.
            videoEditPlayerInfo.introOutro = null;
            Size size = resolveOutputSize(videoEditPlayerInfo);
            videoEditPlayerInfo.introOutro = oldIntroAndOutroInfo;
            float aspect = size.getWidth() * 1.0f / size.getHeight();
            WatermarkBitmap watermarkBitmap = new WatermarkBitmap(aspect);
            timelineItems.add(watermarkBitmap);
            cutter.addVideoFilters(timelineItems);
            stringBuilder.append("watermark").append("_");
        }
    }

    /**
     * Starts from the cutter's source size. A background image replaces the width with 16*height/9
     * (integer division, so a height of 1080 gives 1920). Without a background, rotation and then
     * crop are applied. Intro/outro scaling can then override either result. The width and height
     * are written into the object returned by cutter.getSize(), and that object is returned.
     */
    private Size resolveOutputSize(VideoEditPlayerInfo videoEditPlayerInfo) {
        Size size = cutter.getSize();
        int width = size.getWidth();
        int height = size.getHeight();
        if (hasBgImage(videoEditPlayerInfo.bgImage)) {
            // Output with a background image is 16:9
            width = 16 * height / 9;
        } else {
            int rotation = videoEditPlayerInfo.rotation != null ? videoEditPlayerInfo.rotation.rotation : 0;
            // An odd multiple of 90 swaps the axes: 90 gives 1 and 270 gives 3, so both swap, 180
            // gives 2 and does not, and -90 gives -1, which also swaps.
            if ((rotation / 90) % 2 != 0) {
                // Swap width and height for the following calculation as rotation applied
                int temp = width;
                width = height;
                height = temp;
            }
            if (hasCrop(videoEditPlayerInfo.crop)) {
                // The crop rect's width and height are used as fractions of the frame, and the
                // products are truncated to int. For example, 0.5 of a 1080 width gives 540.
                width = (int) (videoEditPlayerInfo.crop.cropRect.width() * width);
                height = (int) (videoEditPlayerInfo.crop.cropRect.height() * height);
            }
        }
        if (hasIntroOutro(videoEditPlayerInfo.introOutro)) {
            int previewWidth = -1;
            int previewHeight = -1;
            // The intro preview decides the size when it is valid; the outro preview is used only
            // if the intro's is not.
            if (hasValidIntroOutroPreview(videoEditPlayerInfo.introOutro.introInfo)) {
                previewWidth = videoEditPlayerInfo.introOutro.introInfo.vPreview.getWidth();
                previewHeight = videoEditPlayerInfo.introOutro.introInfo.vPreview.getHeight();
            } else if (hasValidIntroOutroPreview(videoEditPlayerInfo.introOutro.outroInfo)) {
                previewWidth = videoEditPlayerInfo.introOutro.outroInfo.vPreview.getWidth();
                previewHeight = videoEditPlayerInfo.introOutro.outroInfo.vPreview.getHeight();
            }
            if (previewWidth > 0 && previewHeight > 0) {
                // Output size should correspond to intro/outro image
                Rect outputRect = ScaleTypeUtils.scaleRect(width, height, previewWidth, previewHeight,
                        ScaleTypeUtils.ScaleType.CENTER_CROP);
                width = outputRect.width();
                height = outputRect.height();
            }
        }
        size.setWidth(width);
        size.setHeight(height);
        return size;
    }

    private boolean hasSpeed(VideoEditPlayerInfo.SpeedInfo speedInfo) {
        return speedInfo != null && speedInfo.speeds != null && !speedInfo.speeds.isEmpty();
    }

    /**
     * Keeps only the spans whose speed is not 1.0, with start and end times multiplied by 1000;
     * unlike overlays, they are neither clamped nor shifted by the intro.
     */
    private void applySpeed(VideoEditPlayerInfo.SpeedInfo speedInfo, StringBuilder stringBuilder) {
        if (hasSpeed(speedInfo)) {
            List<SpeedConfig> spans = new ArrayList<>(speedInfo.speeds.size());
            for (VideoEditPlayerInfo.SpeedItem span : speedInfo.speeds) {
                if (span.speed != 1.0f) {
                    Pair<Long, Long> timeRange = new Pair<>(span.startTime * 1000L, span.endTime * 1000L);
                    SpeedConfig speedConfig = new SpeedConfig(timeRange, span.speed);
                    spans.add(speedConfig);
                    TrimDetailsReporter.reportSpeedLength(speedConfig.range.first / 1000,
                            speedConfig.range.second / 1000);
                }
            }
            // The list goes to setWatermarks even when every span was 1.0 and it is empty; only a
            // non-empty list adds a report and the "speed_" tag.
            cutter.setWatermarks(spans);
            if (!spans.isEmpty()) {
                TrimDetailsReporter.reportSpeedNumber(String.valueOf(spans.size()));
                stringBuilder.append("speed").append("_");
            }
        } else {
            cutter.setWatermarks(null);
        }
    }

    /**
     * True if either an intro or an outro object is present, whether or not its preview is valid.
     */
    private boolean hasIntroOutro(VideoEditPlayerInfo.IntroAndOutroInfo introAndOutroInfo) {
        return introAndOutroInfo != null
                && (introAndOutroInfo.introInfo != null || introAndOutroInfo.outroInfo != null);
    }

    /**
     * A preview counts only if its bitmap exists, is not recycled and has a positive duration.
     */
    private boolean hasValidIntroOutroPreview(VideoEditPlayerInfo.IntroOutroInfo introOutroInfo) {
        return introOutroInfo != null
                && introOutroInfo.vPreview != null && !introOutroInfo.vPreview.isRecycled()
                && introOutroInfo.duration > 0;
    }

    private void applyIntroOutro(VideoEditPlayerInfo videoEditPlayerInfo,
                                 StringBuilder stringBuilder) {
        // Resets the start image, end image and output size first, so the settings of an earlier
        // run do not carry over when no intro/outro applies.
        cutter.setStartImage(null, 0);
        cutter.setEndImage(null, 0);
        cutter.setOutputSize(-1, -1);
        VideoEditPlayerInfo.IntroAndOutroInfo introAndOutroInfo = videoEditPlayerInfo.introOutro;
        if (hasIntroOutro(introAndOutroInfo)) {
            boolean hasIntroOrOutro = false;
            if (hasValidIntroOutroPreview(introAndOutroInfo.introInfo)) {
                cutter.setStartImage(introAndOutroInfo.introInfo.vPreview, introAndOutroInfo.introInfo.duration);
                hasIntroOrOutro = true;
            }
            if (hasValidIntroOutroPreview(introAndOutroInfo.outroInfo)) {
                cutter.setEndImage(introAndOutroInfo.outroInfo.vPreview, introAndOutroInfo.outroInfo.duration);
                hasIntroOrOutro = true;
            }
            if (hasIntroOrOutro) {
                // Runs after applyBgImage and after the background, crop and rotation settings are
                // known, so the size includes them. A landscape result sets the rotation to 1080
                // again, replacing the -1 that applyBgImage sets when there is no background.
                Size outputSize = resolveOutputSize(videoEditPlayerInfo);
                cutter.setOutputSize(outputSize.getWidth(), outputSize.getHeight());
                if (outputSize.getWidth() > outputSize.getHeight()) {
                    cutter.setRotation(1080);
                }
                stringBuilder.append("introoutro").append("_");
            }
        }
    }

    /**
     * Returns the intro's duration only when its preview is valid, otherwise 0; an outro never
     * shifts overlay times.
     */
    private long getIntroDuration(VideoEditPlayerInfo videoEditPlayerInfo) {
        return hasIntroOutro(videoEditPlayerInfo.introOutro)
                && hasValidIntroOutroPreview(videoEditPlayerInfo.introOutro.introInfo)
                ? videoEditPlayerInfo.introOutro.introInfo.duration : 0;
    }
}
