/*
 * Converts one trimmed segment of a video file into a GIF and reports how the conversion ends.
 * convert checks that the input exists and shows the progress view. It then builds a timestamped
 * output path, configures the converter and installs a listener, and finally calls prepare. The
 * listener's onStart starts the encoding. Every listener outcome is posted to the main thread
 * before it touches the progress view or the caller's callback. Success registers the GIF through
 * FileManager and opens the result screen, cancel reports onFinished, and failure shows a toast
 * and reports onFailure.
 */
package com.valravan.videorecording.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GifConvertManager {

    /**
     * range.first and range.second go unchanged to setTimeRange as start and end; the callers pass
     * trim times or cursor values. The callback must be non-null, because the missing-file path
     * calls it before anything else.
     */
    public static void convert(final Context context, String videoPath, Pair<Long, Long> range, final GifConverter gifEncoder, final VideoEditProgressView progressView, final GifConvertCallback callback) {
        if (!FileHelper.fileExists(videoPath)) {
            ToastUtil.showLongToastRes(R.string.durec_video_not_found);
            callback.onFailure();
            return;
        }
        progressView.showProgress();
        // buildOutputPath returns null when the GIF directory is unavailable, and
        // TextUtils.isEmpty treats null as empty, so that case ends in onFailure.
        final String gifPath = buildOutputPath();
        if (TextUtils.isEmpty(gifPath)) {
            callback.onFailure();
            return;
        }
        gifEncoder.setInputPath(videoPath);
        gifEncoder.setOutputPath(gifPath);
        gifEncoder.setTimeRange(range.first, range.second);
        // The listener must be set before prepare, because encoding only begins when the converter
        // reports onStart and the listener then calls start.
        gifEncoder.setListener(new GifConverter.ConvertListener() {
            @Override
            public void onStart() {
                gifEncoder.start();
            }

            @Override
            public void onProgress(final int progress) {
                // Progress values are posted to the main thread, so the view is only updated there
                // whichever thread reports them.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(progress);
                    }
                });
            }

            @Override
            public void onCancel() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(0);
                        progressView.hideProgress();
                        callback.onFinished();
                    }
                });
                // The report is sent from the listener's calling thread, outside the posted
                // runnable, so it can run before the progress view is reset.
                TrimDetailsReporter.reportSaveGifCancel();
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The GIF is registered before the caller's onSuccess and before the
                        // result screen opens, so the screen receives a path that is already
                        // recorded.
                        FileManager.addImage(context, gifPath, false);
                        progressView.setProgress(0);
                        progressView.hideProgress();
                        callback.onSuccess();
                        DuVideoEditResultActivity.start(context, gifPath, false, 4);
                    }
                });
                TrimDetailsReporter.reportSaveGifSuccess();
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(0);
                        progressView.hideProgress();
                        ToastUtil.showLongToastRes(R.string.durec_failed_save_gif);
                        callback.onFailure();
                    }
                });
            }
        });
        gifEncoder.prepare();
    }

    /**
     * The name has one-second resolution, so two conversions started within the same second
     * produce the same path.
     */
    private static String buildOutputPath() {
        String gifDir = AppStoragePaths.ScreenRecorderPaths.getGifDir();
        if (gifDir == null) return null;
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = df.format(new Date(System.currentTimeMillis()));
        return gifDir + File.separator + fileName + ".gif";
    }

    public interface GifConvertCallback {
        void onSuccess();

        void onFinished();

        void onFailure();
    }
}
