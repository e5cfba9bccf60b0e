/*
 * Counts finished recordings in AppPrefs and, when the third one ends, opens SceneShareActivity
 * after a one-second delay. The counter stops at 3, so the prompt does not come back on later
 * recordings.
 */
package com.valravan.videorecording.screen.recorder.main.scene.share;

import android.content.Context;
import android.content.Intent;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public class SceneShareManager {

    static void showShareDialog(Context context) {
        startShareActivity(context);
    }

    /**
     * Trace: stored 0 becomes 1, 1 becomes 2, and at 2 the dialog is posted and 3 is stored. From
     * 3 onward nothing changes, so as long as nothing else writes the count, the prompt shows
     * once.
     */
    public static void onRecordingFinished(final Context context) {
        int count = AppPrefs.getShotRecordTimes();
        Logger.info("SceneShareManager", "当前已经录屏次数:" + count);

        if (count == 2) {
            Logger.info("SceneShareManager", "第三次录屏结束，展示分享应用引导");
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareDialog(context);
                }
            }, 1000);
        }

        if (count < 3) {
            count++;
            AppPrefs.setShotRecordTimes(count);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity. The "dialog"
     * form selects the report prefix in SceneShareActivity.
     */
    private static void startShareActivity(Context context) {
        Intent intent = new Intent(context, SceneShareActivity.class);
        intent.putExtra("form", "dialog");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
