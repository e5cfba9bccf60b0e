/*
 * Renames a local video from a list entry through RenameDialog and brings the list, the attach
 * info and the video database in line with the new path. The dialog is filled with the entry's
 * date field. On confirm, doRename builds a path in the same directory with an .mp4 suffix,
 * rejects it if a listed video already uses that path, renames the file, then updates the matching
 * entry and tells the listener its index. The returned code chooses the toast and whether the
 * dialog is dismissed.
 */
package com.valravan.videorecording.screen.recorder.main.videos.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.fileattach.FileAttachInfoManager;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.LocalVideoLoader;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;

public class VideoActions {
    /**
     * Public entry point; it only delegates to showDialog.
     */
    public static void showRenameDialog(Context context, final LocalVideoLoader.LocalVideoInfo item, final ArrayList<CardItem> list, final OnRenamedListener listener) {
        showDialog(context, item, list, listener);
    }


    private static void showDialog(final Context context, final LocalVideoLoader.LocalVideoInfo item, final ArrayList<CardItem> list, final OnRenamedListener listener) {
        final RenameDialog dialog = new RenameDialog(context);
        // The date field serves as the editable name; after a successful rename doRename stores
        // the new name there, without the .mp4 suffix.
        dialog.setName(item.date);
        dialog.setConfirmListener(new RenameDialog.OnNameConfirmListener() {
            @Override
            public void onNameConfirmed(String newName) {
                int code = doRename(item.path, newName, list, listener);
                // On code 2 the dialog is not dismissed, so the user can try another name.
                if (code == 2) {
                    ToastUtil.showToastRes(R.string.durec_rename_video_name_exist);
                } else if (code == 1) {
                    ToastUtil.showToastRes(R.string.durec_rename_video_failed);
                    dialog.dismiss();
                } else if (code == 0) {
                    ToastUtil.showToastRes(R.string.durec_rename_video_success);
                    dialog.dismiss();
                }
                // Logged after every confirm, whatever the result code.
                LocalVideoTracker.logRenameConfirm();
            }
        });
        dialog.show();
        LocalVideoTracker.logRename();
    }

    /**
     * Returns 0 when the name is unchanged or the rename fully succeeded, 2 when the target path
     * is already in the list, and 1 otherwise. Example: oldPath /sdcard/rec/a.mp4 with newName b
     * targets /sdcard/rec/b.mp4.
     */
    private static int doRename(String oldPath, String newName, ArrayList<CardItem> list, final OnRenamedListener listener) {
        File originFile = new File(oldPath);
        String originName = originFile.getName();
        if (TextUtils.equals(originName, newName + ".mp4")) { // 是否跟之前一样
            return 0;
        }
        // The suffix is always .mp4, whatever the original extension was.
        String newPath = originFile.getParent() + File.separator + newName + ".mp4";
        // Only type 1 entries in the list are compared; other files in the directory are not
        // checked here.
        if (containsPath(newPath, list)) { // 检查重复
            return 2;
        }
        boolean success = FileHelper.renameFile(oldPath, newPath);
        if (success) {
            // The lookup uses oldPath, so it has to run before info.path is overwritten below.
            int position = findIndex(oldPath, list);
            if (position != -1) {
                CardItem item = list.get(position);
                if (item.getType() == 1) {
                    LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                    // The list entry is updated in place, so rebinding its row shows the new
                    // title.
                    info.title = newName + ".mp4";
                    info.date = newName;
                    info.path = newPath;
                    if (listener != null) {
                        listener.onRenamed(position);
                    }
                    FileAttachInfoManager.clear();
                    // Each of the three prefixed records is copied to the new path before any is
                    // removed from the old one, so they are not lost between the steps.
                    FileAttachInfoManager.copyInfo(oldPath, newPath, "attach_classname_");
                    FileAttachInfoManager.copyInfo(oldPath, newPath, "attach_pkgname_");
                    FileAttachInfoManager.copyInfo(oldPath, newPath, "attach_appname_");
                    FileAttachInfoManager.removeInfo(oldPath, "attach_classname_");
                    FileAttachInfoManager.removeInfo(oldPath, "attach_pkgname_");
                    FileAttachInfoManager.removeInfo(oldPath, "attach_appname_");
                    FileAttachInfoManager.clearAll();
                    VideoDatabase.updatePath(oldPath, newPath); // 同步视频数据库
                    return 0;
                }
            }
        }
        // Reached when renameFile fails, or when the file was renamed but no type 1 entry carries
        // oldPath.
        return 1;
    }

    /**
     * Linear scan that returns the index of the first type 1 entry whose path matches, or -1 for a
     * null list or no match.
     */
    private static int findIndex(String path, ArrayList<CardItem> list) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            CardItem item = list.get(i);
            if (item.getType() == 1) {
                if (TextUtils.equals(path, ((LocalVideoLoader.LocalVideoInfo) item.getData()).path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as findIndex, reporting only whether a match exists.
     */
    private static boolean containsPath(String path, ArrayList<CardItem> list) {
        if (list == null) {
            return false;
        }
        for (CardItem item : list) {
            if (item.getType() == 1) {
                if (TextUtils.equals(path, ((LocalVideoLoader.LocalVideoInfo) item.getData()).path)) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface OnRenamedListener {
        void onRenamed(int position);

    }
}
