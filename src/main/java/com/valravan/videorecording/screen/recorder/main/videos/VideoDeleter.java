/*
 * Asks the user to confirm deleting one recorded video or a list of them, then deletes the files
 * on a background thread and reports the outcome on the UI thread. The constructor used decides
 * the mode, but a non-empty single path takes precedence over a list. For each file removed or
 * already missing, the video database entry and attach info for that path are cleared and a local
 * broadcast carrying the path is sent. The callbacks are read only when results are posted, so
 * they must be set before the user confirms.
 */
package com.valravan.videorecording.screen.recorder.main.videos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.fileattach.FileAttachInfoManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoDeleter {
    private Context context;
    /**
     * Set only by the single-path constructor; the list constructor leaves it null, which sends
     * deleteItems to the list branch.
     */
    private String path;
    /**
     * Set only by the list constructor; the single-path constructor leaves it null.
     */
    private ArrayList<String> paths;
    private SingleDeleteCallback singleCallback;
    private MultiDeleteCallback multiCallback;

    public VideoDeleter(Context context, String path) {
        super();
        this.context = context;
        this.path = path;
    }

    public VideoDeleter(Context context, ArrayList<String> paths) {
        super();
        this.context = context;
        this.paths = paths;
    }

    /**
     * Builds a warning dialog from the emoji layout with its title hidden; only the positive
     * button starts deletion, and cancel just closes it.
     */
    public void showDeleteDialog() {
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);

        view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_icon)).setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_message)).setText(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_delete_local_video_prompt);

        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context).setTitle((String) null).setCustomView(view).setCancelable(true)
                .setPositiveButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteItems();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_cancel, null);
        // A context that is not an Activity cannot host the dialog directly, so the builder is
        // shown through DialogActivity instead.
        if (context instanceof Activity) {
            builder.create(context).show();
        } else {
            DialogActivity.show(context, builder, true, false, null, "删除本地视频对话框");
        }
    }

    /**
     * Chooses the mode: a non-empty path wins even if a list is also set, and with no path and a
     * null or empty list it goes straight to the failure toast and onDeleteFailed.
     */
    private void deleteItems() {
        if (!TextUtils.isEmpty(path)) {
            deleteSingle();
        } else if (paths != null && paths.size() > 0) {
            deleteMultiple();
        } else {
            notifyDeleteFailed();
        }
    }

    private synchronized void deleteSingle() {
        ThreadUtils.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // A file that no longer exists counts as deleted
                if (!file.exists() || FileHelper.deleteFile(file)) {
                    // These records are touched only after the file is gone, so a failed delete
                    // leaves them intact and takes the failure branch.
                    VideoDatabase.deleteByPath(path);
                    FileAttachInfoManager.clear();
                    clearAttachInfo(path);
                    FileAttachInfoManager.clearAll();
                    finishSingleDelete(path);
                } else {
                    notifyDeleteFailed();
                }
            }
        });
    }

    private synchronized void deleteMultiple() {
        // onStart runs on the calling thread, before any file is touched.
        if (multiCallback != null) {
            multiCallback.onStart();
        }
        // The snapshot keeps later changes to the caller's list from affecting the background
        // loop.
        final ArrayList<String> pathsCopy = new ArrayList<>(paths);
        ThreadUtils.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                FileAttachInfoManager.clear();
                // Becomes true once any path is deleted or already missing; for example, with
                // three paths where one delete fails the batch still reports true, and only the
                // failing path keeps its database entry and gets no broadcast.
                boolean success = false;
                for (final String s : pathsCopy) {
                    // Empty entries are skipped and leave success unchanged.
                    if (!TextUtils.isEmpty(s)) {
                        File file = new File(s);
                        if (!file.exists() || FileHelper.deleteFile(file)) {
                            success = true;
                        } else {
                            continue;
                        }
                        clearAttachInfo(s);
                        VideoDatabase.deleteByPath(s);
                        // Each deleted path gets its own broadcast posted to the UI thread, using
                        // the final loop variable it captured.
                        ThreadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                sendDeleteBroadcast(s);

                            }
                        });
                    }
                }
                FileAttachInfoManager.clearAll();
                boolean finalSuccess = success;
                // One toast and one onFinished call cover the whole batch, posted after the loop
                // has queued every per-path broadcast.
                if (finalSuccess) {
                    ThreadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_del_success);
                            if (multiCallback != null) {
                                multiCallback.onFinished(true);
                            }
                        }
                    });
                } else {
                    ThreadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_del_fail);
                            if (multiCallback != null) {
                                multiCallback.onFinished(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On the UI thread the broadcast goes first, then the success toast, then onDeleted.
     */
    private void finishSingleDelete(final String path) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendDeleteBroadcast(path);
                ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_del_success);
                if (singleCallback != null) {
                    singleCallback.onDeleted();
                }
            }

        });
    }

    /**
     * Removes the three attach keys stored under this path; called once for each path that was
     * removed.
     */
    private void clearAttachInfo(String path) {
        FileAttachInfoManager.removeInfo(path, "attach_classname_");
        FileAttachInfoManager.removeInfo(path, "attach_pkgname_");
        FileAttachInfoManager.removeInfo(path, "attach_appname_");
    }

    /**
     * Reports only through the single-item callback, so in list mode it is reached only from
     * deleteItems when there is no usable input, and multiCallback is not told.
     */
    private void notifyDeleteFailed() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_del_fail);
                if (singleCallback != null) {
                    singleCallback.onDeleteFailed();
                }
            }
        });
    }

    /**
     * Receivers match this action and read the deleted path from the key_video_path extra; the
     * broadcast stays inside the app process.
     */
    private void sendDeleteBroadcast(String path) {
        Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO");
        intent.putExtra("key_video_path", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Read when the single-delete result is posted, so it must be set before the user confirms.
     */
    public void setSingleCallback(SingleDeleteCallback callback) {
        this.singleCallback = callback;
    }

    /**
     * Read both when deletion starts and when the batch finishes, so it must be set before the
     * user confirms.
     */
    public void setMultiCallback(MultiDeleteCallback callback) {
        this.multiCallback = callback;
    }

    /**
     * Exactly one of these methods is called per confirmed single-path delete, always on the UI
     * thread.
     */
    public interface SingleDeleteCallback {
        void onDeleted();

        void onDeleteFailed();
    }

    /**
     * onStart comes before the background work; onFinished comes once on the UI thread and is true
     * if any path was removed.
     */
    public interface MultiDeleteCallback {
        void onStart();

        void onFinished(boolean success);
    }
}
