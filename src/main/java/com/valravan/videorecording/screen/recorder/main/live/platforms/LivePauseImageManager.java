/*
 * Lets the user set or reset a custom pause image for live streams, stored at a single file path
 * from AppStoragePaths. applyPauseSource records the entry source and checks whether that file
 * exists. If it does, a preview dialog offers Change, which opens the picker, or Reset. Otherwise
 * the single-image picker opens directly. showPictureEditor takes a chosen path, lets the user
 * edit it and writes the result bitmap to the pause file on a background thread. All state is
 * static, and the analytics calls share the source and the has-image flag.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeSettingReport;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture.PartPictureDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;

/**
 * Static-only helper; every method works on the same pause file path.
 */
public class LivePauseImageManager {
    /**
     * Checked once in applyPauseSource; saving or deleting the file later does not update it. Used
     * only as a value for the report calls.
     */
    private static boolean hasPauseImage;
    /**
     * Last source passed to applyPauseSource; every later report call from the dialogs uses it.
     */
    private static String pendingSource;

    public static void applyPauseSource(String source, Activity activity) {
        pendingSource = source;
        // The file's existence decides the branch: preview dialog if present, picker if not.
        hasPauseImage = hasPauseFile();
        YoutubeSettingReport.reportPauseImageClick(source, hasPauseImage);
        if (hasPauseImage) {
            showPreviewDialog(activity);
        } else {
            openPicker(activity);
        }
    }

    private static void showPreviewDialog(final Activity activity) {
        String file = AppStoragePaths.ScreenRecorderPaths.getLiveVideoPauseFile();
        // With no pause path, nothing is shown and the call does nothing.
        if (file != null) {
            View content = LayoutInflater.from(activity).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_pause_image_preview_layout, null);
            ImageView previewImage = (ImageView) content.findViewById(R.id.durec_preview_image);
            // Memory and disk caching are skipped, so a file rewritten at the same path is read
            // fresh instead of shown from a cached copy.
            RecorderGlide.with(activity).load(file)
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                    .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                    .into(previewImage);

            final CustomDialog dialog = new CustomDialog(activity);
            dialog.setTitle(R.string.durec_common_preview);
            dialog.setCustomView(content);
            dialog.setCloseVisible(true);
            dialog.setWidth(-2);
            dialog.setCanceledOnTouchOutside(true);
            // Change reports the click, opens the picker and closes the preview.
            dialog.setPositiveButton(R.string.durec_common_change, (dialog1, which) -> {
                YoutubeSettingReport.reportPauseImageChange(pendingSource);
                openPicker(activity);
                dialog.dismiss();
            });
            // Reset turns the default pause image back on and deletes the file; saving an image
            // turns it off.
            dialog.setNegativeButton(R.string.durec_common_reset, (dialog2, which) -> {
                YoutubeSettingReport.reportPauseImageReset(pendingSource);
                LiveSettings.setDefaultPauseImageUsed(true);
                deletePauseFile();
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    private static void openPicker(final Activity activity) {
        // The picker allows one image, with no camera, no GIFs and no preview, and is started on
        // the activity with request code 0xfe.
        MediaPicker.create().setShowCamera(false).setDataType(2).setShowGif(false).setPreviewEnabled(false).setMaxCount(1)
                .setPreviewListener((path, item) -> {
                    // The preview listener only reports the selection.
                    YoutubeSettingReport.reportCoverPauseSelectClick(pendingSource, hasPauseImage);
                    return false;
                }).start(activity, 0xfe);
    }

    /**
     * Shows an edit dialog for the chosen image. Its callback gets the edited bitmap and saves it
     * over the pause file.
     */
    public static void showPictureEditor(final Activity activity, final String path) {
        PartPictureDialog dialog = new PartPictureDialog(activity);
        dialog.setTitle(R.string.durec_common_preview);
        dialog.setMessage(activity.getString(R.string.durec_set_live_pause_image_tips_more));
        dialog.loadSource(path);
        dialog.setCallback(bitmap -> {
            if (bitmap != null) {
                // Path lookup, encoding and file writing run off the main thread; only the success
                // toast comes back to it.
                ThreadUtils.runInBackground(() -> {
                    String pauseFile = AppStoragePaths.ScreenRecorderPaths.getLiveVideoPauseFile();
                    if (pauseFile == null) {
                        showPauseImageError("Path of pause is null.");
                        return;
                    }
                    File file = new File(pauseFile);

                    // Find mime type.
                    String mime = ImageUtils.getMimeType(path);
                    // The MIME type comes from the source path, not from the edited bitmap; an
                    // unknown type stops the save.
                    Logger.info("LivePauseImage", "selected pause mime type:" + mime);
                    if (mime == null) {
                        showPauseImageError("MimeType of pause is unknown.");
                        return;
                    }
                    // JPEG unless the source is PNG: "image/png" in any case gives PNG, while
                    // "image/webp" gives JPEG.
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    if ("image/png".equalsIgnoreCase(mime)) {
                        format = Bitmap.CompressFormat.PNG;
                    }

                    // Save the bitmap to file.
                    String saved = ImageUtils.saveBitmap(file, bitmap, format, 100);
                    // saveBitmap returns the saved path, or null on failure; quality 100 is
                    // passed.
                    Logger.info("LivePauseImage", "saved pause path:" + saved);
                    if (saved == null) {
                        showPauseImageError("Failed to save pause bitmap.");
                        return;
                    }

                    // The default image is switched off only once the file was written.
                    LiveSettings.setDefaultPauseImageUsed(false);
                    // Reports success, then shows the toast on the main thread because this code
                    // runs on the background thread.
                    YoutubeSettingReport.reportPauseImageSetSuccess(pendingSource, hasPauseImage);
                    ThreadUtils.runOnMainThread(() -> ToastUtil.showToastText(activity.getString(R.string.durec_set_live_pause_image_success)));
                });
            } else {
                showPauseImageError("Selected bitmap is null.");
            }
        });
        dialog.show();
    }

    // The reason is not shown; the user only sees a generic failure toast.
    private static void showPauseImageError(final String reason) {
        // The toast is posted to the main thread, since callers include the background save task.
        ThreadUtils.runOnMainThread(() -> {
            ToastUtil.showToastRes(R.string.durec_set_live_pause_image_failed);
        });
    }

    private static void deletePauseFile() {
        // Deletion runs on a background thread, so the Reset dialog closes without waiting for it.
        ThreadUtils.runInBackground(() -> {
            String file = AppStoragePaths.ScreenRecorderPaths.getLiveVideoPauseFile();
            if (file == null) {
                return;
            }
            File screenshot = new File(file);
            if (screenshot.exists()) {
                // The log records whether the delete call succeeded; a missing file is skipped
                // without logging.
                Logger.info("LivePauseImage", "delete live pause suc:" + screenshot.delete());
            }
        });
    }

    private static boolean hasPauseFile() {
        // A null path counts as no file.
        String file = AppStoragePaths.ScreenRecorderPaths.getLiveVideoPauseFile();
        if (file == null) {
            return false;
        }
        return new File(file).exists();
    }
}
