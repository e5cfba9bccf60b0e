/*
 * Confirms and carries out the deletion of a batch of pictures. Callers first call deleteItems to
 * store the paths, the listener and the two string resources, then call execute. execute shows a
 * cancelable dialog through DialogActivity, and only its delete button starts any work. delete
 * runs on its own thread, removes each file with FileHelper, and posts one toast and one listener
 * call back to the main looper.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes pictures after the user confirms: deleteItems sets up the paths, the listener and the
 * prompt and success strings, execute asks. The files leave the disk and the media store on a
 * worker thread; the listener hears the result on the main thread.
 */
public class PictureActions {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<String> paths;
    private DeleteListener listener;
    private int promptRes;
    private int successRes;

    public PictureActions(Context context) {
        this.context = context;
    }

    /**
     * Only stores the arguments; nothing is shown until execute. A second call before confirming
     * replaces the first batch.
     */
    public void deleteItems(ArrayList<String> paths, DeleteListener listener, int promptRes, int successRes) {
        this.paths = paths;
        this.listener = listener;
        this.promptRes = promptRes;
        this.successRes = successRes;
    }

    public void execute() {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setMessage(promptRes)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_delete, (dialog, which) -> {
                    dialog.dismiss();
                    // Each confirmation starts a new named thread, which keeps file work off the
                    // main thread; that thread reads the stored fields.
                    new Thread(this::delete, "picture delete").start();
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.dismiss());
        DialogActivity.show(context, builder, true, false, null, "删除图片");
    }

    void delete() {
        // Starts true only for a non-empty list, so null or empty paths report failure. A null
        // path or a failed delete turns it false, but the loop still tries the rest. For example,
        // with three paths where the second fails, the first and third are still deleted and
        // onDeleteFail is called.
        boolean deleted = paths != null && !paths.isEmpty();
        if (paths != null) {
            for (String path : paths) {
                if (path == null || !FileHelper.deleteFile(new File(path))) {
                    deleted = false;
                }
            }
        }
        final boolean success = deleted;
        mainHandler.post(() -> {
            // The success toast shows only when every file was deleted; a failure gets no toast
            // here, only the listener call.
            if (success) {
                ToastUtil.showToastRes(successRes);
            }
            if (listener != null) {
                if (success) {
                    listener.onDeleteSuccess();
                } else {
                    listener.onDeleteFail();
                }
            }
        });
    }

    public interface DeleteListener {
        void onDeleteSuccess();

        void onDeleteFail();
    }
}
