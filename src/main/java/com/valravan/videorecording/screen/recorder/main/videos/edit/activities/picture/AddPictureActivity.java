/*
 * Lets the user lay still pictures over a trimmed video as time snippets on a seek bar. It works
 * on a copy of the shared edit state from EditInfoStore. When the player is prepared, it computes
 * the edited duration, builds a thumbnail strip whose frames are decoded on a background handler
 * thread, and loads the stored pictures as snippets. A picker result adds a two-second snippet at
 * the centre needle, the PictureWallController overlay tracks which pictures are active, and the
 * duration dialog edits a snippet's range. On save, the snippets become raw-time PictureItems
 * sorted by start and are written back with EditInfoStore.replace.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontFileManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.EditMediaReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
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
import java.util.List;

/**
 * Two timelines meet here: the seek bar, labels and dialog use edited-timeline milliseconds, while
 * PictureItem times and seekTo use raw video times, converted by toClampedTime and toRawTime.
 */
public class AddPictureActivity extends BaseVideoEditActivity implements View.OnClickListener {

    private TextView timeLabel;
    private TextView leftTimeLabel;
    private TextView rightTimeLabel;

    private View previewButton;
    private TextView addButton;

    private SnippetSeekBarContainer snippetBar;
    private PictureWallController snippetController;
    private ThumbnailGrabber frameGrabber;
    private ImageFrameHandler imageHandler;

    /**
     * Last player position in edited time, already clamped to 0..totalDuration by the progress
     * listener.
     */
    private long playheadTime;
    /**
     * Working copy of the edit state; it reaches EditInfoStore only through applyAndFinish, so
     * leaving without saving discards every change made here.
     */
    private VideoEditPlayerInfo editProject;
    /**
     * Renderers enabled on the editing player; openPreview appends PictureRender to a copy of this
     * array for the preview only.
     */
    private String[] renderers = new String[]{"BGMRender", "BackgroundRender", "CropRender", "RotateRender"};
    /**
     * Until the player is prepared, snippets arriving under the needle are not activated; onPause
     * clears it so the prepared listener activates the centre snippets again.
     */
    private boolean centerSnippetsLoaded = false;
    /**
     * Makes onPlayerPrepared build the thumbnail strip and load stored pictures only on the first
     * prepare, even though the player can prepare again after a pause.
     */
    private boolean firstLoad = true;

    /**
     * Raw length reported by the player, in milliseconds.
     */
    private long playerDuration = 0;
    /**
     * Length of the edited timeline, derived from playerDuration by updateDuration; every clamp
     * and range in this class uses it.
     */
    private long totalDuration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The base onCreate can finish the activity; returning here skips view and player setup
        // for a closing screen.
        if (isFinishing()) {
            return;
        }
        
        setToolLayout(R.layout.durec_video_edit_add_picture_layout);
        initViews();
        attachToPlayer();

        // pictures is made non-null so that loadPictures can read editProject.pictures.pictures
        // without checking the container first.
        editProject = EditInfoStore.copy();
        if (editProject.pictures == null) {
            editProject.pictures = new VideoEditPlayerInfo.PictureInfo();
        }
        setAutoPlay(false);
    }

    
    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        // Only the listed renderers run on the editing player.
        player.enableRenderers(renderers);
    }

    private void initViews() {
        snippetBar = (SnippetSeekBarContainer) findViewById(R.id.durec_picture_snippetbar_container);
        snippetBar.setNeedOccupyChecker(false);
        // Keeps the overlay in step with the snippets under the needle: a selected snippet is
        // removed from the controller, one leaving the centre is deactivated, and one arriving is
        // activated only once centerSnippetsLoaded is set.
        snippetBar.setCenterSnippetListener(new SnippetSliderView.CenterSnippetListener() {
            @Override
            public void onSnippetSelected(SnippetSliderView.Snippet currentSnippet) {
                snippetController.removePicture(currentSnippet.snippetId);
            }

            @Override
            public void onSnippetRemoved(SnippetSliderView.Snippet removedSnippet) {
                snippetController.deactivatePicture(removedSnippet.snippetId);
            }

            @Override
            public void onSnippetAdded(SnippetSliderView.Snippet addedSnippet) {
                if (centerSnippetsLoaded) {
                    snippetController.activatePicture(addedSnippet.snippetId);
                }
            }
        });

        // The bar reports edited time, which is turned into raw time before seeking; the label
        // shows the edited value, and the overlay is made interactive because the player is now
        // paused.
        snippetBar.setCenterValueChangeListener(snippetTime -> {
            long actualTime = toRawTime(snippetTime);
            pausePlayer();
            seekTo((int) actualTime);
            timeLabel.setText(RangeSeekBarContainer.formatTimeWithHours(snippetTime, totalDuration));
            snippetController.setInteractive(true);
        });

        snippetBar.setSlideListener(new SnippetSliderView.SlideListener() {
            // Time of the last label refresh, used for throttling; it is reset to 0 on slide end
            // so the next drag updates at once.
            private long updateTime = 0;

            @Override
            public void onSlideStart(int id) {

            }

            @Override
            public void onSlideEnd(int type) {
                // A slide of type 0 is not reported; any other type counts as a use of the time
                // slider.
                if (type != 0) {
                    EditMediaReporter.reportImageTimeSlider();
                }
                leftTimeLabel.setVisibility(View.GONE);
                rightTimeLabel.setVisibility(View.GONE);
                updateTime = 0;
            }

            @Override
            public void onSlideValueChanged(int type, long value) {
                // At most one label update per 100 ms: with events at 0, 40 and 120 ms after the
                // last refresh, the first and third pass and the one at 40 is dropped, so the
                // label can briefly lag the handle.
                if (System.currentTimeMillis() - updateTime < 100) {
                    return;
                }
                updateTime = System.currentTimeMillis();
                // 1 is the left slider, 2 the right one
                if (type == 1) {
                    if (leftTimeLabel.getVisibility() == View.GONE) {
                        leftTimeLabel.setVisibility(View.VISIBLE);
                    }
                    long startValue = value;
                    leftTimeLabel.setText(RangeSeekBarContainer.formatTimeWithHours(startValue, totalDuration));
                } else if (type == 2) {
                    if (rightTimeLabel.getVisibility() == View.GONE) {
                        rightTimeLabel.setVisibility(View.VISIBLE);
                    }
                    long startValue = value;
                    rightTimeLabel.setText(RangeSeekBarContainer.formatTimeWithHours(startValue, totalDuration));
                }
            }
        });
        Resources resources = DuRecorderApplication.getAppContext().getResources();
        // The bar needs its container height, background height and frame width in pixels before
        // snippets can be laid out.
        snippetBar.setupViews(
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height),
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height),
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width)
        );

        timeLabel = (TextView) findViewById(R.id.durec_picture_snippetbar_time);
        leftTimeLabel = (TextView) findViewById(R.id.durec_picture_snippetbar_left_time);
        rightTimeLabel = (TextView) findViewById(R.id.durec_picture_snippetbar_right_time);

        addButton = (TextView) findViewById(R.id.durec_picture_add);
        addButton.setOnClickListener(this);

        previewButton = findViewById(R.id.durec_picture_preview);
        previewButton.setOnClickListener(this);

        // The long passed to these callbacks is used as a snippet id by the bar and by
        // showDurationDialog; removing deletes the snippet from the bar and then selects that id
        // on the controller.
        snippetController = new PictureWallController(this, new PictureWallController.PictureWallListener() {
            @Override
            public void onItemSelected(long time) {
                if (snippetBar.hasSnippet(time)) {
                    EditMediaReporter.reportAddedImageClick();
                }
            }

            @Override
            public void onItemRemoved(long time) {
                snippetBar.removeSnippet(time);
                snippetController.selectPicture(time);
                EditMediaReporter.reportDeleteImage();
            }

            @Override
            public void onItemTimeEdit(long time) {
                showDurationDialog(time);
                EditMediaReporter.reportAdjustImageDuration();
            }
        });
    }

    private void attachToPlayer() {
        VideoEditPlayer player = getPlayer();
        // Player positions are raw; they are mapped to edited time and clamped to 0..totalDuration
        // before they drive the label and move the needle.
        player.addProgressListener((position, duration) -> {
            playheadTime = toClampedTime(position, true);
            timeLabel.setText(RangeSeekBarContainer.formatTimeWithHours(playheadTime, totalDuration));
            snippetBar.setSnippetSeekBarCenterValue(playheadTime);
        });

        // The overlay accepts touches only while the player is paused.
        player.addStateListener((playing, position, duration) -> {
            if (playing) {
                snippetController.setInteractive(false);
            } else {
                snippetController.setInteractive(true);
            }
        });
        player.addOverlayView(snippetController.getView());

        // Runs on the first prepare and on the first one after each onPause, activating every
        // snippet already at the centre, since onSnippetAdded skipped those while
        // centerSnippetsLoaded was false.
        player.addPreparedListener(mp -> {
            if (!centerSnippetsLoaded) {
                centerSnippetsLoaded = true;
                List<SnippetSliderView.Snippet> snippets = snippetBar.getCenterSnippets();
                for (SnippetSliderView.Snippet snippet : snippets) {
                    snippetController.activatePicture(snippet.snippetId);
                }
            }
        });
    }

    @Override
    protected boolean checkVideoValid(String videoPath) {
        try {
            prepareFrameGrabber(videoPath);
            if (frameGrabber != null) {
                frameGrabber.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // totalDuration must be updated before initThumbnails and loadPictures, which both read
        // it.
        playerDuration = player.getDuration();
        updateDuration();
        if (frameGrabber != null) {
            frameGrabber.setupDecoder();
        }
        if (firstLoad) {
            initThumbnails();
            loadPictures();
            firstLoad = false;
        }
        snippetBar.resetScroll();
    }

    /**
     * Maps each stored picture's raw times to unclamped edited times. Pictures entirely outside
     * 0..totalDuration are dropped and the rest are clipped to it. A picture is kept only if it is
     * at least 1000 ms long, has a path and its range is free on the bar. Example: with
     * totalDuration 10000, an edited start of -500 and an end of 1200 clip to 0..1200, which is
     * 1200 ms long and so is kept.
     */
    private void loadPictures() {
        if (editProject.pictures.pictures != null) {
            List<VideoEditPlayerInfo.PictureItem> invalidPictures = new ArrayList<>();
            for (VideoEditPlayerInfo.PictureItem item : editProject.pictures.pictures) {
                long startTime = toClampedTime(item.startTime, false);
                long endTime = toClampedTime(item.endTime, false);
                if (startTime <= totalDuration && endTime > 0) {
                    if (startTime < 0) {
                        startTime = 0;
                    }
                    if (endTime > totalDuration) {
                        endTime = totalDuration;
                    }
                    long duration = endTime - startTime;
                    if (duration >= 1000L && duration >= 1000L) {
                        if (item.path != null) {
                            if (snippetBar.isRangeAvailable(startTime, duration)) {
                                // The id returned by the bar links this item to the controller;
                                // the stored times are rewritten as raw times of the clipped
                                // range.
                                item.id = snippetBar.insertSnippet(startTime, duration);
                                item.startTime = toRawTime(startTime);
                                item.endTime = toRawTime(endTime);
                                snippetController.addPictureInfo(item);
                            } else {
                                invalidPictures.add(item);
                            }
                        } else {
                            invalidPictures.add(item);
                        }
                    } else {
                        invalidPictures.add(item);
                    }
                } else {
                    invalidPictures.add(item);
                }
            }
            // Rejected items are removed after the loop, because removing them during iteration
            // would throw ConcurrentModificationException.
            editProject.pictures.pictures.removeAll(invalidPictures);
        }
    }


    @Override
    protected void onPlayerCompletion(VideoEditPlayer player) {
        snippetController.setInteractive(true);
    }

    /**
     * A new grabber is made on each call; setDataSource throws IOException for a path it cannot
     * open, and the small-thumbnail width limit comes from a dimension resource.
     */
    private void prepareFrameGrabber(String videoPath) throws IOException {
        frameGrabber = new ThumbnailGrabber();
        int smallW = getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_edit_video_snippet_small_size);
        frameGrabber.setMaxSmallWidth(smallW);
        frameGrabber.setDataSource(videoPath);
    }

    /**
     * Runs its body only once, guarded by the imageHandler null check. It starts a background
     * looper for frame decoding, gives the bar the edited duration and binds a strip with one
     * thumbnail per 2 s of edited time, rounded up: 9500 ms gives ceil(4.75) = 5.
     */
    public void initThumbnails() {
        if (imageHandler == null) {
            HandlerThread imageThread = new HandlerThread("PictureImageGetHandler");
            imageThread.start();
            Looper looper = imageThread.getLooper();
            imageHandler = new ImageFrameHandler(looper);
            snippetBar.setDuration(totalDuration);
            snippetBar.setDecoration(new ThumbnailStripView.ThumbnailBinder() {
                @Override
                public int getSnippetCount() {
                    float factor = 2000.0f;
                    return (int) Math.ceil((1.0f * totalDuration) / factor);
                }

                @Override
                public void bindThumbnail(ThumbnailStripView.ThumbnailHolder imageView, int position) {
                    // Pending decodes are cancelled both for the position this recycled holder
                    // showed before and for its new one, so only the latest request per holder
                    // runs.
                    imageHandler.removeMessages(imageView.boundPosition);
                    imageView.boundPosition = position;
                    // We use adapter position as index.
                    imageHandler.removeMessages(position);
                    Message message = imageHandler.obtainMessage(position, imageView);
                    // The thumbnail count travels with the message because the handler needs it to
                    // spread frame times.
                    message.arg1 = getSnippetCount();
                    message.sendToTarget();
                }
            });
            snippetBar.updateRatio();
        }
    }

    /**
     * Runs on the background looper: it decodes one frame per message and posts the bitmap to the
     * UI thread.
     */
    private class ImageFrameHandler extends Handler {

        ImageFrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int adapterPos = msg.what;
            final ThumbnailStripView.ThumbnailHolder holder = (ThumbnailStripView.ThumbnailHolder) msg.obj;
            int imageCount = msg.arg1;
            // The field is read once so that the null check and the decode use the same grabber.
            ThumbnailGrabber grabber = frameGrabber;
            if (grabber == null) {
                return;
            }

            // Position p maps to edited time totalDuration*(p-1)/count, with the product taken in
            // long before dividing: for 10000 ms, a count of 5 and position 3, this gives 4000 ms.
            // The time is then made raw and multiplied by 1000 for the grabber.
            int frameTime = (int) (totalDuration * (adapterPos - 1) / imageCount);
            long actualTime = toRawTime(frameTime);
            Bitmap bitmap = grabber.getThumbnailAt(actualTime * 1000, false);
            if (bitmap == null) {
                return;
            }

            ThreadHelper.runOnUiThread(() -> {
                // The holder may be rebound while the frame decodes, so the bitmap is applied only
                // if it still shows the same position.
                if (holder.getAdapterPosition() == adapterPos) {
                    holder.imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            onAddClicked();
        } else if (view == previewButton) {
            openPreview();
        }
    }

    /**
     * Pauses playback and enables the overlay, then opens the picker only if 1000 ms fit at the
     * needle; otherwise it shows a limit toast. The click is reported either way.
     */
    private void onAddClicked() {
        pausePlayer();
        snippetController.setInteractive(true);
        if (snippetBar.canInsertAtCenter(1000L)) {
            openImagePicker();
        } else {
            ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
        }
        EditMediaReporter.reportAddImageClick();
    }

    public void openImagePicker() {
        // Request code 256 is matched in onActivityResult. Images only (data type 2), no GIFs,
        // one at a time and no preview, so a tap hands the picture back at once.
        MediaPicker.create().setShowCamera(false).setDataType(2).setMaxCount(1).setShowGif(false)
                .setPreviewEnabled(false).start(this, 256);
    }

    /**
     * Both pickers span the whole edited timeline and default to the snippet's bounds truncated to
     * 100 ms, so 12345 becomes 12300. An unknown id returns before the dialog is shown.
     */
    public void showDurationDialog(long snippetId) {
        PictureDurationDialog dialog = new PictureDurationDialog(this);
        SnippetSliderView.Snippet currentItem = snippetBar.findSnippet(snippetId);
        if (currentItem == null) {
            return;
        }
        final long startHd;
        final long endHd;
        startHd = currentItem.startValue / 100 * 100;
        endHd = currentItem.endValue / 100 * 100;
        dialog.setStartRange(0, totalDuration, startHd);
        dialog.setEndRange(0, totalDuration, endHd);

        dialog.setListener(new PictureDurationDialog.DurationListener() {
            @Override
            public void onConfirmed(long startTime, long endTime) {
                // Reported only when a value differs from the truncated defaults the dialog opened
                // with.
                if (startTime != startHd || endTime != endHd) {
                    EditMediaReporter.reportAdjustImageOk();
                }
                // Only the end time is snapped before the snippet is written back under the same
                // id.
                endTime = TimeTrimUtils.snapToHundred(endTime, totalDuration);
                snippetBar.updateSnippet(snippetId, startTime, endTime);
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.show();
    }

    /**
     * Preview state starts from a fresh copy of the shared store rather than editProject and gets
     * the current snippets; with no snippets, pictures is null instead of an empty list.
     */
    private void openPreview() {
        VideoEditPlayerInfo previewInfo = EditInfoStore.copy();
        List<VideoEditPlayerInfo.PictureItem> snippets = collectSnippets();
        if (snippets.size() > 0) {
            if (previewInfo.pictures == null) {
                previewInfo.pictures = new VideoEditPlayerInfo.PictureInfo();
            }
            previewInfo.pictures.pictures = snippets;
        } else {
            previewInfo.pictures = null;
        }
        String[] renders = Arrays.copyOf(this.renderers, this.renderers.length + 1);
        renders[this.renderers.length] = "PictureRender";
        VideoEditPreviewActivity.launch(this, previewInfo, renders,
                1, "addPicture", 14);

        TrimDetailsReporter.reportPreviewVideo("image");
    }

    /**
     * Rebuilds PictureItems from the bar: the controller fills each item's picture data by snippet
     * id, and then its times are set to the raw times of the snippet's bounds.
     */
    private List<VideoEditPlayerInfo.PictureItem> collectSnippets() {
        List<SnippetSliderView.Snippet> allSnippets = snippetBar.getAllSnippets();
        List<VideoEditPlayerInfo.PictureItem> pictures = new ArrayList<>();
        for (SnippetSliderView.Snippet snippet : allSnippets) {
            VideoEditPlayerInfo.PictureItem item = new VideoEditPlayerInfo.PictureItem();
            snippetController.loadPictureInfo(snippet.snippetId, item);
            item.startTime = toRawTime(snippet.startValue);
            item.endTime = toRawTime(snippet.endValue);
            pictures.add(item);
        }
        Collections.sort(pictures, (o1, o2) -> {
            // The start difference is clamped to -1..1 before the int cast, so a gap larger than
            // the int range cannot overflow and flip the order.
            return (int) Math.max(Math.min(o1.startTime - o2.startTime, 1), -1);
        });

        return pictures;
    }

    @Override
    protected void saveEdit() {
        applyAndFinish();
    }

    /**
     * The only place where editProject is written to the shared store; an empty snippet list
     * stores pictures as null.
     */
    private void applyAndFinish() {
        List<VideoEditPlayerInfo.PictureItem> snippets = collectSnippets();
        if (snippets.size() > 0) {
            if (editProject.pictures == null) {
                editProject.pictures = new VideoEditPlayerInfo.PictureInfo();
            }
            editProject.pictures.pictures = snippets;
        } else {
            editProject.pictures = null;
        }
        EditInfoStore.replace(editProject);
        finish();
    }


    @Override
    protected boolean hasChanges() {
        if (editProject == null || snippetBar == null) {
            return false;
        }

        List<SnippetSliderView.Snippet> allSnippets = snippetBar.getAllSnippets();

        VideoEditPlayerInfo.PictureInfo pictureInfo = editProject.pictures;
        if (pictureInfo != null && pictureInfo.pictures != null) {
            List<VideoEditPlayerInfo.PictureItem> oriPicture = pictureInfo.pictures;
            if (oriPicture.size() != allSnippets.size()) {
                // Diagnostic logging only; it does not change the result.
                if (FeatureFlags.DEBUG) {
                    Logger.info("AddPic", "picture size different" + "\n");
                    Logger.info("AddPic", "ori:" + oriPicture.size() + "\n");
                    Logger.info("AddPic", "new:" + allSnippets.size() + "\n");
                }
                return true;
            }

            List<VideoEditPlayerInfo.PictureItem> pictures = collectSnippets();
            for (int i = 0; i < pictures.size(); i++) {
                VideoEditPlayerInfo.PictureItem oriItem = oriPicture.get(i);
                VideoEditPlayerInfo.PictureItem newItem = pictures.get(i);
                if (!oriItem.equals(newItem)) {
                    if (FeatureFlags.DEBUG) {
                        Logger.info("AddPic", "picture content different" + "\n");
                        Logger.info("AddPic", "ori:" + oriPicture.get(i).toString() + "\n");
                        Logger.info("AddPic", "new:" + pictures.get(i).toString() + "\n");
                    }
                    return true;
                }
            }
            return false;
        } else if (allSnippets.size() > 0) {
            Logger.info("AddPic", "add picture different" + "\n");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (frameGrabber != null) {
            frameGrabber.release();
        }
        centerSnippetsLoaded = false;
        if (snippetController != null) {
            List<SnippetSliderView.Snippet> snippetVideos = snippetBar.getCenterSnippets();
            for (SnippetSliderView.Snippet snippet : snippetVideos) {
                snippetController.deactivatePicture(snippet.snippetId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets the decode thread handle messages that are already due, then stops it;
        // the shared font file cache is also cleared.
        super.onDestroy();
        if (frameGrabber != null) {
            frameGrabber.releaseThumbGrabber();
        }
        if (imageHandler != null) {
            imageHandler.getLooper().quitSafely();
        }
        FontFileManager.getInstance().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1: an OK result saves and finishes this screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                applyAndFinish();
            }
        } else if (requestCode == 256 && resultCode == RESULT_OK && data != null) {
            // The picker returns its selection under SELECTED_MEDIAS; only the first item is used,
            // since the picker was limited to one.
            List<ImageItem> pictures = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (pictures != null && pictures.size() > 0) {
                ImageItem picture = pictures.get(0);
                if (!TextUtils.isEmpty(picture.getName())) {
                    // A new picture gets a two-second snippet at the needle.
                    long snippetId = snippetBar.addSnippetAtCenter(2000L);
                    snippetController.addPicture(snippetId, picture.getName());
                    snippetController.activatePicture(snippetId);
                    EditMediaReporter.reportSelectImage();
                }
            }
        }
    }

    /**
     * Static entry point that passes the path under extra_video_path; NEW_TASK allows a
     * non-activity context, and CLEAR_TOP drops activities above an existing instance.
     */
    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, AddPictureActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "添加图片页面";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_add_image;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }

    private void updateDuration() {
        // Edited timeline length, from the raw duration and the edit settings in editProject.
        totalDuration = TimeTrimUtils.toEditedTime(editProject, playerDuration);
    }

    /**
     * Maps raw time to edited time. Clamping is optional because loadPictures needs unclamped
     * values to spot pictures outside the timeline. Without editProject, the time passes through
     * unchanged.
     */
    private long toClampedTime(long actualTime, boolean clamp) {
        if (editProject == null) {
            return actualTime;
        }
        long editedTime = TimeTrimUtils.getEditedDuration(editProject, actualTime);
        if (clamp) {
            if (editedTime < 0) {
                editedTime = 0;
            }
            if (editedTime > totalDuration) {
                editedTime = totalDuration;
            }
        }
        return editedTime;
    }

    /**
     * Inverse of toClampedTime: maps an edited time back to raw video time, passing it through
     * unchanged when editProject is null.
     */
    private long toRawTime(long clampedTime) {
        if (editProject == null) {
            return clampedTime;
        }
        return TimeTrimUtils.toOriginalTime(editProject, clampedTime);
    }
}
