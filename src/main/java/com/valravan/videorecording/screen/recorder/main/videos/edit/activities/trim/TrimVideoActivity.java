/*
 * Screen for choosing a time range on a thumbnail strip, either to keep it (mode 1, trim) or to
 * cut it out (mode 0, remove middle). It edits a copy of the shared EditInfoStore. checkVideoValid
 * reads any earlier range for the current mode from that copy, loads the video, fills the strip
 * and may show a first-run guide. Moving a cursor seeks the player. Preview launches
 * VideoEditPreviewActivity with a fresh store copy plus the current range, and an OK result from
 * it saves. Saving checks the one-second rule, remaps music positions through TrimHelper, writes
 * the range, replaces the store and finishes.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.valravan.videorecording.screen.recorder.media.ThumbnailGrabber;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;

public class TrimVideoActivity extends BaseVideoEditActivity implements View.OnClickListener, RangeSeekBar.CursorChangeListener {

    /**
     * Limits the precise-cut tip check to the first finished slider interaction of this activity
     * instance.
     */
    private boolean isFirstTouch = true;
    /**
     * Video length from FileHelper. It is the seek bar maximum and the full-range test in
     * applyRangeToModel, and the range checks treat 1000 of these units as one second.
     */
    private long duration = 0;
    private RangeSeekBar rangeSeekBar;

    private ThumbnailGrabber frameExtractor;
    private TextView previewButton;
    private View cutInfoBar;
    // 1: trim, 0: remove middle
    private int mode = 1;
    /**
     * Baseline range loaded in checkVideoValid, which hasChanges compares the cursors against.
     * With no stored edit it runs from 0 to duration.
     */
    private int originalStart = 0;
    private int originalEnd;
    /**
     * Working copy of the edit info. applyRangeToModel writes the new range into it, and
     * saveAndFinish puts it into the store.
     */
    private VideoEditPlayerInfo editModel;

    /**
     * Enabled on the player once it is ready, and passed on as the default renderer list for the
     * preview.
     */
    private String[] renderNames = {"CropRender", "RotateRender"};

    private RangeSeekBarContainer rangeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setToolLayout(R.layout.durec_video_edit_trim_layout);
        initViews();
        // This works on a copy. The shared store changes only when saveAndFinish replaces
        // it.
        editModel = EditInfoStore.copy();
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    private void initViews() {
        rangeContainer = (RangeSeekBarContainer) findViewById(R.id.trim_range_seek_bar_container);
        rangeContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.RangeSeekBarContainerListener() {
            @Override
            public void onCursorSelected(boolean isLeft) {
                TrimDetailsReporter.reportSliderClick();
            }

            @Override
            public void onCursorTimeChanged(boolean beingDraged, int time) {
            }
        });
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.trim_range_seek_bar);
        rangeSeekBar.setMaskMode(mode);
        rangeSeekBar.addCursorChangeListener(this);
        // When a drag ends, the slider use is reported and the one-time precise-cut tip may
        // appear.
        rangeSeekBar.setInteraction(new RangeSeekBar.InteractionListener() {
            @Override
            public void onInteractionEnd() {
                TrimDetailsReporter.reportSlider();
                maybeShowPreciseCutTip();
            }
        });
        cutInfoBar = findViewById(R.id.cut_seekbar_infobar);

        previewButton = (TextView) findViewById(R.id.trim_preview_btn);

        previewButton.setOnClickListener(this);
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        // A missing extra defaults to trim; any value other than 0 or 1 rejects the intent.
        mode = intent.getIntExtra("mode", 1);
        return mode == 1 || mode == 0;
    }

    @Override
    protected boolean checkVideoValid(String path) {
        // Duration is read first, so that with no stored edit for the current mode the range
        // defaults to the whole video.
        duration = FileHelper.getVideoDuration(path);
        if (mode == 1) {
            if (editModel.trim != null) {
                originalStart = (int) (editModel.trim.startTime);
                originalEnd = (int) (editModel.trim.endTime);
            } else {
                originalEnd = (int) duration;
            }

        } else if (mode == 0) {
            if (editModel.removeMid != null) {
                originalStart = (int) (editModel.removeMid.startTime);
                originalEnd = (int) (editModel.removeMid.endTime);
            } else {
                originalEnd = (int) duration;
            }
        }
        // Order matters: the thumbnail source must be loaded before initRangeBar grabs frames.
        // Only an IOException from loading marks the video invalid.
        try {
            loadVideo(path);
            initRangeBar();
            showSliderGuide();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void initTimeRenderFlags() {
        getPlayer().setTimeRenderFlags(0);
    }

    private void loadVideo(String videoPath) throws IOException {
        frameExtractor = new ThumbnailGrabber();
        int maxSmallWidth = getResources().getDimensionPixelOffset(R.dimen.durec_trim_snippet_min_side_max_width);
        frameExtractor.setMaxSmallWidth(maxSmallWidth);
        frameExtractor.setDataSource(videoPath);
    }

    private void initRangeBar() {
        rangeSeekBar.setMax((int) duration);

        rangeSeekBar.setRange(originalStart, originalEnd);
        rangeSeekBar.clearThumbnails();
        // Grabs ten evenly spaced frames. For a 5000 duration the step is 500000, and t runs from
        // 0 to 4500000 in units 1000 times finer than duration. With duration 0 the loop adds
        // nothing.
        for (long t = 0; t < duration * 1000; t += duration * 1000 / 10) {
            Bitmap bitmap = frameExtractor.getThumbnailAt(t, false);
            rangeSeekBar.addThumbnail(bitmap);
        }
        // The grabber is released once the strip is built, since no later code in this class grabs
        // frames.
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            startPreview();
        }

    }

    private void startPreview() {
        // The same one-second check as on save, so a preview never starts for a range that could
        // not be saved.
        if (!keepsEnoughVideo()) {
            ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt); // 中间裁剪不能低于一秒
            return;
        }

        // The preview starts from a fresh copy of the shared store rather than from editModel,
        // with only the current range written into it.
        VideoEditPlayerInfo info = EditInfoStore.copy();
        info.name = getVideoPath();

        int start = rangeSeekBar.getLeftCursorValue();
        int end = rangeSeekBar.getRightCursorValue();

        String featureName = "";
        String[] renderers = renderNames;

        // This local mode hides the field and holds the code passed to the preview: 4 for remove
        // middle, 2 for trim.
        int mode = 0;
        String reportedName = "";

        if (this.mode == 0) {
            renderers = new String[]{"CropRender", "RotateRender"};
            if (info.removeMid == null) {
                info.removeMid = new VideoEditPlayerInfo.RemoveMidInfo();
            }
            info.removeMid.startTime = start;
            info.removeMid.endTime = end;
            featureName = "removeMid";
            mode = 4;
            reportedName = "removemid";
        } else if (this.mode == 1) {
            renderers = new String[]{"CropRender", "RotateRender"};

            if (info.trim == null) {
                info.trim = new VideoEditPlayerInfo.TrimInfo();
            }
            info.trim.startTime = start;
            info.trim.endTime = end;
            featureName = "trim";
            mode = 2;
            reportedName = "trim";
        }

        VideoEditPreviewActivity.launch(this, info, renderers,
                1, featureName, mode);

        TrimDetailsReporter.reportPreviewVideo(reportedName);
    }

    @Override
    protected void saveEdit() {
        saveAndFinish();
        if (mode == 1) {
            TrimDetailsReporter.reportTrimEvent("trim_edit");
        } else if (mode == 0) {
            TrimDetailsReporter.reportTrimEvent("removemid_edit");
        }
    }

    private void saveAndFinish() {
        if (!keepsEnoughVideo()) {
            ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt); // 中间裁剪不能低于一秒
            return;

        }
        // applyRangeToModel writes into editModel, which then replaces the shared store.
        VideoEditPlayerInfo info = applyRangeToModel();
        EditInfoStore.replace(info);
        finish();
    }

    /**
     * Only remove-middle mode is checked: the parts kept before start and after end must add up to
     * at least 1000. Example: max 10000, start 300 and end 9500 keep 300 + 500 = 800, so this
     * returns false. Trim mode always returns true.
     */
    private boolean keepsEnoughVideo() {
        int max = rangeSeekBar.getMax();
        int start = rangeSeekBar.getLeftCursorValue();
        int end = rangeSeekBar.getRightCursorValue();
        return !(mode == 0 && start + (max - end) < 1000);
    }

    private VideoEditPlayerInfo applyRangeToModel() {
        VideoEditPlayerInfo info = editModel;

        int start = rangeSeekBar.getLeftCursorValue();
        int end = rangeSeekBar.getRightCursorValue();

        if (mode == 1) {
            if (info.trim == null) {
                info.trim = new VideoEditPlayerInfo.TrimInfo();
            }
            // TrimHelper reads info.trim as the old range when it moves music positions, so it
            // must run before the new start and end overwrite it. The null check above makes sure
            // the old range exists.
            TrimHelper.applyTrimRange(info, start, end);
            // A range that covers the whole video clears the trim instead of storing 0 to
            // duration.
            if (start == 0 && end == duration) {
                info.trim = null;
            } else {
                info.trim.startTime = start;
                info.trim.endTime = end;
            }

        } else if (mode == 0) {
            if (info.removeMid == null) {
                info.removeMid = new VideoEditPlayerInfo.RemoveMidInfo();
            }
            // Same order as trim: music is remapped from the old remove-middle range before that
            // range is overwritten. Unlike trim, the range is stored even when it spans the whole
            // video.
            TrimHelper.applyRemoveMidRange(info, start, end);
            info.removeMid.startTime = start;
            info.removeMid.endTime = end;
        }
        return info;
    }

    @Override
    protected boolean hasChanges() {
        // Only the cursor positions count; cursors back at the loaded range mean there are no
        // changes.
        return !(rangeSeekBar.getLeftCursorValue() == originalStart
                && rangeSeekBar.getRightCursorValue() == originalEnd);
    }


    public static void start(Context context, String videoPath, int mode) {
        Intent intent = new Intent(context, TrimVideoActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.putExtra("mode", mode);
        // NEW_TASK lets a non-activity Context start this screen. CLEAR_TOP removes any activities
        // above an existing instance of it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the same 1 that startPreview passes to launch. An OK result saves the
        // current range just as pressing save would.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                saveAndFinish();
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "视频裁切页面";
    }

    @Override
    protected int getTitleRes() {
        if (mode == 1) {
            return R.string.durec_common_trim;
        }
        return R.string.durec_remove_middle;
    }


    @Override
    public void onLeftCursorChanged(RangeSeekBar seekBar, long ms, boolean fromUser) {
        // Each cursor move seeks the player to that cursor's time, so the frame at the range edge
        // is shown.
        getPlayer().seekToPosition((int) ms);
    }

    @Override
    public void onRightCursorChanged(RangeSeekBar seekBar, long ms, boolean fromUser) {
        getPlayer().seekToPosition((int) ms);
    }


    private void maybeShowPreciseCutTip() {
        // Shown at most once in all: the pref is marked before the bubble appears, and
        // isFirstTouch limits the check to once per activity instance.
        if (isFirstTouch) {
            isFirstTouch = false;
            if (!AppPrefs.isTipShown()) {
                AppPrefs.markTipShown();
                showPreciseCutTip();
            }
        }
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }


    public void showSliderGuide() {
        boolean firstrun = false;
        int msgRes = 0;
        if (mode == 0) {
            // Each mode has its own first-run flag, and the result of the consume call decides
            // whether the guide appears.
            firstrun = AppPrefs.consumeRemoveVideoFirstRun();
            msgRes = R.string.durec_guide_remove_middle_video_slider;
        } else if (mode == 1) {
            firstrun = AppPrefs.consumeTvFirstRun();
            msgRes = R.string.durec_guide_cut_video_slider;
        }
        if (!firstrun) {
            return;
        }
        final int finalMsgRes = msgRes;
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuideBubbleWindow guideCutVideo = new GuideBubbleWindow(TrimVideoActivity.this);

                // The bubble is anchored at the seek bar's on-screen position, with x replaced by
                // the left cursor's x so it points at the left handle.
                Point location = DensityUtil.getViewLocation(rangeSeekBar);
                location.x = rangeSeekBar.getLeftCursorX();

                GuideBubbleWindow.GuideBubbleItem item = new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder().setText(getString(finalMsgRes)).setGravity(Gravity.BOTTOM).setPoint(location).setView(rangeSeekBar).build();
                guideCutVideo.addItem(item);
                guideCutVideo.show();
            }
        });
    }


    private void showPreciseCutTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuideBubbleWindow guideCutVideo = new GuideBubbleWindow(TrimVideoActivity.this);
                // This bubble points at the left time text inside the range container.
                GuideBubbleWindow.GuideBubbleItem item =
                        new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                                .setText(getString(R.string.durec_precise_cut_tip)).setGravity(Gravity.BOTTOM)
                                .setView(rangeContainer.findViewById(R.id.rangebar_container_lefttext)).build();
                guideCutVideo.addItem(item);
                guideCutVideo.show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause calls release(), while initRangeBar and onDestroy call releaseThumbGrabber();
        // each runs whenever a grabber was created.
        if (frameExtractor != null) {
            frameExtractor.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rangeSeekBar != null) {
            // Drops the strip's bitmaps when the screen is destroyed.
            rangeSeekBar.clearThumbnails();
        }
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }
    }

}
