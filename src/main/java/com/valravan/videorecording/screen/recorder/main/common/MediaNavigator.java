/*
 * Static helpers that turn a user action on a media path, a list of paths or a text into a share
 * dialog, a delete dialog or an activity launch. Each share method builds its own
 * ShareDialogHelper, gives it a mode number and the data through share for one item or
 * setShareData for a list, and then calls show. Video sharing and playback first check that the
 * file exists, and show a not-found toast instead if it does not. Picture deletion goes through
 * PictureActions, whose deleteItems must be called before execute. Video deletion goes through
 * VideoDeleter, and video editing waits for a storage permission result.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.debug.OnePlusDebug;
import com.valravan.videorecording.screen.recorder.main.picture.PictureActions;
import com.valravan.videorecording.screen.recorder.main.picture.PictureEditActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.main.player.PlayerActivity;
import com.valravan.videorecording.screen.recorder.main.videos.VideoDeleter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.valravan.videorecording.screen.recorder.main.videos.merge.MergeActivity;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;

public class MediaNavigator {

    /**
     * The first argument to share selects the dialog mode; this one and shareImages both pass 1,
     * so one path and a list of paths open the same mode.
     */
    public static void shareImage(Context context, String path, ShareDialogHelper.ShareListener listener) {
        ShareDialogHelper helper = new ShareDialogHelper(context);
        // The path is handed over before show, so the dialog opens with it already set.
        helper.share(1, path, listener);
        helper.show();
    }

    public static void shareImages(Context context, ArrayList<String> paths, ShareDialogHelper.ShareListener listener) {
        ShareDialogHelper helper = new ShareDialogHelper(context);
        // In these helpers a list always goes through setShareData, while share is used only for a
        // single path or text.
        helper.setShareData(1, paths, listener);
        helper.show();
    }

    /**
     * Uses mode 4, the same mode shareGifs passes for a list of paths.
     */
    public static void shareGif(Context context, String path, ShareDialogHelper.ShareListener listener) {
        ShareDialogHelper helper = new ShareDialogHelper(context);
        helper.share(4, path, listener);
        helper.show();
    }

    public static void shareGifs(Context context, ArrayList<String> paths, ShareDialogHelper.ShareListener listener) {
        ShareDialogHelper helper = new ShareDialogHelper(context);
        helper.setShareData(4, paths, listener);
        helper.show();
    }

    public static void shareVideo(Context context, String videoPath, ShareDialogHelper.ShareListener listener) {
        // A null, empty or missing path opens no dialog; the user only gets the not-found toast.
        if (isVideoFileExist(videoPath)) {
            ShareDialogHelper helper = new ShareDialogHelper(context);
            helper.share(0, videoPath, listener);
            helper.show();
        } else {
            ToastUtil.showToastRes(R.string.durec_video_not_found);
        }
    }

    public static void shareText(Context context, String text, ShareDialogHelper.ShareListener listener) {
        ShareDialogHelper helper = new ShareDialogHelper(context);
        helper.share(3, text, listener);
        helper.show();
    }

    public static void shareFilteredText(Context context, String text, ShareDialogHelper.ShareListener listener) {
        ShareDialogHelper helper = new ShareDialogHelper(context);
        // This takes the same steps as shareText; only the mode differs, 2 here and 3 there.
        helper.share(2, text, listener);
        helper.show();
    }

    public static void deletePicture(Context context, String path, PictureActions.DeleteListener listener) {
        // The single path is wrapped in a one-item list, so one picture and many go through the
        // same delete path and prompt strings.
        ArrayList<String> items = new ArrayList<>();
        items.add(path);
        deletePictures(context, items, listener);
    }

    public static void deletePictures(Context context, ArrayList<String> paths, PictureActions.DeleteListener listener) {
        PictureActions actions = new PictureActions(context);
        // deleteItems takes the paths, the listener and the prompt and success string resources;
        // nothing runs until execute is called on the next line.
        actions.deleteItems(paths, listener,
                R.string.durec_delete_picture_prompt, R.string.durec_delete_image_success);
        actions.execute();
    }

    public static void openPictureEditor(Context context, String path, int flag) {
        PictureEditActivity.start(context, path, flag);
    }

    public static void openPlayer(Context context, String videoPath, String source) {
        // Unlike shareVideo, a missing file here is also reported through OnePlusDebug with the
        // path and the caller's source.
        if (isVideoFileExist(videoPath)) {
            PlayerActivity.launch(context, videoPath, source);
        } else {
            ToastUtil.showToastRes(R.string.durec_video_not_found);
            OnePlusDebug.reportFileNotFound(videoPath, source);
        }
    }

    /**
     * Opens the delete dialog for one video; the callback is the
     * single-item kind.
     */
    public static void deleteVideo(Context context, String videoPath, VideoDeleter.SingleDeleteCallback
            callback) {
        VideoDeleter deleter = new VideoDeleter(context, videoPath);
        deleter.setSingleCallback(callback);
        deleter.showDeleteDialog();
    }

    /**
     * Opens the delete dialog for a list of videos and takes the multi-item callback, unlike
     * deleteVideo.
     */
    public static void deleteVideos(Context context, ArrayList<String> videoPaths, VideoDeleter.MultiDeleteCallback
            callback) {
        VideoDeleter deleter = new VideoDeleter(context, videoPaths);
        deleter.setMultiCallback(callback);
        deleter.showDeleteDialog();
    }

    public static void editVideo(Context context, String videoPath, String source) {
        // The editor opens only when the storage permission is granted; a denial does nothing and
        // shows no toast. The label from resolveEditSource goes to the permission request, while
        // the editor gets the raw source.
        PermissionRequester.requestPermission(context, granted -> {
            if (granted) {
                VideoEditActivity.start(context, videoPath, source);
            }
        }, resolveEditSource(source), PermissionConstants.STORAGE);
    }

    /**
     * Maps the caller's source to another label with TextUtils.equals, which tolerates null. For
     * example "player" gives "player_video_edit", while null or any unknown value falls back to
     * "local_video", the same result as "localVideo".
     */
    private static String resolveEditSource(String source) {
        if (TextUtils.equals(source, "tool")) {
            return "tools_video_edit";
        } else if (TextUtils.equals(source, "localVideo")) {
            return "local_video";
        } else if (TextUtils.equals(source, "player")) {
            return "player_video_edit";
        } else if (TextUtils.equals(source, "dialog")) {
            return "result_dialog_edit";
        }
        return "local_video";
    }

    public static void openMerge(Context context, ArrayList<VideoItem> selectedVideos) {
        MergeActivity.launch(context, selectedVideos);
    }

    public static void openGifConvert(Context context, String source) {
        GifConvertActivity.start(context, source);
    }

    public static void removePictures(Context context, ArrayList<String> paths, PictureActions.DeleteListener listener) {
        // This uses the same steps and the same prompt and success strings as deletePictures.
        PictureActions actions = new PictureActions(context);
        actions.deleteItems(paths, listener, R.string.durec_delete_picture_prompt,
                R.string.durec_delete_image_success);
        actions.execute();
    }

    private static boolean isVideoFileExist(String videoPath) {
        // The empty check comes first so a null path returns false before new File is built, since
        // the File constructor throws on a null string; otherwise the result is whatever
        // File.exists reports at call time.
        return !TextUtils.isEmpty(videoPath) && new File(videoPath).exists();
    }
}
