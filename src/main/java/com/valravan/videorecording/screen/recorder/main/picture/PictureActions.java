package com.valravan.videorecording.screen.recorder.main.picture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes pictures once the user confirms: deleteItems sets the paths, the listener and the prompt
 * and success strings; execute asks, then deletes off the UI thread.
 */
public class PictureActions {

    public interface DeleteListener {
        void onDeleteSuccess();

        void onDeleteFail();
    }

    private final Context context;
    private ArrayList<String> paths;
    private DeleteListener listener;
    private int promptRes;
    private int successRes;

    public PictureActions(Context context) {
        this.context = context;
    }

    public void deleteItems(ArrayList<String> paths, DeleteListener listener, int promptRes, int successRes) {
        this.paths = paths;
        this.listener = listener;
        this.promptRes = promptRes;
        this.successRes = successRes;
    }

    /**
     * Shows the confirmation through DialogActivity, so any context can host it.
     */
    public void execute() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_common_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_dialog_warn);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(promptRes);
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setTitle((String) null).setCustomView(view).setCancelable(true)
                .setPositiveButton(R.string.durec_common_delete, (dialog, which) -> {
                    delete();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, null);
        DialogActivity.show(context, builder, true, false, null, "删除图片对话框");
    }

    /**
     * A picture that is already gone counts as deleted; the batch succeeds when any one did.
     */
    private void delete() {
        final ArrayList<String> pathsCopy = new ArrayList<>(paths);
        ThreadUtils.runOnBackgroundThread(() -> {
            boolean success = false;
            for (String path : pathsCopy) {
                File file = new File(path);
                if (!file.exists() || FileHelper.deleteFile(file)) {
                    success = true;
                }
            }
            final boolean deleted = success;
            ThreadUtils.runOnUiThread(() -> {
                if (deleted) {
                    ToastUtil.showToastRes(successRes);
                    if (listener != null) {
                        listener.onDeleteSuccess();
                    }
                } else if (listener != null) {
                    listener.onDeleteFail();
                }
            });
        });
    }
}
