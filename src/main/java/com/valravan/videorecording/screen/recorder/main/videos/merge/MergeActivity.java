/*
 * Runs a video merge on a screen of its own. launch passes the chosen VideoItems in the intent,
 * and onCreate turns each into a whole-clip VideoStitcher source and starts the stitcher writing
 * to a fresh file path. The stitcher's listener updates the percentage text and closes the screen
 * on error, cancel or finish; a finished file goes to FileManager.addVideo before the player
 * opens. onDestroy cancels a merge still running, so the merge lasts no longer than the screen.
 */
package com.valravan.videorecording.screen.recorder.main.videos.merge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.media.VideoStitcher;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the chosen videos end to end into one new recording, shows the progress, then opens the
 * result in the player.
 */
public class MergeActivity extends Activity {
    private static final String EXTRA_VIDEOS = "extra_videos";
    private VideoStitcher stitcher;
    private TextView progressView;

    public static void launch(Context context, ArrayList<VideoItem> videos) {
        Intent intent = new Intent(context, MergeActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_VIDEOS, videos);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs the new-task flag,
            // or startActivity fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = new TextView(this);
        progressView.setGravity(Gravity.CENTER);
        setContentView(progressView);

        ArrayList<VideoItem> videos = getIntent().getParcelableArrayListExtra(EXTRA_VIDEOS);
        // A null path from createVideoPath is treated as no room to write, and a missing or empty
        // list gets the same message.
        String outputPath = FileManager.createVideoPath();
        if (videos == null || videos.isEmpty() || outputPath == null) {
            ToastUtil.showToastRes(R.string.durec_cut_video_no_space);
            finish();
            return;
        }
        // Sources are built in the order the videos came in the intent.
        List<VideoStitcher.Source> sources = new ArrayList<>();
        // The duration is multiplied by 1000, e.g. a 5000 ms clip ends at 5,000,000 microseconds.
        for (VideoItem video : videos) {
            // whole videos, start to end in microseconds, original sound, no turn, crop or effects
            sources.add(new VideoStitcher.Source<>(video.getName(), 0L, video.getDuration() * 1000L,
                    1f, 0, null, false, null));
        }
        stitcher = new VideoStitcher();
        stitcher.setListener(new VideoStitcher.StitchListener() {
            @Override
            public void onStart() {
                progressView.setText("0%");
            }

            @Override
            public void onProgress(int progress) {
                progressView.setText(progress + "%");
            }

            @Override
            public void onError(Exception exp) {
                ToastUtil.showToastRes(R.string.durec_video_merge_fail);
                finish();
            }

            @Override
            public void onFinished(String videoPath, long duration) {
                FileManager.addVideo(getApplicationContext(), videoPath, false, false);
                MediaNavigator.openPlayer(MergeActivity.this, videoPath, "merge");
                finish();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
        // Any non-zero result from start means the merge never began, and it is shown with the
        // same message as onError.
        if (stitcher.start(outputPath, sources) != 0) {
            ToastUtil.showToastRes(R.string.durec_video_merge_fail);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen before the end stops the merge.
        if (stitcher != null && !isChangingConfigurations()) {
            // The listener is cleared before cancel, so onCancelled and late progress don't reach
            // the screen being destroyed.
            stitcher.setListener(null);
            stitcher.cancel();
        }
        super.onDestroy();
    }
}
