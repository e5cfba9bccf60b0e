/*
 * Screen for adding background music clips to an edited video, placed along a timeline bar of
 * draggable snippets, with one music item per snippet. Every edit is made on a copy of the stored
 * edit model and is written back only when the screen saves. Snippet edges on the bar are in
 * edited-timeline time, while each MusicItem stores its positions in original-video time;
 * toVideoTime and toSnippetTime convert between the two. While the video plays, a separate
 * background-music player is kept in step through the video player's progress and state listeners.
 * A background handler thread fills the bar with video thumbnails.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MusicPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.EditMediaReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditBgmPlayer;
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

/**
 * Most UI callbacks end in refreshMusicUi, which keeps the left button and name label in step with
 * selectedSnippet and musicList.
 */
public class AddBGMusicActivity extends BaseVideoEditActivity implements View.OnClickListener {
    private static final String TAG = "AddBGMusicActivity";

    private SnippetSeekBarContainer snippetBarContainer;
    /**
     * Snippet last added on the bar. It is cleared when a snippet is removed; when null, the left
     * button adds music instead of editing it.
     */
    private SnippetSliderView.Snippet selectedSnippet;
    private TextView currentTimeText;
    private TextView leftButton;
    private TextView actionButton;
    private ImageView deleteMp3Button;
    private TextView musicNameText;
    private View musicInfoContainer;

    private ImageView volumeButton;
    private VideoEditPlayerInfo editData;
    /**
     * Set from the video's metadata and used to decide whether the volume button and the editor's
     * original-audio option apply.
     */
    private boolean hasAudioTrack;
    /**
     * Volume applied to the video player's own audio, saved as audioVolume, separate from each
     * clip's musicVolume.
     */
    private float volume = 1.0f;

    /**
     * Keyed by snippet id, so each entry maps one bar snippet to its music item; MusicItem.id
     * holds the same key.
     */
    private final LongSparseArray<VideoEditPlayerInfo.MusicItem> musicList = new LongSparseArray<>();

    private BgmDialog musicDialog;

    private ThumbnailGrabber frameExtractor;
    private ThumbnailHandler thumbnailHandler;
    private VideoEditBgmPlayer musicPlayer;

    /**
     * Renderers enabled for the in-editor player; openPreview adds "BGMRender" to a copy so music
     * is rendered only in the preview.
     */
    private String[] renderNames = {
            "SubtitleRender", "BackgroundRender", "CropRender",
            "RotateRender", "PictureRender"
    };
    /**
     * Last state reported by the video player's state listener; the progress listener re-seeks the
     * music only while it is 4.
     */
    private int playbackState = 1;
    /**
     * Filled by readMetadata from whatever path it is given, which in this class is the edited
     * video.
     */
    private long musicDuration = 0;
    private long timelineDuration = 0;
    /**
     * Guards the one-time thumbnail strip and stored-music load in onPlayerPrepared.
     */
    private boolean firstLoad = true;
    private TextView leftTimeText;
    private TextView rightTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        // Works on a copy, so leaving without saving leaves EditInfoStore untouched; hasChanges
        // compares against this copy.
        editData = EditInfoStore.copy();
        if (editData.music != null) {
            volume = editData.music.audioVolume;
        } else {
            // An empty MusicInfo is created so the rest of the class can read editData.music
            // without null checks.
            editData.music = new VideoEditPlayerInfo.MusicInfo();
        }
        setToolLayout(R.layout.durec_video_edit_add_music_layout);
        // Must run after editData is set, because the music player is given the edit model and its
        // stored clips.
        initMusicPlayer();
        initToolViews();
        setAutoPlay(false);
    }

    @Override
    protected void onPlayerReady(final VideoEditPlayer player) {
        // BGMRender is not in this list; background music here comes from musicPlayer, not from a
        // renderer.
        player.enableRenderers(renderNames);
    }

    private void initToolViews() {
        snippetBarContainer = (SnippetSeekBarContainer) this.findViewById(
                R.id.durec_music_snippetbar_container);
        // Lets the bar refuse snippets that would overlap occupied ranges; addMusic and
        // addPickedMusic check canInsertAtCenter before adding.
        snippetBarContainer.setNeedOccupyChecker(true);
        snippetBarContainer.setCenterSnippetListener(
                new SnippetSliderView.CenterSnippetListener() {
                    @Override
                    public void onSnippetSelected(SnippetSliderView.Snippet snippet) {
                    }

                    @Override
                    public void onSnippetAdded(SnippetSliderView.Snippet snippet) {
                        selectedSnippet = snippet;
                        refreshMusicUi();

                    }

                    @Override
                    public void onSnippetRemoved(SnippetSliderView.Snippet snippet) {
                        selectedSnippet = null;
                        refreshMusicUi();
                    }
                });
        snippetBarContainer.setCenterValueChangeListener(new SnippetSliderView.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long value) {
                // The bar reports edited-timeline time, but the video and the music are seeked in
                // original-video time.
                long snippetTime = toSnippetTime(value);
                seekTo((int) snippetTime);
                musicPlayer.syncPosition((int) snippetTime);
                currentTimeText.setText(
                        RangeSeekBarContainer.formatTimeWithHours(value, timelineDuration));
            }
        });
        snippetBarContainer.setSlideListener(new SnippetSliderView.SlideListener() {
            private long lastUpdate = 0;

            @Override
            public void onSlideStart(int type) {
            }

            // type 1 moves the left edge, type 2 the right edge
            @Override
            public void onSlideValueChanged(int type, long value) {
                long now = System.currentTimeMillis();
                // Throttles edge-time labels to at most one update per 100 ms while dragging.
                if (now - lastUpdate >= 100) {
                    lastUpdate = System.currentTimeMillis();
                    if (type == 1) {

                        // The edge label is shown only while its edge is being dragged; onSlideEnd
                        // hides both labels again.
                        if (leftTimeText.getVisibility() == View.GONE) {
                            leftTimeText.setVisibility(View.VISIBLE);

                        }
                        leftTimeText.setText(
                                RangeSeekBarContainer.formatTimeWithHours(value, timelineDuration));
                    } else if (type == 2) {
                        if (rightTimeText.getVisibility() == View.GONE) {
                            rightTimeText.setVisibility(View.VISIBLE);
                        }
                        rightTimeText.setText(
                                RangeSeekBarContainer.formatTimeWithHours(value, timelineDuration));
                    }
                }
            }

            @Override
            public void onSlideEnd(int type) {
                // Resyncs music to the video after any drag, whether the drag was on the bar or on
                // a snippet edge.
                musicPlayer.syncPosition(getPlayer().getCurrentPosition());
                if (type == 0) {
                    TrimDetailsReporter.reportVideoSlide("music");
                } else {
                    // Moving a snippet edge only changes the bar, so the matching item's stored
                    // positions are recomputed here in original-video time.
                    if (selectedSnippet != null) {
                        VideoEditPlayerInfo.MusicItem item = musicList.get(
                                selectedSnippet.snippetId);
                        if (item != null) {
                            item.positionLeft = toSnippetTime(selectedSnippet.startValue);
                            item.positionRight = toSnippetTime(selectedSnippet.endValue);
                        }
                    }
                    TrimDetailsReporter.reportMusicVideoSlider();
                }
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                // Resetting to 0 makes the first value of the next drag show at once instead of
                // waiting out the throttle.
                lastUpdate = 0;
            }
        });
        Resources resources = DuRecorderApplication.getAppContext().getResources();
        snippetBarContainer.setupViews(
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height),
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height),
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width));
        currentTimeText = (TextView) this.findViewById(R.id.durec_music_snippetbar_time);
        leftTimeText = (TextView) this.findViewById(R.id.durec_music_snippetbar_left_time);
        rightTimeText = (TextView) this.findViewById(R.id.durec_music_snippetbar_right_time);
        musicInfoContainer = findViewById(R.id.add_music_info_container);
        musicNameText = (TextView) findViewById(R.id.add_music_mp3_name);
        deleteMp3Button = (ImageView) findViewById(R.id.add_music_delete_mp3);
        deleteMp3Button.setOnClickListener(this);
        leftButton = (TextView) findViewById(R.id.add_music_left_btn);
        leftButton.setOnClickListener(this);
        actionButton = (TextView) findViewById(R.id.save_button);
        actionButton.setOnClickListener(this);
        refreshMusicUi();
    }

    private void initMusicPlayer() {
        musicPlayer = new VideoEditBgmPlayer();
        musicPlayer.setEditModel(editData);
        musicPlayer.setClips(editData.music.musics);
        final VideoEditPlayer player = getPlayer();
        musicPlayer.setErrorListener(new BgmPlayer.ErrorListener() {
            @Override
            public void onError(BgmPlayer audioPlayer, Exception e) {
                // The error callback posts its UI work with ThreadHelper.runOnMainThread; a
                // playback error stops the music and pauses the video together.
                ThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastRes(R.string.durec_play_audio_error);
                        musicPlayer.stop();
                        player.pausePlayback();
                    }
                });
            }
        });
        player.addProgressListener(new VideoRenderPlayer.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdated(int position, int duration) {
                // The player reports original-video time; the bar and the time label use
                // edited-timeline time, clamped by toVideoTime.
                long videoPosition = toVideoTime(position);
                currentTimeText.setText(
                        RangeSeekBarContainer.formatTimeWithHours(videoPosition, timelineDuration));
                snippetBarContainer.setSnippetSeekBarCenterValue(videoPosition);
                if (player.isVideoPlaying() && playbackState == 4) {
                    // The music is seeked with the raw player position, the same original-video
                    // time that syncPosition receives elsewhere.
                    musicPlayer.seekTo(position);
                }
            }
        });
        player.addStateListener(new ExoMediaPlayer.OnStateChangedListener() {
            boolean prepared = false;
            boolean buffering = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int state, int lastPlayState) {
                // prepared holds the previous playWhenReady; only a change from paused to playing
                // rebuilds the clip list from musicList, applies the video volume and resyncs the
                // music.
                playbackState = state;
                if (!playWhenReady) {
                    musicPlayer.pause();
                } else if (!prepared) {
                    musicPlayer.setClips(collectMusicItems());
                    player.setVolume(volume);
                    musicPlayer.syncPosition(player.getCurrentPosition());
                }
                // pause the music while the video stalls in state 3, resync once it reaches state 4
                if (state == 3) {
                    buffering = true;
                    musicPlayer.pause();
                }
                if (buffering && state == 4) {
                    buffering = false;
                    musicPlayer.syncPosition(player.getCurrentPosition());
                }
                prepared = playWhenReady;
            }
        });
        // The music has no end of its own tied to the video, so it is stopped when the video
        // completes.
        player.addCompletionListener(new ExoMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer mp) {
                musicPlayer.stop();
            }
        });

        // The volume button is made in code and laid over the player. It stays hidden unless the
        // video has audio and no music clip exists.
        volumeButton = new ImageView(this);
        // For example, at a display density of 3.0, 13.33 dp is 39.99 px, rounded to 40.
        int dimension = dpToPx(13.33f);
        volumeButton.setPadding(dimension, dimension, dimension, dimension);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        volumeButton.setLayoutParams(params);
        volumeButton.setImageResource(R.drawable.durec_volume_btn_selector);
        volumeButton.setVisibility(View.GONE);
        volumeButton.setOnClickListener(this);
        player.addView(volumeButton);
    }

    /**
     * On any RuntimeException, including Long.parseLong failing on a missing duration,
     * musicDuration and hasAudioTrack keep their previous values. The retriever is released in
     * every case.
     */
    public void readMetadata(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            musicDuration = Long.parseLong(duration);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            hasAudioTrack = hasAudio != null;
        } catch (RuntimeException ex) {
            // Unreadable media is ignored.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected boolean checkVideoValid(String path) {
        // Order matters: metadata must be read before updateTimelineDuration, which converts
        // musicDuration through the edit.
        readMetadata(path);
        updateTimelineDuration();
        try {
            // Opening a ThumbnailGrabber on the path is the validity test, and an IOException
            // marks the video invalid. The grabber stays in frameExtractor, and onPlayerPrepared
            // later calls setupDecoder on it.
            initFrameExtractor(path);
            if (frameExtractor != null) {
                frameExtractor.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void updateTimelineDuration() {
        // Length of the whole timeline after the edit model is applied; it bounds the bar, the
        // thumbnails, toVideoTime and computeMaxRight.
        timelineDuration = TimeTrimUtils.toEditedTime(editData, musicDuration);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // Runs on every prepare, so the grabber's decoder is set up again after onPause has
        // released it.
        if (frameExtractor != null) {
            frameExtractor.setupDecoder();
        }
        if (firstLoad) {
            initThumbnailStrip();
            loadStoredMusic();
            volumeButton.setVisibility(
                    hasAudioTrack && musicList.size() <= 0 ? View.VISIBLE : View.GONE);
            firstLoad = false;
        }
        refreshMusicUi();
        snippetBarContainer.resetScroll();
    }

    private void loadStoredMusic() {
        if (editData.music.musics != null) {
            for (VideoEditPlayerInfo.MusicItem item : editData.music.musics) {
                long left = item.positionLeft;
                long right = item.positionRight;
                // toVideoTime already clamps to [0, timelineDuration], so the skip below drops
                // clips whose end maps to 0 or whose start maps to the timeline end.
                left = toVideoTime(left);
                right = toVideoTime(right);
                if (right <= 0 || left >= timelineDuration) {
                    continue;
                }
                if (left < 0) left = 0;
                if (right > timelineDuration) right = timelineDuration;
                // A saved item is skipped when its range is not available; otherwise insertSnippet
                // adds it and gives its snippet id.
                if (!snippetBarContainer.isRangeAvailable(left, right - left)) continue;
                // The item keeps its unclamped stored positions; only the bar snippet uses the
                // clamped range.
                addMusicSnippet(snippetBarContainer.insertSnippet(left, right - left),
                        item.musicPath,
                        item.musicName,
                        (int) item.musicStartTime,
                        (int) item.musicEndTime,
                        item.musicVolume,
                        (int) item.positionLeft,
                        (int) item.positionRight,
                        item.looper);
            }
        }
    }

    private void initFrameExtractor(String path) throws IOException {
        frameExtractor = new ThumbnailGrabber();
        int width = getResources().getDimensionPixelOffset(
                R.dimen.durec_edit_video_thumbnail_height);
        frameExtractor.setMaxSmallWidth(width);
        frameExtractor.setDataSource(path);
    }

    public void initThumbnailStrip() {
        // Thumbnails are decoded on this thread; onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("MusicImageGetHandler");
        thread.start();
        thumbnailHandler = new ThumbnailHandler(thread.getLooper());
        snippetBarContainer.setDuration(timelineDuration);
        snippetBarContainer.setDecoration(new ThumbnailStripView.ThumbnailBinder() {
            @Override
            public int getSnippetCount() {
                // One thumbnail per 2 seconds of timeline, rounded up; for example, 9500 ms gives
                // ceil(4.75) = 5.
                return (int) Math.ceil(1F * timelineDuration / 2000F);
            }

            @Override
            public void bindThumbnail(ThumbnailStripView.ThumbnailHolder holder, int position) {
                // Pending requests for the holder's old position and its new position are dropped,
                // so a recycled holder queues only its latest request. The message carries the
                // position in what, the holder in obj and the count in arg1.
                thumbnailHandler.removeMessages(holder.boundPosition);
                holder.boundPosition = position;
                thumbnailHandler.removeMessages(position);
                Message message = thumbnailHandler.obtainMessage(position, holder);
                message.arg1 = getSnippetCount();
                message.sendToTarget();
            }
        });
        snippetBarContainer.updateRatio();
    }

    private List<VideoEditPlayerInfo.MusicItem> collectMusicItems() {
        List<VideoEditPlayerInfo.MusicItem> list = new ArrayList<>();
        for (int i = 0; i < musicList.size(); i++) {
            VideoEditPlayerInfo.MusicItem item = musicList.valueAt(i);
            list.add(item);
        }
        Collections.sort(list,
                new Comparator<VideoEditPlayerInfo.MusicItem>() {
                    @Override
                    public int compare(VideoEditPlayerInfo.MusicItem o1,
                            VideoEditPlayerInfo.MusicItem o2) {
                        // The long difference is clamped to -1..1 before the int cast, so large
                        // gaps cannot overflow and flip the sign. For example, 5000 minus 2000
                        // gives 3000, which compares as 1.
                        return (int) Math.max(Math.min(o1.positionLeft - o2.positionLeft, 1), -1);
                    }
                });
        return list;
    }

    @Override
    public void onClick(View v) {
        if (v == deleteMp3Button) {
            deleteSelectedMusic();
        } else if (v == leftButton) {
            if (selectedSnippet != null) {
                trimSelectedMusic();
            } else {
                addMusic();
            }
        } else if (v == actionButton) {
            openPreview();
        } else if (v == volumeButton) {
            openVolumeDialog();
        }
    }

    private void openVolumeDialog() {
        pausePlayer();
        showVolumeDialog();
    }

    private void deleteSelectedMusic() {
        if (selectedSnippet != null) {
            removeMusic(selectedSnippet.snippetId);
        }
        pausePlayer();
        if (musicList.size() == 0) {
            getPlayer();
            // Once the last clip is gone, the volume button returns if the video has audio.
            volumeButton.setVisibility(hasAudioTrack ? View.VISIBLE : View.GONE);
        }
        TrimDetailsReporter.reportMusicDelete();
    }

    private void trimSelectedMusic() {
        pausePlayer();
        final VideoEditPlayerInfo.MusicItem item = musicList.get(selectedSnippet.snippetId);
        if (item != null) {
            int left = (int) selectedSnippet.startValue;
            // The editor may stretch the clip only up to the next music clip's start or the
            // timeline end.
            int maxRight = computeMaxRight(selectedSnippet.snippetId, left);
            int maxTime = maxRight - left;
            showMusicEditor(selectedSnippet.snippetId, maxTime, item);
        }
    }

    private void addMusic() {
        pausePlayer();
        // At least 1000 ms of free space is needed at the bar's center before the picker opens.
        if (!snippetBarContainer.canInsertAtCenter(1000L)) {
            ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        TrimDetailsReporter.reportAddMusic();
        Intent intent = new Intent(this, MusicPickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1000 routes the picker's result to addPickedMusic in onActivityResult.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<AudioItem> selections = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (selections != null && selections.size() > 0) {
                    // Only the first selected audio item is used.
                    addPickedMusic(selections.get(0));
                    EditMediaReporter.reportSelectMusicFromNotFound();
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                saveAndFinish();
            }
        }
    }

    private void addPickedMusic(AudioItem item) {
        // The video's volume button is hidden as soon as any music is picked.
        volumeButton.setVisibility(View.GONE);
        if (!snippetBarContainer.canInsertAtCenter(1000L)) return;
        // The snippet is requested at the audio's full length; the bar returns its actual edges,
        // read back through findSnippet.
        long snippetId = snippetBarContainer.addSnippetAtCenter(item.getDuration());
        SnippetSliderView.Snippet seekSnippet = snippetBarContainer.findSnippet(snippetId);
        int leftProgress = (int) seekSnippet.startValue;
        int rightProgress = (int) seekSnippet.endValue;
        // Passes the new snippet's id so it is excluded; the limit is the nearest later snippet's
        // left edge, or the end of the timeline.
        int maxRightProgress = computeMaxRight(snippetId, leftProgress);
        int musicDur = (int) item.getDuration();
        int maxPreviewTime = maxRightProgress - leftProgress;
        // For example, a left edge of 2000, a room limit of 12000 and 4000 ms of audio give 10000
        // > 4000, so the clip loops and the snippet is stretched to 12000; otherwise it keeps the
        // bar's right edge.
        boolean isLoop = maxPreviewTime > musicDur;
        int newRight = isLoop ? maxRightProgress : rightProgress;
        String audioPath = item.getName();
        String audioName = item.getDisplayName();
        int musicLeft = (int) toSnippetTime(leftProgress);
        int musicRight = (int) toSnippetTime(newRight);
        // A new clip uses the whole audio, from 0 to its duration, at volume 1.0, with positions
        // stored in original-video time.
        addMusicSnippet(snippetId, audioPath, audioName, 0, (int) item.getDuration(), 1.0f,
                musicLeft, musicRight, isLoop);

        if (isLoop) {
            snippetBarContainer.updateSnippet(snippetId, leftProgress, newRight);
        }
        refreshMusicUi();

        if (FeatureFlags.DEBUG) {
            Logger.info(TAG, "leftProgress:" + leftProgress);
            Logger.info(TAG, "maxRightProgress:" + maxRightProgress);
            Logger.info(TAG, "maxPreviewTime:" + maxPreviewTime);
        }
        // The editor opens at once with the free room as its limit, and the new item is passed in
        // for trimming.
        showMusicEditor(snippetId, maxPreviewTime, musicList.get(snippetId));
    }

    private int computeMaxRight(long snippetId, int left) {
        // Other clips count only if they start strictly after left. For example, with left 3000
        // and clips starting at 1000, 5000 and 8000, the result is 5000; with none after it, it is
        // timelineDuration.
        long maxRight = timelineDuration;
        for (int i = 0; i < musicList.size(); i++) {
            long id = musicList.keyAt(i);
            if (id != snippetId) {
                VideoEditPlayerInfo.MusicItem item = musicList.valueAt(i);
                long positionLeft = item.positionLeft;
                positionLeft = (int) toVideoTime(positionLeft);
                if (positionLeft > left) {
                    maxRight = Math.min(maxRight, positionLeft);
                }
            }
        }
        return (int) maxRight;
    }

    public void showVolumeDialog() {
        VolumeDialog volumeDialog = new VolumeDialog(this, getVideoPath(),
                volume, new VolumeDialog.VolumeDialogListener() {
            @Override
            public void onVolumeConfirmed(float newVolume) {
                // The volume is stored only on confirm and is applied to the video player the next
                // time playback starts.
                volume = newVolume;
            }

            @Override
            public void onDismiss() {
                refreshMusicUi();
            }

            @Override
            public void onLoadFailed() {
                ToastUtil.showToastRes(R.string.durec_play_audio_error);
            }
        });
        volumeDialog.show();
    }

    private void showMusicEditor(final long snippetId, final int maxLength,
            final VideoEditPlayerInfo.MusicItem item) {
        musicDialog = new BgmDialog(this, getVideoPath(),
                volume, editData.speed != null ? editData.speed.speeds : null, hasAudioTrack, maxLength,
                item, new BgmDialog.BgmDialogListener() {
            @Override
            public void onConfirm(float newVolume, float speed, boolean looper,
                    Pair<Integer, Integer> timeTrim) {
                volume = newVolume;
                // The snippet keeps its start; its new end comes from the trimmed audio length.
                // For example, a start of 2000 with trim (1000, 6000) and maxLength 4000 gives
                // min(7000, 6000) = 6000 without looping, or 6000 with looping too, since looping
                // always fills maxLength.
                int leftProgress = (int) toVideoTime(item.positionLeft);
                int rightProgress = timeTrim.second - timeTrim.first + leftProgress;
                if (looper) {
                    rightProgress = leftProgress + maxLength;
                } else {
                    rightProgress = Math.min(rightProgress, leftProgress + maxLength);
                }
                // The bar is updated in timeline time before the item's positions are converted
                // back to original-video time.
                snippetBarContainer.updateSnippet(snippetId, leftProgress, rightProgress);
                int musicLeftTime = (int) toSnippetTime(leftProgress);
                int musicRightTime = (int) toSnippetTime(rightProgress);

                updateMusicSnippet(snippetId, timeTrim.first, timeTrim.second, musicLeftTime,
                        musicRightTime, speed, looper);
            }

            @Override
            public void onLoopChanged(boolean nowChecked) {
                TrimDetailsReporter.reportLoopMusic(nowChecked);
            }

            @Override
            public void onLoadFailed() {
                // If the audio fails to load in the editor, its clip and snippet are removed.
                removeMusic(snippetId);
                ToastUtil.showToastRes(R.string.durec_play_audio_error);
            }
        });
        musicDialog.show();
    }

    private void refreshMusicUi() {
        if (selectedSnippet != null) {
            VideoEditPlayerInfo.MusicItem item = musicList.get(selectedSnippet.snippetId);
            if (item != null) {
                leftButton.setText(R.string.durec_edit_music);
                musicNameText.setText(item.musicName);
                musicInfoContainer.setVisibility(View.VISIBLE);
            } else {
                leftButton.setText(R.string.durec_add_music);
                musicNameText.setText("");
                musicInfoContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            leftButton.setText(R.string.durec_add_music);
            musicNameText.setText("");
            musicInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void removeMusic(long snippetId) {
        // Removes the item from both musicList and the bar, so the two stay in step, and clears
        // the selection.
        musicList.remove(snippetId);
        snippetBarContainer.removeSnippet(snippetId);
        selectedSnippet = null;
        refreshMusicUi();
    }

    private void addMusicSnippet(long snippetId, String musicPath, String musicName,
            int musicLeft, int musicRight, float musicVolume, int positionLeft, int positionRight,
            boolean looper) {
        VideoEditPlayerInfo.MusicItem item = new VideoEditPlayerInfo.MusicItem();
        item.id = snippetId;
        item.musicPath = musicPath;
        item.musicName = musicName;
        // musicStartTime and musicEndTime are offsets within the audio file; positionLeft and
        // positionRight are original-video times.
        item.musicStartTime = musicLeft;
        item.musicEndTime = musicRight;
        item.musicVolume = musicVolume;
        item.looper = looper;
        item.positionLeft = positionLeft;
        item.positionRight = positionRight;
        musicList.put(snippetId, item);
        Logger.info(TAG, "addMusicToList:" + item.toString());
    }

    private void updateMusicSnippet(long snippetId, int musicLeft, int musicRight,
            int positionLeft, int positionRight, float musicVolume, boolean looper) {
        VideoEditPlayerInfo.MusicItem item = musicList.get(snippetId);
        if (item != null) {
            item.musicStartTime = musicLeft;
            item.musicEndTime = musicRight;
            item.musicVolume = musicVolume;
            item.looper = looper;
            item.positionLeft = positionLeft;
            item.positionRight = positionRight;
            Logger.info(TAG, "updateMusic" + item.toString());
        }
    }

    private void openPreview() {
        // The preview is built from a fresh copy of the store plus the current music and volume,
        // so this screen's editData is not changed.
        VideoEditPlayerInfo editData = EditInfoStore.copy();
        if (editData.music == null) {
            editData.music = new VideoEditPlayerInfo.MusicInfo();
        }

        if (musicList.size() > 0) {
            editData.music.musics = collectMusicItems();
        } else {
            // Null, not an empty list, marks no music; hasChanges relies on this for the null
            // branch.
            editData.music.musics = null;
        }
        editData.music.audioVolume = volume;

        String[] renders = Arrays.copyOf(renderNames, renderNames.length + 1);
        renders[renderNames.length] = "BGMRender";
        VideoEditPreviewActivity.launch(this, editData, renders, 1, "addMusic", 14);
        TrimDetailsReporter.reportPreviewVideo("music");
    }

    @Override
    protected void saveEdit() {
        saveAndFinish();
        TrimDetailsReporter.reportConfirmVideo("music_edit");
    }

    private void saveAndFinish() {
        // Clips are saved in start order, which matches the order hasChanges compares against.
        if (musicList.size() > 0) {
            editData.music.musics = collectMusicItems();
        } else {
            editData.music.musics = null;
        }
        editData.music.audioVolume = volume;
        EditInfoStore.replace(editData);
        finish();
    }

    @Override
    protected boolean hasChanges() {
        // The floats are compared exactly, so any change in the dialog counts as a change.
        if (editData.music.audioVolume != volume) {
            Logger.info(TAG, "audio volume different\n");
            Logger.info(TAG, "ori:" + editData.music.audioVolume + "\n");
            Logger.info(TAG, "new:" + volume + "\n");
            return true;
        }
        if (editData.music.musics != null) {
            if (editData.music.musics.size() != musicList.size()) {
                Logger.info(TAG, "music size different\n");
                Logger.info(TAG, "ori:" + editData.music.musics.size() + "\n");
                Logger.info(TAG, "new:" + musicList.size() + "\n");
                return true;
            }
            List<VideoEditPlayerInfo.MusicItem> ori = editData.music.musics;
            List<VideoEditPlayerInfo.MusicItem> newList = collectMusicItems();
            // Items are compared index by index against the start-ordered current list using
            // MusicItem.equals; the sizes were already checked equal.
            for (int i = 0; i < newList.size(); i++) {
                if (!ori.get(i).equals(newList.get(i))) {
                    Logger.info(TAG, "music content different\n");
                    Logger.info(TAG, "ori:" + ori.get(i).toString() + "\n");
                    Logger.info(TAG, "new:" + newList.get(i).toString() + "\n");
                    return true;
                }
            }
        } else if (musicList.size() > 0) {
            Logger.info(TAG, "add music different\n");
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background work is stopped while the screen is hidden; onPlayerPrepared sets the
        // grabber's decoder up again on return.
        if (musicDialog != null) {
            musicDialog.pausePreviews();
        }
        if (frameExtractor != null) {
            frameExtractor.release();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        if (thumbnailHandler != null) {
            // quitSafely lets already-due thumbnail messages finish before the thread's looper
            // stops.
            thumbnailHandler.getLooper().quitSafely();
        }
    }

    private class ThumbnailHandler extends Handler {
        ThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int position = msg.what;
            final ThumbnailStripView.ThumbnailHolder holder = (ThumbnailStripView.ThumbnailHolder) msg.obj;
            int snippetCount = msg.arg1;
            // Read once into a local so a single request uses one grabber; a null grabber skips
            // the request.
            ThumbnailGrabber renderer = frameExtractor;
            if (renderer == null) {
                return;
            }
            // Maps the slot to timeline time in long arithmetic. For example, a timeline of 9500
            // ms, 5 slots and position 3 give 9500 * 2 / 5 = 3800, which is then converted to
            // original-video time and multiplied by 1000 for the grabber.
            int positionInVideo =
                    (int) (timelineDuration * (position - 1) / snippetCount);
            final Bitmap bitmap = renderer.getThumbnailAt(
                    toSnippetTime(positionInVideo) * 1000, false);
            if (bitmap == null) return;
            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A holder recycled to another position while its frame decoded keeps its new
                    // content.
                    if (holder.getAdapterPosition() == position) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, AddBGMusicActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private long toVideoTime(long time) {
        // Converts original-video time to timeline time, clamped to [0, timelineDuration]; it is
        // returned unchanged before editData exists.
        if (editData == null) return time;
        long videoTime = TimeTrimUtils.getEditedDuration(editData, time);
        if (videoTime < 0) videoTime = 0;
        if (videoTime > timelineDuration) videoTime = timelineDuration;
        return videoTime;
    }

    private long toSnippetTime(long time) {
        // The reverse of toVideoTime, from timeline time to original-video time, with no clamping.
        if (editData == null) return time;
        return TimeTrimUtils.toOriginalTime(editData, time);
    }

    @Override
    public String getActivityAlias() {
        return "添加背景音乐页面";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_add_music;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }
}
