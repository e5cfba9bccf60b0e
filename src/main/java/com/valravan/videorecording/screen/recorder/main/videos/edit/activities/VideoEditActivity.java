/*
 * Main video-editing screen that sets up a working edit record and opens tool screens from a
 * horizontal tool strip. onCreate resets the shared EditInfoStore, copies it into editData with
 * the video path and, when the database reports no watermark for that path, a visible watermark,
 * then writes it back. Tab clicks set state.value to 1 and launch a tool screen, and onResume
 * re-reads the store into editData and sets state back to -1. hasChanges compares editData against
 * untouched defaults using the duration captured in onPlayerPrepared. saveEdit hands editData, the
 * session and the progress overlay to VideoCutHelper, and success finishes the screen.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.videos.edit.EditMediaReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.VideoCutHelper;
import com.valravan.videorecording.screen.recorder.main.videos.edit.VideoEditSession;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture.AddBGPictureActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.AddCaptionActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.crop.CropVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.AddIntroOrOutroActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music.AddBGMusicActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture.AddPictureActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.speed.SpeedVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimHelper;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.WaterMarkView;
import com.valravan.videorecording.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VideoEditActivity extends BaseVideoEditActivity implements VideoEditTabAdapter.OnTabClickListener {
    /**
     * Player duration, set in onPlayerPrepared and 0 until then. A trim or remove-middle range of
     * 0..duration counts as untouched.
     */
    private long duration;
    /**
     * Holds -1 (neutral, set in onResume), 0 (after the full-screen preview click) or 1 (after a
     * tool tab). getEditMode maps these values.
     */
    private ActionState state = new ActionState();
    private RecyclerView toolRecyclerView;
    /**
     * Screen centre x, used by scrollToolIntoView to centre a tapped tool.
     */
    private int halfScreenWidth;

    /**
     * Renderers enabled in this screen's player. The full-screen preview gets this list plus
     * "WaterMarkRender", because here the watermark is an overlay view instead.
     */
    private String[] renderNames = new String[]{
            "BGMRender",
            "SubtitleRender",
            "BackgroundRender",
            "CropRender",
            "RotateRender",
            "PictureRender"
    };

    /**
     * Working copy of the edits. Every local change is followed by EditInfoStore.replace, and
     * onResume overwrites it with a fresh copy from the store.
     */
    private VideoEditPlayerInfo editData;
    /**
     * Created in checkVideoValid. It stays null if the constructor throws, which makes that check
     * fail.
     */
    private VideoEditSession videoExporter;
    private VideoEditProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base setup already finished the activity, none of the edit state or views below
        // are built.
        if (isFinishing()) {
            return;
        }
        // Reset comes before copy, so each creation of this screen starts from default edit data
        // instead of leftovers from an earlier session.
        EditInfoStore.reset();
        editData = EditInfoStore.copy();
        editData.name = getVideoPath();
        if (!VideoDatabase.hasWatermarkByPath(getVideoPath())) {
            editData.waterMark = new VideoEditPlayerInfo.WaterMarkInfo();
            editData.waterMark.show = true;
        }
        // Pushes the path and watermark back so later EditInfoStore.copy() calls, here and in
        // onResume, include them.
        EditInfoStore.replace(editData);
        halfScreenWidth = SystemUtils.getScreenWidth(this) / 2;
        View view = createToolList();
        setToolContent(view);
        initViews();
        initProgressView();
        addWatermarkView();
        TrimDetailsReporter.reportEditPage();
        IntroOutroManager.getInstance().refresh();
    }

    /**
     * Linear layout manager whose smooth scrolls use a custom per-pixel speed, used for the tool
     * strip.
     */
    private class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
        public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // The return value is milliseconds per pixel, so a larger constant means a
                    // slower scroll. At 420 dpi this gives about 0.33 ms per pixel, so a 1000 px
                    // scroll takes about 333 ms.
                    return 140f / displayMetrics.densityDpi;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Direction toward the target is taken from the enclosing layout manager.
                    return SmoothScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }


    // Jumps to the last tool once, then scrolls back to the first one after a second.
    private void scrollToToolAndReset(final int position) {
        // Runs only while the preference says the hint is pending. The flag is cleared inside the
        // delayed task, so the jump happens at most until that task has run once.
        if (!AppPrefs.isToolScrollHintPending()) {
            return;
        }
        // Called with the tab count, so position - 1 is the last item's index. For example, 10
        // tabs jumps to index 9.
        toolRecyclerView.scrollToPosition(position - 1);
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (toolRecyclerView == null) {
                    return;
                }
                toolRecyclerView.smoothScrollToPosition(0);
                // Clearing the flag after the scroll back means a later visit skips the jump
                // entirely.
                AppPrefs.setToolScrollHintPending(false);
            }
        }, 1000);
    }

    private View createToolList() {
        toolRecyclerView = new RecyclerView(this);
        toolRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        List<Map<String, Object>> data = VideoEditTabs.createTabs();
        VideoEditTabAdapter adapter = new VideoEditTabAdapter(data, this);
        toolRecyclerView.setAdapter(adapter);
        // Passing the list size makes the hint jump to the final tool before sliding back to the
        // first.
        scrollToToolAndReset(data.size());
        return toolRecyclerView;
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    @Override
    protected void initTimeRenderFlags() {
        // The same value is passed as the last argument when launching the full-screen preview.
        getPlayer().setTimeRenderFlags(30);
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        // Only reports the normalized launch source. The intent is always accepted.
        String from = intent.getStringExtra("from");
        reportTrimEnter(normalizeFrom(from));
        return true;
    }

    private void initViews() {
        final VideoEditPlayer player = getPlayer();
        player.setOverlayRules(true);
        player.setOnShowFullScreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets state.value to 0 so getEditMode returns 3 while the full-screen preview is
                // in front.
                state.value = 0;
                String[] finalNames;
                // The copy has one extra slot, filled on the next line.
                finalNames = Arrays.copyOf(renderNames, renderNames.length + 1);
                finalNames[renderNames.length] = "WaterMarkRender";
                VideoEditPreviewActivity.launchAt(VideoEditActivity.this, editData,
                        finalNames, 0, player.getAllSectionProgress(), "videoEdit",
                        30);
                TrimDetailsReporter.reportFullPlayer();
            }
        });

        // Stores the rendered preview size, which openBackgroundPicture uses to reject landscape
        // videos.
        player.addViewSizeListener(new DuExoGLVideoView.ViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                previewWidth = width;
                previewHeight = height;
            }
        });
    }

    /**
     * Builds the save-progress overlay that saveEdit passes to VideoCutHelper. Its cancel button
     * cancels the export session, and the overlay starts hidden.
     */
    private void initProgressView() {
        progressView = new VideoEditProgressView(this);
        progressView.setProgressText(R.string.durec_share_saving);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoExporter.cancel();
            }
        });
        progressView.hideProgress();
        // A raised z keeps the overlay drawn above the player and tool views in the root layout.
        progressView.setZ(100);
        getRootView().addView(progressView);
    }

    /**
     * Both values stay 0 until the first size callback. Because 0 <= 0, the background-picture
     * tool is allowed before then.
     */
    private int previewWidth = 0, previewHeight = 0;

    private void addWatermarkView() {
        // The overlay is added only when onCreate attached a visible watermark.
        if (editData.waterMark != null && editData.waterMark.show) {
            final WaterMarkView waterMarkView = new WaterMarkView(this);
            waterMarkView.setOnWaterMarkCloseClickListener(new WaterMarkView.WaterMarkCloseListener() {
                @Override
                public void onCloseClicked() {
                    getPlayer().removeOverlayView(waterMarkView);
                    TrimDetailsReporter.reportWatermarkDelete();
                    // Nulling the watermark and replacing the store keeps onResume's re-copy, the
                    // preview and the export from bringing it back.
                    editData.waterMark = null;
                    EditInfoStore.replace(editData);
                }
            });
            waterMarkView.setWatermarkEnabled(true);
            getPlayer().addOverlayView(waterMarkView);
        }
    }

    @Override
    public void onTabClick(int code, int position, View itemView) {
        // Centres the tapped tool before acting. Codes outside 1000–1009 only scroll.
        scrollToolIntoView(itemView);
        switch (code) {
            case 1000:
                state.value = 1;
                // Code 1000 opens trim (flag 1) and code 1001 opens remove-middle (flag 0). The
                // two edits exclude each other; see openTrimOrRemove and applyTrimChange.
                openTrimOrRemove(1);
                break;
            case 1001:
                state.value = 1;
                openTrimOrRemove(0);
                break;
            case 1002:
                state.value = 1;
                AddBGMusicActivity.start(this, getVideoPath());
                TrimDetailsReporter.reportTrimAction("music_tab");
                break;
            case 1003:
                state.value = 1;
                AddCaptionActivity.start(this, getVideoPath());
                TrimDetailsReporter.reportTrimAction("subtitle_tab");
                break;
            case 1004:
                state.value = 1;
                openBackgroundPicture();
                break;
            case 1005:
                state.value = 1;
                CropVideoActivity.start(this, getVideoPath());
                TrimDetailsReporter.reportTrimAction("crop_tab");
                break;
            case 1006:
                state.value = 1;
                RotateVideoActivity.start(this, getVideoPath());
                TrimDetailsReporter.reportTrimAction("rotate_tab");
                break;
            case 1007:
                state.value = 1;
                SpeedVideoActivity.start(this, getVideoPath());
                TrimDetailsReporter.reportTrimAction("speed_tab");
                break;
            case 1008:
                state.value = 1;
                AddIntroOrOutroActivity.launch(this, getVideoPath());
                TrimDetailsReporter.reportTrimAction("introoutro_tab");
                break;
            case 1009:
                state.value = 1;
                AddPictureActivity.start(this, getVideoPath());
                EditMediaReporter.reportAddImageEntrance();
                break;
        }

    }

    private void scrollToolIntoView(View itemView) {
        if (itemView == null) {
            return;
        }
        Rect rect = new Rect();
        itemView.getGlobalVisibleRect(rect);
        // Distance from the item's centre to the screen centre. For example, with a 1080 px screen
        // (half 540) and an item whose right edge is 900 and width is 200, the centre is 800 and
        // the distance is 260, so the strip scrolls 260 px.
        int distance = rect.right - itemView.getWidth() / 2 - halfScreenWidth;
        // The sign of distance picks the direction. When the strip is already at that end, no
        // scroll happens.
        if (toolRecyclerView.canScrollHorizontally(distance)) {
            toolRecyclerView.smoothScrollBy(distance, 0);
        }

    }

    /**
     * flag 1 means trim, which conflicts with an existing remove-middle range. flag 0 means
     * remove-middle, which conflicts with an existing trim. A conflicting range that is not the
     * full 0..duration asks for confirmation first.
     */
    private void openTrimOrRemove(int flag) {
        final long totalDuration = duration;
        VideoEditPlayerInfo originData = EditInfoStore.copy();
        if (flag == 1) {
            // No confirmation is needed when there is no remove-middle range or it spans the whole
            // video. The empty branch falls through to trimVideo.
            if (originData.removeMid == null || (originData.removeMid.startTime == 0 && originData.removeMid.endTime == totalDuration)) {

            } else {
                showConfirmDialog(flag);
                return;
            }
        } else if (flag == 0) {
            if (originData.trim == null || (originData.trim.startTime == 0 && originData.trim.endTime == totalDuration)) {

            } else {
                showConfirmDialog(flag);
                return;
            }
        }
        trimVideo(flag);
    }

    private void trimVideo(int flag) {
        // The conflicting edit is cleared before the tool screen opens, so that screen starts
        // without it.
        applyTrimChange(flag);
        TrimVideoActivity.start(this, getVideoPath(), flag);
        if (flag == 1) {
            TrimDetailsReporter.reportTrimAction("trim_tab");
        } else if (flag == 0) {
            TrimDetailsReporter.reportTrimAction("removemid_tab");
        }
    }

    private void openBackgroundPicture() {
        // Only portrait or square previews (width <= height) may get a background picture.
        if (previewWidth <= previewHeight) {
            AddBGPictureActivity.start(this, getVideoPath());
            TrimDetailsReporter.reportTrimAction("picture_tab");
        } else {
            ToastUtil.showLongToastRes(R.string.durec_not_support_horizontal_videos);
        }
    }

    /**
     * Confirmation dialog whose message depends on flag. Confirm runs trimVideo, which discards
     * the other range. Cancel or an outside touch leaves the edits unchanged.
     */
    private void showConfirmDialog(final int flag) {
        CustomDialog dialog = new CustomDialog(this);
        View dialogView = LayoutInflater.from(getApplicationContext())
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View title = dialogView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView message = (TextView) dialogView.findViewById(R.id.emoji_message);
        if (flag == 1) {
            message.setText(R.string.durec_trim_confirm_warn);
        } else if (flag == 0) {
            message.setText(R.string.durec_remove_middle_confirm_warn);
        }
        dialog.setCustomView(dialogView);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                trimVideo(flag);
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void applyTrimChange(int flag) {
        if (flag == 1) {
            if (editData.removeMid != null) {
                // Flag 1 (trim) drops any remove-middle range. The helper is given 0..0 before the
                // field is nulled, and the store is updated so the next copy agrees.
                TrimHelper.applyRemoveMidRange(editData, 0, 0);
                editData.removeMid = null;
                EditInfoStore.replace(editData);
            }
        } else if (flag == 0) {
            if (editData.trim != null) {
                // Flag 0 (remove-middle) drops any trim, first applying the full 0..duration
                // range. The int cast keeps the value only for durations up to Integer.MAX_VALUE.
                TrimHelper.applyTrimRange(editData, 0, (int) duration);
                editData.trim = null;
                EditInfoStore.replace(editData);
            }
        }
    }


    @Override
    protected boolean checkVideoValid(String filePath) {
        // Any constructor failure is only printed. The null field then makes this method return
        // false.
        try {
            videoExporter = new VideoEditSession(filePath, "edit");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoExporter != null;
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // From here on, hasChanges and the trim checks compare against the real length instead of
        // 0.
        duration = player.getDuration();
    }


    @Override
    protected void saveEdit() {
        // Playback stops before cutting. Success closes the screen, and failure resets the player
        // so editing can continue.
        getPlayer().stop();
        VideoCutHelper.startCut(this, getVideoPath(), editData, videoExporter, progressView, new VideoCutHelper.CutCallback() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure() {
                getPlayer().reset();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the save overlay is showing, Back cancels the save instead of leaving the screen.
        if (progressView != null && progressView.isShowing()) {
            progressView.performCancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressView != null && progressView.isShowing()) {
            progressView.performCancel();
        }
        // Pairs with the refresh call in onCreate.
        IntroOutroManager.getInstance().release();
    }

    @Override
    protected boolean hasChanges() {
        VideoEditPlayerInfo data = editData;
        boolean isAdjust = false;
        Logger.info("vea", "isAdjust:" + data.toString());
        if (data.trim != null && (data.trim.startTime != 0 || data.trim.endTime != duration)) {
            return true;
        }

        if (data.removeMid != null && (data.removeMid.startTime != 0 || data.removeMid.endTime != duration)) {
            return true;
        }
        if (data.music != null && (data.music.audioVolume != 1f || (data.music.musics != null && data.music.musics.size() > 0))) {
            return true;
        }
        if (data.subtitle != null && data.subtitle.subtitles != null && data.subtitle.subtitles.size() > 0) {
            return true;
        }
        if (data.bgImage != null && data.bgImage.path != null) {
            return true;
        }
        if (data.crop != null && data.crop.cropRect != null) {
            return true;
        }
        if (data.rotation != null && data.rotation.rotation != 0) {
            return true;
        }
        if (data.introOutro != null && (data.introOutro.introInfo != null || data.introOutro.outroInfo != null)) {
            return true;
        }
        if (data.speed != null && data.speed.speeds != null && data.speed.speeds.size() > 0) {
            return true;
        }
        if (data.pictures != null && data.pictures.pictures != null && data.pictures.pictures.size() > 0) {
            return true;
        }
        return isAdjust;
    }

    @Override
    protected int getEditMode() {
        // Maps 0 to 3 and 1 to 1. Any other value, including -1 after onResume, defers to the base
        // class.
        if (state.value == 0) {
            return 3;
        } else if (state.value == 1) {
            return 1;
        } else {
            return super.getEditMode();
        }
    }

    @Override
    protected boolean shouldResumePlayer() {
        // Keeps the player paused while an export is in progress.
        return !progressView.isShowing();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up edits other screens wrote to EditInfoStore while this screen was paused, and
        // clears the last action.
        editData = EditInfoStore.copy();
        state.value = -1;
    }

    private void reportTrimEnter(String from) {
        ReportUtils.reportKeyValue("record_details", "trim_enter", from);
    }

    /**
     * Passes known sources through unchanged, except "localVideo", which becomes "local". Null or
     * unknown sources become "".
     */
    private String normalizeFrom(String from) {
        if (TextUtils.equals(from, "headsup")) {
            return "headsup";
        } else if (TextUtils.equals(from, "noti")) {
            return "noti";
        } else if (TextUtils.equals(from, "tool")) {
            return "tool";
        } else if (TextUtils.equals(from, "localVideo")) {
            return "local";
        } else if (TextUtils.equals(from, "player")) {
            return "player";
        } else if (TextUtils.equals(from, "dialog")) {
            return "dialog";
        } else if (TextUtils.equals(from, "shortcut")) {
            return "shortcut";
        }
        return "";
    }

    public static void start(Context context, String path, String from) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.putExtra("from", from);
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP removes activities above
        // an existing instance of this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For an OK result on request code 2, "save_completed" true closes this screen. Otherwise
        // the player seeks to the returned "position", which defaults to 0.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("save_completed", false)) {
                finish();
            } else {
                int p = data.getIntExtra("position", 0);
                if (getPlayer() != null) {
                    getPlayer().seekSectionsTo(p);
                }
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "视频编辑页面";
    }

    /**
     * Mutable holder for the action code read by getEditMode. Its values are -1, 0 or 1.
     */
    private static class ActionState {
        public int value = -1;
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_video_edit;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_save;
    }
}
