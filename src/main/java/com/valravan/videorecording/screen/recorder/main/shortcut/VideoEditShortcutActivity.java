/*
 * Acts as a pass-through screen for the edit shortcut: onCreate opens the media picker for a
 * single item and reports the click, then onActivityResult forwards the picked item to
 * VideoEdit2Activity and finishes. createShortcut installs the home-screen shortcut that targets
 * this activity.
 */
package com.valravan.videorecording.screen.recorder.main.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.ShortcutReceiver;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.ShortcutHelper;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

/**
 * 视频编辑快捷方式
 */
public class VideoEditShortcutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 123 must match the check in onActivityResult, or the picker's result is
        // ignored.
        MediaPicker.create()
                .setShowCamera(false)
                .setMaxCount(1)
                .setDataType(0)
                .setPreviewEnabled(false)
                .setToolbarTitle(getString(R.string.durec_select_video))
                .start(this, 123);
        reportShortcutClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 123 && data != null) {
            ArrayList<VideoItem> selectedVideos = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (selectedVideos != null && selectedVideos.size() > 0) {
                // Only the first item is used, since the picker is capped at one; that item's
                // getName() value is what VideoEdit2Activity receives as its video path.
                VideoItem selectedVideo = selectedVideos.get(0);
                VideoEdit2Activity.start(this, selectedVideo.getName(), "shortcut");
            }

        }
        // Runs on cancel, on a request-code mismatch and on an empty selection too, so this
        // activity never stays open after the picker returns.
        finish();
    }

    private void reportShortcutClick() {
        ReportUtils.reportKeyValue("trim_details", "editshortcut_click", null);
    }

    public static void createShortcut(Context context) {
        String name = context.getString(R.string.durec_video_edit_shortcut);
        // Shortcut creation runs off the main thread with the application context, while the toast
        // below is shown at once without waiting for it.
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                ShortcutHelper.createShortcut(context.getApplicationContext(), name, com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_video_edit_shortcut_icon, VideoEditShortcutActivity.class.getName(), ShortcutReceiver.class.getName());
            }
        });
        ToastUtil.showLongToastText(context.getResources().getString(R.string.durec_created_screen_videos_shortcut, name));
    }

    @Override
    public String getActivityAlias() {
        return "编辑功能快捷方式";
    }
}
