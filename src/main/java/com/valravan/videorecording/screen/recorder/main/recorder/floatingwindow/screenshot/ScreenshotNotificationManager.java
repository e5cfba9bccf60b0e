/*
 * Offers follow-up actions for a saved screenshot: view, share, edit or delete it.
 * showScreenshotNotification puts up both a heads-up window and a system notification for the
 * file, tied together by id 203 and the tag "203_" so an action can clear both. Heads-up buttons
 * call the private action methods with source "headsup", while handleNotificationAction maps
 * notification intents onto the same methods with source "noti". Watch, share and edit first check
 * that the path is non-empty and the file exists, while delete passes the path straight to
 * MediaNavigator. Actions record ReportUtils events whose value carries the source string.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.foreground.headsup.HeadsUpManager;
import com.valravan.videorecording.screen.recorder.main.foreground.headsup.HeadsUpWindow;
import com.valravan.videorecording.screen.recorder.main.picture.PictureActions;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

public class ScreenshotNotificationManager {

    /**
     * Package-private wrappers that let other classes in this package record delete and share
     * results under the same report keys as this class.
     */
    static void logDeleteSuccess(String source) {
        reportDeleteSuccess(source);
    }

    static void logDeleteFail(String source) {
        reportDeleteFail(source);
    }

    static void logGifShare(String source) {
        reportGifShare(source);
    }

    static void logImageShare(String source) {
        reportImageShare(source);
    }

    /**
     * With a null path nothing is shown and only a log line is written. The check action is not
     * one of the three buttons; it serves as the click handler for the whole window and for its
     * small button.
     */
    public static void showScreenshotNotification(final Context context, Bitmap screenshot, final String screenshotPath) {
        if (screenshotPath != null) {
            HeadsUpWindow.HeadsUpAction checkItem = new HeadsUpWindow.HeadsUpAction();
            // Each handler runs its action first, then cancels the system notification and removes
            // the heads-up window, so neither copy stays after a choice.
            checkItem.clickListener = view -> {
                watchScreenshot(context, screenshotPath, "headsup");
                NotificationHelper.cancelById(context, "203_", 203);
                HeadsUpManager.getInstance().removeWindow(203);
            };
            HeadsUpWindow.HeadsUpAction deleteItem = new HeadsUpWindow.HeadsUpAction();
            deleteItem.iconRes = R.drawable.durec_noti_delete_icon_selector;
            deleteItem.clickListener = view -> {
                deleteScreenshot(context, screenshotPath, "headsup");
                NotificationHelper.cancelById(context, "203_", 203);
                HeadsUpManager.getInstance().removeWindow(203);
            };

            HeadsUpWindow.HeadsUpAction shareItem = new HeadsUpWindow.HeadsUpAction();
            shareItem.iconRes = R.drawable.durec_noti_share_icon_selector;
            shareItem.clickListener = view -> {
                shareScreenshot(context, screenshotPath, "headsup");
                NotificationHelper.cancelById(context, "203_", 203);
                HeadsUpManager.getInstance().removeWindow(203);
            };

            HeadsUpWindow.HeadsUpAction editItem = new HeadsUpWindow.HeadsUpAction();
            editItem.iconRes = R.drawable.durec_noti_edit_icon_selector;
            editItem.clickListener = view -> {
                editScreenshot(context, screenshotPath, "headsup");
                NotificationHelper.cancelById(context, "203_", 203);
                HeadsUpManager.getInstance().removeWindow(203);
            };


            // Buttons appear in the order share, edit, delete.
            HeadsUpWindow.HeadsUpAction[] actions = new HeadsUpWindow.HeadsUpAction[]{shareItem, editItem, deleteItem};
            // The heads-up window is built with the application context, while the system
            // notification below uses the context passed in.
            new HeadsUpWindow.HeadsUpWindowBuilder().setWindowId(203)
                    .setLargeIcon(screenshot)
                    .setTitleRes(R.string.durec_recorder_screenshot_noti_title).setContentRes(R.string.durec_recorder_screenshot_noti_sub_title)
                    .setClickListener(checkItem.clickListener).setSmallButtonRes(R.string.durec_recorder_screenshot_noti_check)
                    .setShowCornerMark(true).setShowPlayButton(false).setActions(actions).build(DuRecorderApplication.getAppContext()).showAt(Gravity.TOP);
            NotificationHelper.show(context, NotificationHelper.createScreenshot(context, screenshot, screenshotPath));
        } else {
            Logger.info("ScreenshotNotificationManager", "GIF EXCEPTION: GIF PATH IS NULL!");
        }

    }


    /**
     * Unknown actions do nothing. A null bundle skips the file action but still dismisses the
     * heads-up window. The watch branch only removes the heads-up window and leaves the
     * notification and status bar as they are. The other three branches also cancel the
     * notification and collapse the status bar.
     */
    public static void handleNotificationAction(Context context, String action, Bundle bundle) {
        if ("com.capturerecorder.receditor.screen.screenshot.notification.WATCH_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                watchScreenshot(context, bundle.getString("file_path"), "noti");
            }
            dismissNotification();
        } else if ("com.capturerecorder.receditor.screen.screenshot.notification.DELETE_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                deleteScreenshot(context, bundle.getString("file_path"), "noti");
            }
            NotificationHelper.cancelById(context, "203_", 203);
            dismissNotification();
            SystemUtils.collapseStatusBar(context);
        } else if ("com.capturerecorder.receditor.screen.screenshot.notification.SHARE_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                shareScreenshot(context, bundle.getString("file_path"), "noti");
            }
            NotificationHelper.cancelById(context, "203_", 203);
            dismissNotification();
            SystemUtils.collapseStatusBar(context);
        } else if ("com.capturerecorder.receditor.screen.screenshot.notification.EDIT_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                editScreenshot(context, bundle.getString("file_path"), "noti");
            }
            NotificationHelper.cancelById(context, "203_", 203);
            dismissNotification();
            SystemUtils.collapseStatusBar(context);
        }
    }


    /**
     * Opens the preview with a one-item list at index 0. The preview's from value is always
     * "notification", and the source only reaches the report.
     */
    private static void watchScreenshot(Context context, String screenshotPath, String source) {
        if (TextUtils.isEmpty(screenshotPath)) {
            Logger.error("ScreenshotNotificationManager", "watchScreenshot: the screenshot path is empty");
            return;
        }
        final boolean exist = FileHelper.fileExists(screenshotPath);
        if (!exist) {
            ToastUtil.showLongToastRes(R.string.durec_picture_not_found);
            return;
        }
        ArrayList<String> pictures = new ArrayList<>();
        pictures.add(screenshotPath);
        MediaPreview.create().setPaths(pictures).setCurrentItem(0).setFrom("notification").start(context);

        reportPreviewImage(source);
    }

    /**
     * The click event is reported right after deletePicture returns, whatever the outcome. Success
     * or failure is reported later from the listener.
     */
    private static void deleteScreenshot(Context context, String screenshotPath, final String source) {
        MediaNavigator.deletePicture(context, screenshotPath, new PictureActions.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                logDeleteSuccess(source);
            }

            @Override
            public void onDeleteFail() {
                logDeleteFail(source);
            }
        });

        reportImageDeleteClick(source);
    }

    private static void shareScreenshot(final Context context, String screenshotPath, final String source) {
        if (context == null) {
            Logger.error("ScreenshotNotificationManager", "shareScreenshot: context == null");
            return;
        }
        if (TextUtils.isEmpty(screenshotPath)) {
            Logger.error("ScreenshotNotificationManager", "shareScreenshot: the path is empty");
            return;
        }
        final boolean exist = FileHelper.fileExists(screenshotPath);
        if (!exist) {
            ToastUtil.showLongToastRes(R.string.durec_picture_not_found);
            return;
        }

        // A path counts as a GIF if ".gif" appears after its first character. "a.gif" gives index
        // 1 and takes the GIF branch, a path starting with ".gif" gives 0 and does not, and ".GIF"
        // never matches because the search is case sensitive.
        int isGif = screenshotPath.indexOf(".gif");
        final boolean isGifShare = isGif > 0;
        if (isGifShare) {
            // gif share
            MediaNavigator.shareGif(context, screenshotPath, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String channel, String url, String packageName) {
                    // The reported value joins source and channel with underscores and appends the
                    // url only when it is present. For example, source "noti", channel "c" and an
                    // empty url give "noti_c".
                    logGifShare(source + "_" + channel + (TextUtils.isEmpty(url) ? "" : "_" + url));
                }

                @Override
                public void onCancel() {
                }
            });
            // Only the GIF branch reports a share click; the image branch reports only a completed
            // share.
            reportGifShareClick(source);
        } else {
            // image share
            MediaNavigator.shareImage(context, screenshotPath, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String channel, String url, String packageName) {
                    logImageShare(source + "_" + channel + (TextUtils.isEmpty(url) ? "" : "_" + url));
                }

                @Override
                public void onCancel() {
                }
            });

        }
    }

    /**
     * Uses the same guards as shareScreenshot. When they pass, the editor opens with 0 as its
     * third argument and an edit event is reported.
     */
    private static void editScreenshot(Context context, String screenshotPath, String source) {
        if (context == null) {
            Logger.error("ScreenshotNotificationManager", "editScreenshot: context == null");
            return;
        }
        if (TextUtils.isEmpty(screenshotPath)) {
            Logger.error("ScreenshotNotificationManager", "editScreenshot: the path is empty");
            return;
        }
        final boolean exist = FileHelper.fileExists(screenshotPath);
        if (!exist) {
            ToastUtil.showLongToastRes(R.string.durec_picture_not_found);
            return;
        }
        MediaNavigator.openPictureEditor(context, screenshotPath, 0);
        reportEditImage(source);

    }

    /**
     * Removes the heads-up window only; callers that also want the system notification gone cancel
     * it themselves.
     */
    private static void dismissNotification() {
        HeadsUpManager.getInstance().removeWindow(203);
    }

    /**
     * Each report helper sends a fixed category and key with the source as the value. Preview,
     * edit and image share use "local_images", and the rest use "record_details".
     */
    private static void reportPreviewImage(String source) {
        ReportUtils.reportKeyValue("local_images", "preview_image", source);
    }

    private static void reportEditImage(String source) {
        ReportUtils.reportKeyValue("local_images", "edit_image", source);
    }

    private static void reportImageDeleteClick(String source) {
        ReportUtils.reportKeyValue("record_details", "image_del_click", source);
    }

    private static void reportDeleteSuccess(String source) {
        ReportUtils.reportKeyValue("record_details", "delete_image_success", source);
    }

    private static void reportDeleteFail(String source) {
        ReportUtils.reportKeyValue("record_details", "delete_image_fail", source);
    }

    private static void reportGifShareClick(String source) {
        ReportUtils.reportKeyValue("record_details", "share_gif_click", source);
    }

    private static void reportGifShare(String source) {
        ReportUtils.reportKeyValue("record_details", "share_gif", source);
    }

    private static void reportImageShare(String source) {
        ReportUtils.reportKeyValue("local_images", "share_image", source);
    }

}
