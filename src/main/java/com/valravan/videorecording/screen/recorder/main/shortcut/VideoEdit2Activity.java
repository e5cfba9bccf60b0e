/*
 * Reuses the video editing activity as the landing page for the edit shortcut; start() puts the
 * video path and origin tag in extras and launches it in a new task, clearing any activities above
 * an existing instance.
 */
package com.valravan.videorecording.screen.recorder.main.shortcut;

import android.content.Context;
import android.content.Intent;

import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;

/**
 * @Description 视频编辑快捷方式2(真正的落地页)
 */
public class VideoEdit2Activity extends VideoEditActivity {

    public static void start(Context context, String vidPath, String fromWhere) {
        Intent intent = new Intent(context, VideoEdit2Activity.class);
        intent.putExtra("extra_video_path", vidPath);
        intent.putExtra("from", fromWhere);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
