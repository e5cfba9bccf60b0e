/*
 * Collects diagnostics for video files that fail to play and sends them through the app's
 * reporting utilities. reportPlayError handles playback failures. When debugEnabled is true, it
 * reports an error and starts collectParseInfo, which probes the file on a background task and
 * ends in reportParseInfo. reportFileNotFound sends its event on every device and adds an error
 * report only when debugging is on. The three nested exception types carry messages into
 * ReportUtils.reportError.
 */
package com.valravan.videorecording.screen.recorder.main.debug;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.report.AsyncReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * 针对OnePlus的Debug代码
 */
public class OnePlusDebug {

    /**
     * Set once when the class loads; every debug-only branch below tests it.
     */
    private static final boolean debugEnabled = SystemUtils.isOnePlus();

    /**
     * Only the error report depends on the flag. The event bundle below is sent on every device,
     * with the same bundle going to both ReportUtils and AsyncReporter.
     */
    public static void reportFileNotFound(String fileName, String path) {
        if (debugEnabled) {
            ReportUtils.reportError(new FileNotFoundException(fileName + " not found. <" + path + ">"));
        }

        Bundle bundle = new Bundle();
        bundle.putString("event", "play_file_not_found");
        bundle.putString("value", fileName);
        bundle.putString("source", path);
        ReportUtils.reportEventWithBundle("other", bundle);
        AsyncReporter.getInstance().report("other", bundle);
    }

    public static void reportPlayError(String path, String msg) {
        if (debugEnabled) {
            ReportUtils.reportError(new PlayErrorException(msg));
            collectParseInfo(path, "playError");
        }
    }

    /**
     * Returns at once when debugging is off or the SDK is below 26. The probing runs through
     * ThreadUtils.execute, so this method returns before the report is sent. Example: for path
     * /a.mp4 and msg playError on SDK 28, with the file present, both formats found and no video
     * track, the report is
     * /a.mp4_playError_MediaExtractorOK_true_true_MP4ParserNoVideoTrack_android28.
     */
    public static void collectParseInfo(final String path, final String msg) {
        if (!debugEnabled || Build.VERSION.SDK_INT < 26) {
            return;
        }

        ThreadUtils.execute(() -> {
            StringBuilder builder = new StringBuilder(path + "_" + msg);
            if (!FileHelper.fileExists(path)) {
                builder.append("_FileNotFound");
            }

            MediaFormat[] parseResult = EncoderCapabilityUtil.getAudioVideoFormats(path);
            // Index 1 alone decides success. When it is set, whether index 0 is set is appended as
            // true or false.
            if (parseResult[1] == null) {
                builder.append("_MediaExtractorFailed");
            } else {
                builder.append("_MediaExtractorOK_true_");
                builder.append(parseResult[0] != null);
            }

            MediaAnalyzer analyzer = new MediaAnalyzer();
            // Debug mode is switched on before start so that getDebugLog has content to append in
            // either branch.
            analyzer.setDebug(true);
            try {
                analyzer.start(path);
                AnalysisResult result = analyzer.getVideoTrack();
                if (result != null) {
                    builder.append("_MP4Parser_");
                    builder.append(result.format);
                    builder.append("_");
                    builder.append(result.type);
                    builder.append("_");
                    builder.append(result.sampleTable.sampleCount);

                    String val = analyzer.getDebugLog();
                    builder.append("_");
                    builder.append(val);
                } else {
                    builder.append("_MP4ParserNoVideoTrack");
                }
            } catch (Exception e) {
                // The cause's message follows the exception message with no separator. The debug
                // log is added only when it is non-empty, unlike the success branch, which appends
                // it even when empty.
                builder.append("_MP4ParserFailed_");
                builder.append(e.getMessage());
                builder.append(e.getCause() != null ? e.getCause().getMessage() : "");
                String val = analyzer.getDebugLog();
                if (!TextUtils.isEmpty(val)) {
                    builder.append("_");
                    builder.append(val);
                }
            }
            builder.append("_android").append(Build.VERSION.SDK_INT);

            reportParseInfo(builder.toString());
        });
    }

    /**
     * Each parse report is sent twice: once as an event under the category other, and once as an
     * error built from a VideoParseInfo that carries the same text.
     */
    private static void reportParseInfo(String info) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "one_plus_parse_info");
        bundle.putString("value", info);
        ReportUtils.reportEventWithBundle("other", bundle);

        ReportUtils.reportError(new VideoParseInfo(info));
    }

    /**
     * Separate exception types keep each report kind under its own class name; they add nothing
     * beyond the message.
     */
    @Keep
    private static class FileNotFoundException extends Exception {
        FileNotFoundException(String msg) {
            super(msg);
        }
    }

    @Keep
    private static class PlayErrorException extends Exception {
        PlayErrorException(String msg) {
            super(msg);
        }
    }

    @Keep
    private static class VideoParseInfo extends Exception {
        VideoParseInfo(String msg) {
            super(msg);
        }
    }

}
