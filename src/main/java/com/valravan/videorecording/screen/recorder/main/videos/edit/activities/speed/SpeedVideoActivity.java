/*
 * Runs the speed-edit screen. The user places non-overlapping ranges (snippets) on a seek bar laid
 * out in edited time, and each range maps in speedMap from its snippet id to a playback speed.
 * When the player is prepared, the edited duration is computed from trim and removeMid. On the
 * first preparation a thumbnail strip is also filled from a background HandlerThread, and the
 * stored speed items are turned into snippets. Times move between the bar's edited timeline and
 * the video's original timeline through toEditedTime and toOriginalTime. Saving, or a confirmed
 * preview, writes sorted speed items back, remaps music positions, replaces the stored edit and
 * finishes.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.speed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontFileManager;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.SnippetSliderView;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.ThumbnailStripView;
import com.valravan.videorecording.screen.recorder.media.ThumbnailGrabber;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpeedVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {
    /**
     * Renderers enabled on the edit player; a copy of this array is passed to the preview screen.
     */
    private final String[] renderTypes = new String[]{
            "CropRender",
            "RotateRender",
            "SubtitleRender",
            "BackgroundRender",
            "PictureRender"
    };

    private VideoEditPlayerInfo editData;
    private ThumbnailGrabber frameExtractor;
    private CaptionImageHandler thumbnailHandler;
    
    // UI components
    private TextView leftBtn;
    private View rightBtn;
    private SnippetSeekBarContainer snippetBar;
    private TextView timeText;
    private TextView leftTimeText;
    private TextView rightTimeText;
    private View deleteButton;
    
    /**
     * Snippet id to speed for every range on the bar. Its size alone decides whether a speed block
     * is written at save and preview.
     */
    private final LongSparseArray<Float> speedMap = new LongSparseArray<>();
    private View speedInfoContainer;
    private TextView speedInfoText;

    /**
     * Playback position in edited time, clamped to 0..editedDuration by the progress listener. It
     * is used to find neighbouring ranges when nothing is selected.
     */
    private long currentPosition;
    /**
     * Length of the edited timeline; zero until onPlayerPrepared computes it.
     */
    private long editedDuration = 0L;
    private long videoDuration = 0L;

    /**
     * Limits thumbnail setup and stored-speed loading to the first onPlayerPrepared. Later
     * preparations only refresh the speed label and the scroll position.
     */
    private boolean initialLoad = true;

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        player.enableRenderers(renderTypes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after the base setup, no views or listeners are
        // built.
        if (isFinishing()) {
            return;
        }

        // Works on a copy, so the stored edit only changes in saveEditsAndFinish. A null speed
        // block is replaced so loadStoredSpeeds can read editData.speed.speeds without a null
        // check.
        editData = EditInfoStore.copy();

        if (editData.speed == null) {
            editData.speed = new VideoEditPlayerInfo.SpeedInfo();
        }

        setToolLayout(R.layout.durec_video_edit_speed_layout);

        initViews();
        initProgressListener();
    }

    private void initViews() {
        snippetBar = findViewById(R.id.durec_speed_snippetbar_container);
        snippetBar.setNeedOccupyChecker(true);
        snippetBar.setCenterSnippetListener(new SnippetSliderView.CenterSnippetListener() {
            @Override
            public void onSnippetSelected(SnippetSliderView.Snippet snippet) {

            }

            @Override
            public void onSnippetAdded(SnippetSliderView.Snippet snippet) {
                refreshSpeedInfo();
            }

            @Override
            public void onSnippetRemoved(SnippetSliderView.Snippet snippet) {
                refreshSpeedInfo();
            }
        });

        snippetBar.setCenterValueChangeListener(new SnippetSliderView.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long value) {
                // The bar reports edited time but the player seeks in original time. The value is
                // mapped back before seeking, while the label shows the edited value.
                long originalTime = SpeedVideoActivity.this.toOriginalTime(value);

                pausePlayer();
                seekTo((int) originalTime);
                timeText.setText(RangeSeekBarContainer.formatTimeWithHours(value, editedDuration));
            }
        });

        snippetBar.setSlideListener(new SnippetSliderView.SlideListener() {
            private long lastUpdateTime = 0L;
            @Override
            public void onSlideStart(int slideType) {
            }

            @Override
            public void onSlideValueChanged(int slideType, long value) {
                // Throttles label updates to one per 100 ms. onSlideEnd resets the timestamp, so
                // the next drag updates at once.
                if (System.currentTimeMillis() - lastUpdateTime >= 100) {
                    lastUpdateTime = System.currentTimeMillis();

                    // Slide type 1 drives the left label and type 2 the right label; any other
                    // type changes neither label.
                    if (slideType == 1) {
                        if (leftTimeText.getVisibility() == View.GONE) {
                            leftTimeText.setVisibility(View.VISIBLE);
                        }

                        leftTimeText.setText(RangeSeekBarContainer.formatTimeWithHours(value, editedDuration));
                    } else if (slideType == 2) {
                        if (rightTimeText.getVisibility() == View.GONE) {
                            rightTimeText.setVisibility(View.VISIBLE);
                        }

                        rightTimeText.setText(RangeSeekBarContainer.formatTimeWithHours(value, editedDuration));
                    }
                }
            }

            @Override
            public void onSlideEnd(int slideType) {
                // Type 0 is reported as a video slide and every other type as a speed-range slide.
                // Both labels are hidden afterwards.
                if (slideType == 0) {
                    TrimDetailsReporter.reportVideoSlide("speed");
                } else {
                    TrimDetailsReporter.reportSpeedVideoSlider();
                }

                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);

                lastUpdateTime = 0;
            }
        });

        Resources resources = DuRecorderApplication.getAppContext().getResources();
        snippetBar.setupViews(
            resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height),
            resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height),
            resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width)
        );

        timeText = findViewById(R.id.durec_speed_snippetbar_time);

        leftTimeText = findViewById(R.id.durec_speed_snippetbar_left_time);

        rightTimeText = findViewById(R.id.durec_speed_snippetbar_right_time);

        leftBtn = findViewById(R.id.left_btn);
        leftBtn.setOnClickListener(this);
        leftBtn.setText(R.string.durec_edit_change_speed);

        rightBtn = findViewById(R.id.right_btn);
        rightBtn.setOnClickListener(this);

        speedInfoContainer = findViewById(R.id.add_speed_info_container);
        speedInfoText = findViewById(R.id.add_speed_info);

        deleteButton = findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button);
        deleteButton.setOnClickListener(this);

        // Sets the speed label and player speed for whatever is selected at startup.
        refreshSpeedInfo();
    }

    private void initProgressListener() {
        getPlayer().addProgressListener(new VideoRenderPlayer.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdated(int position, int duration) {
                // The player reports original time. The position is mapped to edited time and
                // clamped, so the bar's center never leaves 0..editedDuration.
                currentPosition = toEditedTime(position, true);
                timeText.setText(RangeSeekBarContainer.formatTimeWithHours(currentPosition, editedDuration));
                snippetBar.setSnippetSeekBarCenterValue(currentPosition);
            }
        });
    }

    @Override
    protected boolean checkVideoValid(String newFilePath) {
        try {
            initFrameExtractor(newFilePath);

            if (frameExtractor != null) {
                frameExtractor.release();
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void initTimeRenderFlags() {
        getPlayer().setTimeRenderFlags(6);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        videoDuration = player.getDuration();
        // Must run before initThumbnailStrip and loadStoredSpeeds, which both read
        // editedDuration.
        updateEditedDuration();
        if (frameExtractor != null) {
            frameExtractor.setupDecoder();
        }

        if (initialLoad) {
            initThumbnailStrip();
            loadStoredSpeeds();
            initialLoad = false;
        }
        // Runs on every preparation, so the label and player speed match the current selection
        // after a re-prepare.
        refreshSpeedInfo();
        snippetBar.resetScroll();
    }

    /**
     * Turns each stored item, kept in original time, into a snippet in edited time. An item is
     * dropped when it starts after editedDuration, ends at or before 0, is under 1000 ms after
     * clamping, or overlaps a range already inserted. For example, with editedDuration 10000, an
     * item mapping to 8000..12000 is clamped to 8000..10000 (2000 ms) and kept. One mapping to
     * 9500..12000 becomes 500 ms and is dropped. Kept items get the new snippet id and have their
     * times rewritten from the clamped values.
     */
    private void loadStoredSpeeds() {
        if (editData.speed.speeds != null) {
            List<VideoEditPlayerInfo.SpeedItem> invalidItems = new ArrayList<>();
            for (VideoEditPlayerInfo.SpeedItem speedItem : editData.speed.speeds) {
                long start = toEditedTime(speedItem.startTime, false);
                long end = toEditedTime(speedItem.endTime, false);
                if (start > editedDuration || end <= 0) {
                    invalidItems.add(speedItem);
                    continue;
                }

                if (start < 0) {
                    start = 0;
                }

                if (end > editedDuration) {
                    end = editedDuration;
                }

                long duration = end - start;
                if (duration < 1000L) {
                    invalidItems.add(speedItem);
                    continue;
                }

                if (snippetBar.isRangeAvailable(start, duration)) {
                    speedItem.id = snippetBar.insertSnippet(start, duration);
                    speedItem.startTime = toOriginalTime(start);
                    speedItem.endTime = toOriginalTime(end);
                    speedMap.put(speedItem.id, speedItem.speed);
                    Logger.info("SpeedVideoActivity", "addSpeedToList: " + speedItem.toString());
                } else {
                    invalidItems.add(speedItem);
                }
            }

            // Items are removed after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            editData.speed.speeds.removeAll(invalidItems);
        }
    }

    private void updateEditedDuration() {
        // Passes the full original duration through both the trim and removeMid settings to get
        // the edited length.
        editedDuration = TimeTrimUtils.mapThroughEdits(editData.trim, editData.removeMid, null, videoDuration);
    }

    private void initFrameExtractor(String videoPath) throws IOException {
        frameExtractor = new ThumbnailGrabber();
        int smallWidth = getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_edit_video_snippet_small_size);
        frameExtractor.setMaxSmallWidth(smallWidth);
        frameExtractor.setDataSource(videoPath);
    }

    /**
     * Runs its body once, since the handler guard stops a second call from starting another
     * thread. The strip has one slot per 2000 ms of edited time, rounded up: 9000 ms gives
     * ceil(4.5) = 5 slots.
     */
    public void initThumbnailStrip() {
        if (thumbnailHandler == null) {
            HandlerThread thread = new HandlerThread("CaptionImageGetHandler");
            thread.start();
            thumbnailHandler = new CaptionImageHandler(thread.getLooper());

            snippetBar.setDuration(editedDuration);
            snippetBar.setDecoration(new ThumbnailStripView.ThumbnailBinder() {
    
                @Override
                public int getSnippetCount() {
                    return (int) Math.ceil(1.0f * editedDuration / 2000.0f);
                }
                @Override
                public void bindThumbnail(ThumbnailStripView.ThumbnailHolder holder, int index) {
                    // First cancels any request still queued for the slot this recycled holder
                    // showed before, then any queued request for the new slot. This way the holder
                    // only receives its latest image.
                    thumbnailHandler.removeMessages(holder.boundPosition);
                    holder.boundPosition = index;
                    thumbnailHandler.removeMessages(index);
                    Message message = thumbnailHandler.obtainMessage(index, holder);
                    // arg1 carries the slot count so the worker can turn the slot index into a
                    // time.
                    message.arg1 = getSnippetCount();
                    message.sendToTarget();
                }
            });
            snippetBar.updateRatio();
        }
    }

    /**
     * Runs on the background looper. Each message holds a slot index in what, the holder in obj
     * and the slot count in arg1.
     */
    private class CaptionImageHandler extends Handler {
        CaptionImageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            final int pos = msg.what;
            final ThumbnailStripView.ThumbnailHolder holder = (ThumbnailStripView.ThumbnailHolder) msg.obj;
            final int snippetCount = msg.arg1;

            // Reads the field once into a local, so a reassignment during the request cannot swap
            // grabbers midway. With no grabber the request is skipped.
            final ThumbnailGrabber grabber = frameExtractor;
            if (grabber == null) {
                return;
            }

            // Slot time is editedDuration * (pos - 1) / count, mapped to original time and
            // multiplied by 1000 for the grabber. For example, 10000 ms, 5 slots and pos 3 gives
            // 4000 ms, requested as 4000000.
            int position = (int) (editedDuration * (pos - 1) / snippetCount);
            final Bitmap bitmap = grabber.getThumbnailAt(toOriginalTime(position) * 1000, false);
            if (bitmap == null) {
                return;
            }
            // The bitmap is set on the UI thread only if the holder still shows the same slot,
            // because it may have been rebound while the frame was decoded.
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (holder.getAdapterPosition() == pos) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Builds one item per snippet on the bar, with times in original time and the speed from
     * speedMap, then sorts them by start time. The comparator clamps the long difference to -1..1
     * before the int cast, so a gap beyond the int range cannot flip sign.
     */
    private List<VideoEditPlayerInfo.SpeedItem> collectSpeedItems() {
        List<SnippetSliderView.Snippet> snippets = snippetBar.getAllSnippets();
        List<VideoEditPlayerInfo.SpeedItem> speeds = new ArrayList<>(snippets.size());

        for (SnippetSliderView.Snippet snippet : snippets) {
            VideoEditPlayerInfo.SpeedItem speed = new VideoEditPlayerInfo.SpeedItem();
            speed.speed = (float) speedMap.get(snippet.snippetId);
            speed.startTime = toOriginalTime(snippet.startValue);
            speed.endTime = toOriginalTime(snippet.endValue);

            speeds.add(speed);
        }

        Collections.sort(speeds, new Comparator<VideoEditPlayerInfo.SpeedItem>() {
            @Override
            public int compare(VideoEditPlayerInfo.SpeedItem o1, VideoEditPlayerInfo.SpeedItem o2) {
                long result = o1.startTime - o2.startTime;
                result = Math.min(result, 1);
                result = Math.max(result, -1);
                return (int) result;
            }
        });

        return speeds;
    }

    @Override
    public void onClick(View v) {
        if (v == leftBtn) {
            changeSpeed();
        } else if (v == rightBtn) {
            startPreview();
        } else if (v == deleteButton) {
            deleteSelectedSpeed();
        }
    }

    /**
     * Removes the selected range from both speedMap and the bar, keeping the two in step. With no
     * selection it only pauses playback and reports the delete.
     */
    private void deleteSelectedSpeed() {
        pausePlayer();

        SnippetSliderView.Snippet selected = snippetBar.getSelectedSnippet();
        if (selected != null) {
            speedMap.remove(selected.snippetId);
            snippetBar.removeSnippet(selected.snippetId);
            refreshSpeedInfo();
        }

        TrimDetailsReporter.reportSpeedDelete();
    }

    private void startPreview() {
        // Preview builds its own copy of the stored edit with the current ranges. editData and the
        // store stay untouched until onActivityResult saves.
        VideoEditPlayerInfo editData = EditInfoStore.copy();

        if (speedMap.size() > 0) {
            if (editData.speed == null) {
                editData.speed = new VideoEditPlayerInfo.SpeedInfo();
            }

            editData.speed.speeds = collectSpeedItems();
        } else {
            // With no ranges the whole speed block is set to null rather than left as an empty
            // list.
            editData.speed = null;
        }
        
        VideoEditPreviewActivity.launch(this, editData, Arrays.copyOf(renderTypes, renderTypes.length), 1, "speed", 14);
    }

    private void changeSpeed() {
        pausePlayer();
        showSpeedDialog(snippetBar.getSelectedSnippet());
        TrimDetailsReporter.reportSpeedClick();
    }

    private void showSpeedDialog(SnippetSliderView.Snippet template) {
        // A selection without a speedMap entry is handled like no selection: a new range is
        // created at the bar's center.
        final boolean isNewSnippet = template == null || speedMap.get(template.snippetId) == null;
        if (isNewSnippet) {
            // A new range needs at least 1000 ms of free space; this is the same minimum
            // loadStoredSpeeds applies.
            if (!snippetBar.canInsertAtCenter(1000L)) {
                ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
                return;
            }

            // The new snippet is on the bar before the dialog opens. Cancel removes it again,
            // while confirm stores its speed.
            long newSnippetId = snippetBar.addSnippetAtCenter(editedDuration);
            template = snippetBar.findSnippet(newSnippetId);
        }

        if (template == null) {
            return;
        }

        final long snippetId = template.snippetId;

        SpeedChangeDialog dialog = new SpeedChangeDialog(SpeedVideoActivity.this);
        long[] neighbour = getNeighbourBounds();
        // Start and end are floored to whole 100 ms for the dialog, so 2345 becomes 2300. The
        // neighbour bounds give the dialog the lowest start and highest end it may offer.
        long startValue = (template.startValue / 100) * 100;
        long endValue = (template.endValue / 100) * 100;

        dialog.setStartTime(neighbour[0], neighbour[1], startValue);
        dialog.setEndTime(neighbour[0], neighbour[1], endValue);
        
        if (!isNewSnippet) {
            dialog.setSpeed(speedMap.get(snippetId));
        }

        dialog.setListener(new SpeedChangeDialog.SpeedChangeListener() {
            @Override
            public void onSpeedConfirmed(float speed, long start, long end) {
                // Compares against the floored values, so an unrounded range is only reported as a
                // time change when the dialog returns different numbers.
                if (start != startValue || end != endValue) {
                    TrimDetailsReporter.reportSpeedTime();
                }
                end = TimeTrimUtils.snapToHundred(end, editedDuration);
                snippetBar.updateSnippet(snippetId, start, end);
                speedMap.put(snippetId, speed);
                refreshSpeedInfo();

                TrimDetailsReporter.reportSpeedOk();
            }

            @Override
            public void onSpeedDialogCancel() {
                if (isNewSnippet) {
                    snippetBar.removeSnippet(snippetId);
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns [lower, upper] in edited time: the end of the range before and the start of the
     * range after, or 0 and editedDuration where there is none. With a selection the neighbours
     * are at index - 1 and index + 1. Without one, they are the range found before currentPosition
     * and the range after it.
     */
    private long[] getNeighbourBounds() {
        int index = snippetBar.getSelectedIndex();
        SnippetSliderView.Snippet prev;
        SnippetSliderView.Snippet next;

        if (index == -1) {
            index = snippetBar.findSnippetBefore((int) currentPosition);
            prev = snippetBar.getSnippetByIndex(index);
            next = snippetBar.getSnippetByIndex(index + 1);
        } else {
            prev = snippetBar.getSnippetByIndex(index - 1);
            next = snippetBar.getSnippetByIndex(index + 1);
        }

        return new long[]{
            prev == null ? 0 : prev.endValue,
            next == null ? editedDuration : next.startValue
        };
    }

    /**
     * Speed defaults to 1.0, so the player runs at normal speed unless a range with a stored speed
     * is selected. In that case the label shows two decimals (1.5 as 1.50x) and the player takes
     * that speed. INVISIBLE keeps the label's space, so the layout does not shift.
     */
    private void refreshSpeedInfo() {
        float speed = 1.0f;
        SnippetSliderView.Snippet snippet = snippetBar.getSelectedSnippet();
        if (snippet != null) {
            Float value = speedMap.get(snippet.snippetId);
            if (value != null) {
                speedInfoText.setText(String.format(getString(R.string.durec_edit_speed) + ": %.2fx", value));
                speedInfoContainer.setVisibility(View.VISIBLE);

                speed = value;
            } else {
                speedInfoContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            speedInfoContainer.setVisibility(View.INVISIBLE);
        }

        getPlayer().setPlaybackSpeed(speed);
    }

    @Override
    protected void saveEdit() {
        saveEditsAndFinish();
        TrimDetailsReporter.reportConfirmVideo("speed_edit");
    }

    /**
     * Order matters here. remapMusic reads the stored edit while it still holds the old timing,
     * before replace overwrites it.
     */
    private void saveEditsAndFinish() {
        if (speedMap.size() > 0) {
            if (editData.speed == null) {
                editData.speed = new VideoEditPlayerInfo.SpeedInfo();
            }
            editData.speed.speeds = collectSpeedItems();
        } else {
            editData.speed = null;
        }
        remapMusic(EditInfoStore.copy(), editData);
        EditInfoStore.replace(editData);
        finish();
    }

    /**
     * Moves each music item's left and right positions by passing them through
     * TimeTrimUtils.getEditedDuration under the old edit, then toOriginalTime under the new edit.
     * Items are changed in place in newEdit; without music nothing happens.
     */
    public void remapMusic(VideoEditPlayerInfo oldEdit, VideoEditPlayerInfo newEdit) {
        if (newEdit.music == null || newEdit.music.musics == null) {
            return;
        }

        for (VideoEditPlayerInfo.MusicItem musicItem : newEdit.music.musics) {
            long time = TimeTrimUtils.getEditedDuration(oldEdit, musicItem.positionLeft);
            time = TimeTrimUtils.toOriginalTime(newEdit, time);
            musicItem.positionLeft = time;

            time = TimeTrimUtils.getEditedDuration(oldEdit, musicItem.positionRight);
            time = TimeTrimUtils.toOriginalTime(newEdit, time);
            musicItem.positionRight = time;
        }
    }

    @Override
    protected boolean hasChanges() {
        if (editData.speed != null && editData.speed.speeds != null) {
            if (editData.speed.speeds.size() != speedMap.size()) {
                Logger.info("SpeedVideoActivity", "speed size different\n");
                Logger.info("SpeedVideoActivity", "ori:"+editData.speed.speeds.size()+"\n");
                Logger.info("SpeedVideoActivity", "new:"+speedMap.size()+"\n");
                return true;
            }

            List<VideoEditPlayerInfo.SpeedItem> oriItems = editData.speed.speeds;
            List<VideoEditPlayerInfo.SpeedItem> newItems = collectSpeedItems();
            for (int i = 0; i < newItems.size(); i++) {
                if (!oriItems.get(i).equals(newItems.get(i))) {
                    Logger.info("SpeedVideoActivity", "speed content different\n");
                    Logger.info("SpeedVideoActivity", "ori:"+oriItems.get(i).toString()+"\n");
                    Logger.info("SpeedVideoActivity", "new:"+newItems.get(i).toString()+"\n");
                    return true;
                }
            }
        } else if (speedMap.size() > 0) {
            Logger.info("SpeedVideoActivity", "add speed different\n");
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Releases the grabber whenever the screen leaves the foreground.
        super.onPause();
        if (frameExtractor != null) {
            frameExtractor.release();
        }
    }

    @Override
    public String getActivityAlias(){
        return "视频变速页面";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_edit_speed;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }

        if (thumbnailHandler != null) {
            // quitSafely lets messages that are already due finish, then drops later ones and
            // stops the thumbnail thread.
            thumbnailHandler.getLooper().quitSafely();
        }

        FontFileManager.getInstance().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A preview returning with request code 1 and RESULT_OK saves exactly as the save button
        // does; any other result leaves the screen open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveEditsAndFinish();
        }
    }

    /**
     * Applies trim when present, otherwise removeMid, and returns the time unchanged when there is
     * no edit data. With adaptMaxMin the result is clamped to 0..editedDuration, so -200 becomes
     * 0. loadStoredSpeeds passes false so it can see out-of-range values and drop those items.
     */
    private long toEditedTime(long origin, boolean adaptMaxMin) {
        if (editData == null) {
            return origin;
        }
        if (editData.trim != null) {
            origin = TimeTrimUtils.mapThroughTrim(editData.trim, origin, null);
        } else if (editData.removeMid != null) {
            origin = TimeTrimUtils.mapThroughRemoveMid(editData.removeMid, origin, null);
        }

        if (adaptMaxMin) {
            if (origin < 0) {
                origin = 0;
            }

            if (origin > editedDuration) {
                origin = editedDuration;
            }
        }
        return origin;
    }

    /**
     * Reverses toEditedTime using the same choice of trim first, then removeMid, and applies no
     * clamping.
     */
    private long toOriginalTime(long edited) {
        if (editData == null) {
            return edited;
        }
        if (editData.trim != null) {
            edited = TimeTrimUtils.reverseTrim(editData.trim, edited, null);
        } else if (editData.removeMid != null) {
            edited = TimeTrimUtils.reverseRemoveMid(editData.removeMid, edited, null);
        }
        return edited;
    }

    public static void start(Context context, String currentVideoPath) {
        Intent intent = new Intent(context, SpeedVideoActivity.class);
        intent.putExtra("extra_video_path", currentVideoPath);
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TOP closes any activities
        // above an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
