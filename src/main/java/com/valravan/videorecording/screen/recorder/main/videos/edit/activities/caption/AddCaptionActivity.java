/*
 * Lets the user place timed text captions on a trimmed video, each caption backed by a snippet on
 * a seek bar whose snippet id is also the caption id. Bar values are in edited (trimmed)
 * milliseconds, while stored subtitle items hold source-video milliseconds; toEditTime and
 * toSourceTime convert between the two. On the first prepare, stored subtitles are clipped to the
 * trimmed range and placed on the bar, and bar thumbnails are decoded on a background
 * HandlerThread. Saving rebuilds the subtitle list from the bar and CaptionController, writes
 * editSession back to EditInfoStore and finishes; preview opens another activity with an extra
 * subtitle renderer, and an OK result from it saves the same way.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontFileManager;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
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
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the click listener for both the add/edit button and the preview button; onClick tells
 * them apart by view identity.
 */
public class AddCaptionActivity extends BaseVideoEditActivity implements View.OnClickListener
{
    /**
     * Play position in edited ms, clamped to 0..trimmedDuration by the progress listener;
     * collectBounds uses it when no snippet is selected.
     */
    private long currentPosition;
    /**
     * Full source duration from the player, set in onPlayerPrepared and used only to derive
     * trimmedDuration.
     */
    private long videoDuration = 0;
    /**
     * Length of the video after edits; every bar value lies in 0..trimmedDuration. It stays 0
     * until onPlayerPrepared runs.
     */
    private long trimmedDuration = 0;

    private TextView leftTimeView;
    private TextView rightTimeView;
    private TextView currentTimeView;
    private View previewButton;
    private TextView addButton;
    private SnippetSeekBarContainer snippetBar;

    /**
     * True while no snippet sits under the bar's center; the center-snippet listener flips it, and
     * saveOrAdd uses it to choose between adding a caption and editing the selected one.
     */
    private boolean addingMode = true;
    /**
     * Becomes true on the first rendered frame after creation or a pause; until then, focusing a
     * caption is left to onRenderedToSurface.
     */
    private boolean previewPlayed = false;
    /**
     * Thumbnails and stored subtitles are loaded on the first onPlayerPrepared only, so a later
     * prepare just resets the bar's scroll.
     */
    private boolean firstLoad = true;

    private CaptionController captionManager;

    private ThumbnailGrabber frameExtractor;
    private ThumbnailHandler thumbnailHandler;

    /**
     * Renderers enabled on the editing player. No subtitle renderer is among them, so while
     * editing, captions appear through the CaptionController overlay; previewSubtitles appends
     * "SubtitleRender" for the preview.
     */
    private String[] renderNames = {"BGMRender","BackgroundRender","CropRender","RotateRender","PictureRender"};

    /**
     * Working edit info for this screen; it is written back to EditInfoStore only in
     * saveAndFinish.
     */
    private VideoEditPlayerInfo editSession;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the base class already finished the activity, no views or session are set up, which
        // is why onPause checks captionManager for null.
        if(isFinishing())
        {
            return;
        }

        setToolLayout(R.layout.durec_video_edit_add_caption_layout);
        initToolViews();
        // Must run after initToolViews, because it adds captionManager's view as an overlay and
        // its listeners write to the time views created there.
        attachToPlayer();

        editSession = EditInfoStore.copy();
        // A subtitle holder is ensured here so loadStoredSubtitles can read
        // editSession.subtitle.subtitles without checking subtitle for null.
        if(editSession.subtitle == null)
        {
            editSession.subtitle = new VideoEditPlayerInfo.SubtitleInfo();
        }

        setAutoPlay(false);
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player)
    {
        // Called once the player is ready; it enables only the listed renderers.
        player.enableRenderers(renderNames);
    }

    private void initToolViews()
    {
        snippetBar = (SnippetSeekBarContainer) findViewById(R.id.durec_caption_snippetbar_container);
        snippetBar.setNeedOccupyChecker(true);
        // Reports the snippet under the bar's center: adding one switches the button to edit mode,
        // and removing one switches it back and unfocuses that caption.
        snippetBar.setCenterSnippetListener(new SnippetSliderView.CenterSnippetListener()
        {
            @Override
            public void onSnippetAdded(SnippetSliderView.Snippet snippet)
            {
                // Focus is given only after a frame has rendered; before that, onRenderedToSurface
                // focuses the selected snippet's caption instead.
                if(previewPlayed)
                {
                    captionManager.focusCaption(snippet.snippetId);
                }

                addingMode = false;
                addButton.setText(R.string.durec_edit_subtitle);
            }

            @Override
            public void onSnippetSelected(SnippetSliderView.Snippet snippet)
            {

            }

            @Override
            public void onSnippetRemoved(SnippetSliderView.Snippet snippet)
            {
                captionManager.unfocusCaption(snippet.snippetId);

                addingMode = true;
                addButton.setText(R.string.durec_add_subtitle);
            }
        });

        snippetBar.setCenterValueChangeListener(new SnippetSliderView.CenterValueListener()
        {
            @Override
            public void onCenterValueChanged(long value)
            {
                // The bar reports edited time, so it is mapped to source time before seeking.
                // Pausing first keeps the progress listener from moving the center value while the
                // user drags.
                long playPos = toSourceTime(value);
                pausePlayer();
                seekTo((int)playPos);
                currentTimeView.setText(RangeSeekBarContainer.formatTimeWithHours(value,trimmedDuration));

                // The wall is on whenever playback is stopped, which matches the state listener's
                // rule.
                captionManager.setWallEnabled(true);
            }
        });

        snippetBar.setSlideListener(new SnippetSliderView.SlideListener()
        {
            // Per-drag throttle timestamp; onSlideEnd resets it to 0 so the first value of the
            // next drag is shown at once.
            private long lastUpdateTime = 0;

            @Override
            public void onSlideStart(int slideSide)
            {

            }

            @Override
            public void onSlideValueChanged(int slideSide, long slideValue)
            {
                // throttle time label updates to one per 100 ms
                if(System.currentTimeMillis() - lastUpdateTime < 100)
                {
                    return;
                }
                lastUpdateTime = System.currentTimeMillis();

                // Side 1 is the snippet's left edge and side 2 its right edge; each edge shows its
                // own time label only while it is dragged.
                if(slideSide == 1)
                {
                    if(leftTimeView.getVisibility() == View.GONE)
                    {
                        leftTimeView.setVisibility(View.VISIBLE);
                    }
                    leftTimeView.setText(RangeSeekBarContainer.formatTimeWithHours(slideValue,trimmedDuration));
                }
                else if(slideSide == 2)
                {
                    if(rightTimeView.getVisibility() == View.GONE)
                    {
                        rightTimeView.setVisibility(View.VISIBLE);
                    }
                    rightTimeView.setText(RangeSeekBarContainer.formatTimeWithHours(slideValue,trimmedDuration));
                }
            }

            @Override
            public void onSlideEnd(int slideSide)
            {
                // A slide of side 0 is reported as a slide of the video itself; any other side
                // counts as moving a subtitle edge.
                if(slideSide == 0)
                {
                    TrimDetailsReporter.reportVideoSlide("subtitle");
                }
                else
                {
                    TrimDetailsReporter.reportSubtitleSlider();
                }

                // Both edge labels are hidden when a drag ends and reappear on the next value
                // change.
                leftTimeView.setVisibility(View.GONE);
                rightTimeView.setVisibility(View.GONE);
                lastUpdateTime = 0;
            }
        });

        Context app = DuRecorderApplication.getAppContext();
        Resources res = app.getResources();
        int snippetContainerHeight = res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height);
        int snippetBackgroundHeight = res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height);
        int snippetFrameWidth = res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width);
        // Sizes are read from the application context's resources and handed to the bar before it
        // is used.
        snippetBar.setupViews(snippetContainerHeight,snippetBackgroundHeight,snippetFrameWidth);

        currentTimeView = (TextView) findViewById(R.id.durec_caption_snippetbar_time);
        leftTimeView = (TextView) findViewById(R.id.durec_caption_snippetbar_left_time);
        rightTimeView = (TextView) findViewById(R.id.durec_caption_snippetbar_right_time);

        addButton = (TextView) findViewById(R.id.durec_caption_add);
        addButton.setOnClickListener(this);
        previewButton = findViewById(R.id.durec_caption_preview);
        previewButton.setOnClickListener(this);

        // Edit requests from the caption panel open the same dialog as the edit button; deletes
        // are reported by caption id, which is also the snippet id.
        captionManager = new CaptionController(this, new CaptionController.CaptionListener()
        {
            @Override
            public void onCaptionEdit(long captionId)
            {
                showEditSubtitleDialog(captionId);
            }

            @Override
            public void onCaptionDeleted(long captionId)
            {
                // Remove the caption's snippet from the bar, then the caption.
                snippetBar.removeSnippet(captionId);
                captionManager.removeCaption(captionId);
            }
        });
        // The caption panel is attached to the activity's root view; onBackPressed dismisses it
        // before leaving the screen.
        captionManager.attachPanel(getRootView());
    }

    private void attachToPlayer()
    {
        final VideoEditPlayer player = getPlayer();
        // The player reports source ms; these are converted to edited ms with clamping. For
        // example, with trimmedDuration 10000, a source position that maps to 10200 shows as
        // 10000, and the bar's center follows.
        player.addProgressListener((current,duration) ->
        {
            currentPosition = toEditTime(current,true);
            currentTimeView.setText(RangeSeekBarContainer.formatTimeWithHours(currentPosition,trimmedDuration));
            snippetBar.setSnippetSeekBarCenterValue(currentPosition);
        });
        player.addStateListener(new ExoMediaPlayer.OnStateChangedListener()
        {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int op)
            {
                // The caption wall is disabled while playback is requested and enabled again
                // whenever it stops.
                if(playWhenReady)
                {
                    captionManager.setWallEnabled(false);
                }
                else
                {
                    captionManager.setWallEnabled(true);
                }
            }
        });

        player.addOverlayView(captionManager.getView());
        // On the first frame after creation or after onPause, this focuses the caption of the
        // selected snippet, picking up the focus that onSnippetAdded skipped.
        player.addRenderedListener(new ExoMediaPlayer.OnRenderedToSurfaceListener()
        {
            @Override
            public void onRenderedToSurface()
            {
                if(!previewPlayed)
                {
                    previewPlayed = true;
                    SnippetSliderView.Snippet snippet = snippetBar.getSelectedSnippet();
                    if(snippet != null)
                    {
                        captionManager.focusCaption(snippet.snippetId);
                    }
                }
            }
        });
    }

    @Override
    protected boolean checkVideoValid(String path)
    {
        // The video counts as valid when the grabber can open its path; an IOException from
        // setDataSource means invalid.
        try
        {
            initFrameExtractor(path);
            if(frameExtractor != null)
            {
                // The grabber is released here but stays in frameExtractor; onPlayerPrepared calls
                // setupDecoder on the same object, and onPause releases it again.
                frameExtractor.release();
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player)
    {
        super.onPlayerPrepared(player);

        // Duration has to be set before updateTrimmedDuration, and the thumbnail strip and stored
        // subtitles both depend on trimmedDuration, so they come after.
        videoDuration = player.getDuration();
        updateTrimmedDuration();
        if(frameExtractor != null)
        {
            frameExtractor.setupDecoder();
        }

        if(firstLoad)
        {
            initThumbnailStrip();
            loadStoredSubtitles();
            firstLoad = false;
        }

        snippetBar.resetScroll();
    }

    /**
     * Stored times are source ms. They are converted to edited ms without clamping, so items
     * outside the trim can be detected. Kept items are clipped and placed on the bar, and their
     * stored times are rewritten to match the clipped range. Example with trimmedDuration 8000:
     * edited -500..1200 is clipped to 0..1200 and kept, 8500..9000 is dropped because it starts
     * past the end, and -900..-100 is dropped because it ends at or before 0.
     */
    private void loadStoredSubtitles()
    {
        if(editSession.subtitle.subtitles != null)
        {
            List<VideoEditPlayerInfo.SubtitleItem> dump = new ArrayList<>();
            for(VideoEditPlayerInfo.SubtitleItem item : editSession.subtitle.subtitles)
            {
                boolean incompleted = false;
                // limit is false here so that negative or too-large values survive for the range
                // checks below.
                long startTime = toEditTime(item.startTime,false);
                long endTime = toEditTime(item.endTime,false);
                long duration = 0;
                // drop subtitles outside the trimmed range or shorter than one second
                if (startTime > trimmedDuration || endTime <= 0)
                {
                    incompleted = true;
                }
                else
                {
                    if (startTime < 0)
                    {
                        startTime = 0;
                    }
                    if (endTime > trimmedDuration)
                    {
                        endTime = trimmedDuration;
                    }
                    duration = endTime - startTime;
                    // Example: edited 7400..8300 with trimmedDuration 8000 clips to 7400..8000,
                    // which is 600 ms and is therefore dropped.
                    if (duration < 1000 || (duration < 1000))
                    {
                        incompleted = true;
                    }
                }

                if (incompleted)
                {
                    dump.add(item);
                    continue;
                }

                // Items without text are dropped, as are items whose range the bar reports as
                // unavailable.
                if (item.text != null)
                {
                    if (!snippetBar.isRangeAvailable(startTime, duration))
                    {
                        dump.add(item);
                    }
                    else
                    {
                        // The bar assigns the id, which becomes the caption id too. The times are
                        // rewritten to the source equivalents of the clipped range, so the item
                        // matches what collectSubtitles would later rebuild.
                        item.id = snippetBar.insertSnippet(startTime, duration);
                        item.startTime = toSourceTime(startTime);
                        item.endTime = toSourceTime(endTime);

                        captionManager.addCaptionFromRecord(item.id, item);
                        // Loaded captions start unfocused; focus follows the needle and the first
                        // rendered frame.
                        captionManager.unfocusCaption(item.id);
                    }
                }
                else
                {
                    dump.add(item);
                }
            }

            // Removing dropped items from editSession keeps it in step with the bar, so the change
            // check in hasChanges does not see them as edits.
            editSession.subtitle.subtitles.removeAll(dump);
        }
    }

    @Override
    protected void onPlayerCompletion(VideoEditPlayer player)
    {
        // At the end of playback the wall is enabled, as it is for any stop.
        captionManager.setWallEnabled(true);
    }

    private void initFrameExtractor(String videoPath) throws IOException
    {
        // Replaces any earlier grabber; setDataSource is the step that throws IOException for a
        // path it cannot read.
        frameExtractor = new ThumbnailGrabber();
        int height = getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_edit_video_snippet_small_size);
        frameExtractor.setMaxSmallWidth(height);
        frameExtractor.setDataSource(videoPath);
    }

    /**
     * Runs once, from the first onPlayerPrepared; the null check keeps a second call from starting
     * another thread. The strip shows one thumbnail per 2000 ms of trimmed video, rounded up, so
     * 9500 ms gives ceil(4.75) = 5.
     */
    public void initThumbnailStrip()
    {
        if(thumbnailHandler == null)
        {
            HandlerThread handlerThread = new HandlerThread("CaptionImageGetHandler");
            handlerThread.start();
            thumbnailHandler = new ThumbnailHandler(handlerThread.getLooper());
            // The bar is given trimmedDuration before the decoration is set, because
            // getSnippetCount is derived from the same value.
            snippetBar.setDuration(trimmedDuration);

            snippetBar.setDecoration(new ThumbnailStripView.ThumbnailBinder()
            {
                @Override
                public void bindThumbnail(ThumbnailStripView.ThumbnailHolder holder,int position)
                {
                    // The pending request for the holder's old position and any queued request for
                    // its new position are both removed, so only the latest bind per position is
                    // decoded. The message carries the position in what, the holder in obj and the
                    // thumbnail count in arg1.
                    thumbnailHandler.removeMessages(holder.boundPosition);
                    holder.boundPosition = position;
                    thumbnailHandler.removeMessages(position);

                    Message message = thumbnailHandler.obtainMessage(position,holder);
                    message.arg1 = getSnippetCount();
                    message.sendToTarget();
                }

                @Override
                public int getSnippetCount()
                {
                    return (int)Math.ceil(1.0f*trimmedDuration / 2000.0f);
                }
            });
            snippetBar.updateRatio();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == addButton)
        {
            saveOrAdd();
        }
        else if (view == previewButton)
        {
            previewSubtitles();
        }
    }

    private void saveOrAdd()
    {
        // Playback is paused and the wall is enabled before any dialog opens, so the caption is
        // edited over a still frame.
        pausePlayer();
        captionManager.setWallEnabled(true);
        if(addingMode)
        {
            // A new caption needs at least 1000 ms of free space at the center; otherwise only a
            // toast is shown. The add is reported either way.
            if(snippetBar.canInsertAtCenter(1000L))
            {
                showSubtitleDialog();
            }
            else
            {
                showDurationLimitToast();
            }

            TrimDetailsReporter.reportAddSubtitle();
        }
        else
        {
            // In edit mode the selected snippet is edited; if none is selected, no dialog opens
            // but the edit is still reported.
            SnippetSliderView.Snippet selectSnippet = snippetBar.getSelectedSnippet();
            if (selectSnippet != null)
            {
                showEditSubtitleDialog(selectSnippet.snippetId);
            }

            TrimDetailsReporter.reportSubtitleEdit();
        }
    }

    public void showSubtitleDialog()
    {
        CaptionDialog captionDialog = new CaptionDialog(this);
        captionDialog.setTitleRes(R.string.durec_add_subtitle);

        // Bounds are taken before the new snippet is added, so the new snippet cannot count as one
        // of its own neighbours.
        long[] rangeEdges = collectBounds();
        // Adds a 2000 ms snippet at the needle for the new caption; its snippet id is the caption
        // id.
        long captionId = snippetBar.addSnippetAtCenter(2000L);
        // The snippet was just created with this id, so the lookup is expected to find it.
        SnippetSliderView.Snippet snippet = snippetBar.findSnippet(captionId);
        // Both edges are rounded down to a multiple of 100 ms, so a start of 12345 shows as 12300.
        long lowSnapping = (snippet.startValue / 100) * 100;
        long highSnapping = (snippet.endValue / 100) * 100;
        captionDialog.setStartTime(rangeEdges[0],rangeEdges[1],lowSnapping);
        captionDialog.setEndTime(rangeEdges[0],rangeEdges[1],highSnapping);
        captionDialog.setListener(new CaptionDialog.CaptionDialogListener()
        {
            @Override
            public void onConfirmed(String text, long startTime, long endTime)
            {
                // Comparing against the rounded values means only times the user actually changed
                // in the dialog are reported.
                boolean modified = startTime != lowSnapping || endTime != highSnapping;
                if (modified)
                {
                    TrimDetailsReporter.reportSubtitleTime();
                }

                // The end is passed through snapToHundred, limited by trimmedDuration, before the
                // snippet is resized.
                endTime = TimeTrimUtils.snapToHundred(endTime,trimmedDuration);
                snippetBar.updateSnippet(captionId,startTime,endTime);
                // The caption itself is created only on confirm; the snippet has existed since the
                // dialog opened.
                captionManager.addCaption(captionId,text);
                TrimDetailsReporter.reportSubtitleOk();
            }

            @Override
            public void onDismissed()
            {
                // Cancelling removes the placeholder snippet, so the bar is left as it was before
                // the dialog.
                snippetBar.removeSnippet(captionId);
            }
        });
        captionDialog.show();
    }

    public void showEditSubtitleDialog(long captionId)
    {
        CaptionDialog captionDialog = new CaptionDialog(this);
        captionDialog.setTitleRes(R.string.durec_edit_subtitle);

        long[] rangeEdges = collectBounds();
        SnippetSliderView.Snippet snippet = snippetBar.findSnippet(captionId);
        // A caption id with no snippet opens no dialog.
        if(snippet == null)
        {
            return;
        }
        long lowSnapping = (snippet.startValue / 100) * 100;
        long highSnapping = (snippet.endValue / 100) * 100;
        captionDialog.setStartTime(rangeEdges[0],rangeEdges[1],lowSnapping);
        captionDialog.setEndTime(rangeEdges[0],rangeEdges[1],highSnapping);

        // Existing text is prefilled when the controller has any; confirming replaces the text
        // instead of adding a new caption, and dismissing changes nothing.
        String editContent = captionManager.getCaptionText(captionId);
        if(editContent != null)
        {
            captionDialog.setText(editContent);
        }
        captionDialog.setListener(new CaptionDialog.CaptionDialogListener()
        {
            @Override
            public void onConfirmed(String text, long startTime, long endTime)
            {
                boolean modified = startTime != lowSnapping || endTime != highSnapping;
                if (modified)
                {
                    TrimDetailsReporter.reportSubtitleTime();
                }
                endTime = TimeTrimUtils.snapToHundred(endTime,trimmedDuration);
                snippetBar.updateSnippet(captionId,startTime,endTime);
                captionManager.updateCaptionText(captionId,text);
            }

            @Override
            public void onDismissed()
            {
            }
        });
        captionDialog.show();
    }

    /**
     * Returns {left, right}, the free edited-ms range a snippet's times may span. A missing
     * neighbour falls back to 0 or trimmedDuration. Example: snippets at 0..2000 and 5000..7000,
     * nothing selected and the needle at 3000 give the range 2000..5000.
     */
    private long[] collectBounds()
    {
        int index = snippetBar.getSelectedIndex();

        long rangeL,rangeR;
        SnippetSliderView.Snippet prevSnippet, nextSnippet;
        // An index of -1 (nothing selected) is looked up from the current play position.
        if(index == -1)
        {
            int position = (int)currentPosition;
            index = snippetBar.findSnippetBefore(position);
            prevSnippet = snippetBar.getSnippetByIndex(index);
            nextSnippet = snippetBar.getSnippetByIndex(index+1);
        }
        else
        {
            // When a snippet is selected, its own neighbours at index-1 and index+1 limit the
            // range.
            prevSnippet = snippetBar.getSnippetByIndex(index-1);
            nextSnippet = snippetBar.getSnippetByIndex(index+1);
        }

        rangeL = prevSnippet == null ? 0:prevSnippet.endValue;
        rangeR = nextSnippet == null ? trimmedDuration:nextSnippet.startValue;

        return new long[]{rangeL,rangeR};
    }

    private void showDurationLimitToast()
    {
        ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
    }

    /**
     * Builds the preview from a fresh EditInfoStore copy rather than editSession, overlaid with
     * the subtitles currently on the bar; an empty bar clears subtitle entirely. Request code 1 is
     * checked in onActivityResult, where an OK result saves.
     */
    private void previewSubtitles()
    {
        VideoEditPlayerInfo info = EditInfoStore.copy();
        List<VideoEditPlayerInfo.SubtitleItem> subtitleItems = collectSubtitles();
        if(subtitleItems.size() > 0)
        {
            if(info.subtitle == null)
            {
                info.subtitle = new VideoEditPlayerInfo.SubtitleInfo();
            }
            info.subtitle.subtitles = subtitleItems;
        }
        else
        {
            info.subtitle = null;
        }

        // The array is copied with one extra slot for the subtitle renderer, so the five editing
        // renderers become six.
        String[] previewRenderNames = Arrays.copyOf(renderNames, renderNames.length + 1);
        previewRenderNames[previewRenderNames.length - 1] = "SubtitleRender";

        VideoEditPreviewActivity.launch(this,info, previewRenderNames, 1,
                "addSubtitle",14);
        TrimDetailsReporter.reportPreviewVideo("subtitle");
    }

    /**
     * Builds one item per bar snippet: captureCaption fills the caption data by id, then the
     * snippet's edited times are converted to source ms.
     */
    private List<VideoEditPlayerInfo.SubtitleItem> collectSubtitles()
    {
        List<VideoEditPlayerInfo.SubtitleItem> retList =  new ArrayList<>();
        List<SnippetSliderView.Snippet> snippets = snippetBar.getAllSnippets();
        for(SnippetSliderView.Snippet snippet : snippets)
        {
            VideoEditPlayerInfo.SubtitleItem item = new VideoEditPlayerInfo.SubtitleItem();
            captionManager.captureCaption(snippet.snippetId,item);
            item.startTime = toSourceTime(snippet.startValue);
            item.endTime = toSourceTime(snippet.endValue);
            retList.add(item);
        }

        // Sorted by source start time so the list can be compared item by item with the stored
        // subtitles in hasChanges.
        Collections.sort(retList, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // The long difference is clamped to -1, 0 or 1 before the int cast, so large gaps
                // cannot overflow; for example, 5,000,000,000 minus 0 gives 1.
                return (int)Math.max(Math.min(((VideoEditPlayerInfo.SubtitleItem)o1).startTime - ((VideoEditPlayerInfo.SubtitleItem)o2).startTime, 1), -1);
            }
        });

        return retList;
    }

    @Override
    protected void saveEdit()
    {
        // Saving and finishing come before the report call.
        saveAndFinish();

        TrimDetailsReporter.reportConfirmVideo("subtitle_edit");
    }

    private void saveAndFinish()
    {
        List<VideoEditPlayerInfo.SubtitleItem> subtitleItems = collectSubtitles();
        // An empty bar stores a null subtitle rather than an empty holder, which hasChanges also
        // treats as having no subtitles.
        if(subtitleItems.size() > 0)
        {
            if(editSession.subtitle == null)
            {
                editSession.subtitle = new VideoEditPlayerInfo.SubtitleInfo();
            }
            editSession.subtitle.subtitles = subtitleItems;
        }
        else
        {
            editSession.subtitle = null;
        }

        // The edits reach EditInfoStore only at this point; leaving any other way discards them.
        EditInfoStore.replace(editSession);

        finish();
    }

    @Override
    protected boolean hasChanges()
    {
        // Returns false if called before onCreate has set up the session and views.
        if(editSession == null || snippetBar == null)
        {
            return false;
        }

        List<SnippetSliderView.Snippet> snippetList = snippetBar.getAllSnippets();
        VideoEditPlayerInfo.SubtitleInfo editSubtitleInfo = editSession.subtitle;
        if (editSubtitleInfo != null && editSubtitleInfo.subtitles != null)
        {
            // compare if data match
            if (editSubtitleInfo.subtitles.size() != snippetList.size())
            {
                if(FeatureFlags.DEBUGGABLE)
                {
                    Logger.info("AddCap", "subtitle size different\n");
                    Logger.info("AddCap", "ori:" + editSubtitleInfo.subtitles.size() + "\n");
                    Logger.info("AddCap", "new:" + snippetList.size() + "\n");
                }
                return true;
            }

            List<VideoEditPlayerInfo.SubtitleItem> o = editSubtitleInfo.subtitles;
            List<VideoEditPlayerInfo.SubtitleItem> n = collectSubtitles();
            // Items are compared pairwise by index, so both lists must be in the same start-time
            // order; loadStoredSubtitles already dropped unusable items and rewrote the kept ones,
            // so untouched items line up with what collectSubtitles rebuilds.
            for (int i = 0; i < n.size(); i++)
            {
                if(!o.get(i).equals(n.get(i)))
                {
                    if(FeatureFlags.DEBUGGABLE)
                    {
                        Logger.info("AddCap", "subtitle content different\n");
                        Logger.info("AddCap", "ori:" + o.get(i).toString() + "\n");
                        Logger.info("AddCap", "new:" + n.get(i).toString() + "\n");
                    }
                    return true;
                }
            }
        }
        else
        {
            // With no stored subtitles, any snippet on the bar counts as a change.
            if(snippetList.size() > 0)
            {
                Logger.info("AddCap", "add subtitle different\n");
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        // dismiss caption panel when back pressed
        if(captionManager.isPanelShown())
        {
            captionManager.dismissPanel();
            // Returning without calling super keeps the activity open; only the panel closes.
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(frameExtractor != null)
        {
            // The grabber is released while paused; onPlayerPrepared sets its decoder up again.
            frameExtractor.release();
        }
        // Resetting this makes the next rendered frame refocus the selected caption.
        previewPlayed = false;

        // unfocus the caption of the selected snippet
        if(captionManager != null)
        {
            SnippetSliderView.Snippet focusSnippet = snippetBar.getSelectedSnippet();
            if(focusSnippet != null)
            {
                captionManager.unfocusCaption(focusSnippet.snippetId);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(frameExtractor != null)
        {
            frameExtractor.releaseThumbGrabber();
        }
        if(thumbnailHandler != null)
        {
            // quitSafely lets messages already due finish, drops later ones and ends the thumbnail
            // thread.
            thumbnailHandler.getLooper().quitSafely();
        }

        // The font cache is cleared when the activity is destroyed.
        FontFileManager.getInstance().clear();
    }

    /**
     * Runs on the background looper and decodes one thumbnail per message.
     */
    private class ThumbnailHandler extends Handler
    {
        ThumbnailHandler(Looper looper)
        {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
            // what holds the item position despite the variable name, and arg1 holds the thumbnail
            // count.
            final int itemCount = msg.what;
            final ThumbnailStripView.ThumbnailHolder holder = (ThumbnailStripView.ThumbnailHolder)msg.obj;
            int totalItems = msg.arg1;
            final ThumbnailGrabber frameExtractor = AddCaptionActivity.this.frameExtractor;
            // The field is read on every message; if no grabber has been created yet, the request
            // is skipped.
            if (frameExtractor == null)
            {
                return;
            }

            // Positions are spread evenly over the trimmed length: with trimmedDuration 10000 and
            // 5 items, position 3 maps to 10000*2/5 = 4000 edited ms, and position 1 maps to 0.
            int time = (int) (trimmedDuration * (itemCount-1) / totalItems);
            long sourceTime = toSourceTime((long) time);
            // The source time in ms is multiplied by 1000 before it is passed to getThumbnailAt.
            final Bitmap bitmap = frameExtractor.getThumbnailAt(sourceTime * 1000,false);
            if (bitmap == null)
            {
                return;
            }

            ThreadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The holder may have been rebound while decoding; the bitmap is applied only
                    // if the holder still shows the position it was requested for.
                    if(holder.getAdapterPosition() == itemCount)
                    {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    @Override
    public String getActivityAlias()
    {
        return "添加字幕页面";
    }

    @Override
    protected int getTitleRes()
    {
        return R.string.durec_add_subtitle;
    }

    @Override
    protected int getSaveTextRes()
    {
        return R.string.durec_common_ok;
    }

    public static void start(Context context, String videoPath)
    {
        Intent intent = new Intent(context,AddCaptionActivity.class);
        intent.putExtra("extra_video_path",videoPath);
        // The video path travels in the "extra_video_path" extra; the flags make the launch work
        // from a non-activity context and bring an existing instance to the top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void updateTrimmedDuration()
    {
        // Derives the edited length from the session and the full source duration.
        trimmedDuration = TimeTrimUtils.toEditedTime(editSession,videoDuration);
    }

    /**
     * Maps source ms to edited ms. Without a session the value passes through unchanged. With
     * limit set, the result is clamped to 0..trimmedDuration, so a value that maps to -300 becomes
     * 0.
     */
    private long toEditTime(long timeMs, boolean limit)
    {
        if(editSession == null)
        {
            return timeMs;
        }
        long editedTime = TimeTrimUtils.getEditedDuration(editSession,timeMs);
        if(limit)
        {
            if(editedTime < 0)
            {
                editedTime = 0;
            }
            if(editedTime > trimmedDuration)
            {
                editedTime = trimmedDuration;
            }
        }
        return editedTime;
    }

    /**
     * Inverse of toEditTime; without a session the value is returned unchanged.
     */
    private long toSourceTime(long trimmedTime)
    {
        if(editSession == null)
        {
            return trimmedTime;
        }
        return TimeTrimUtils.toOriginalTime(editSession,trimmedTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the preview started in previewSubtitles is handled; an OK result saves the current
        // bar and finishes, and any other result is ignored.
        if(requestCode == 1)
        {
            if(resultCode == RESULT_OK)
            {
                saveAndFinish();
            }
        }
    }
}
