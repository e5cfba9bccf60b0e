/*
 * Runs a fixed order that subclasses rely on. Inside super.onCreate, onCreate checks the path and
 * the intent, builds the title bar and the player, and calls onPlayerReady and
 * initTimeRenderFlags. onStart checks the video once and reloads the player from EditInfoStore
 * every time, onPause remembers the position and play state, and onStop stops the player. The
 * position, play flags and prepared flag are shared between these callbacks and carry playback
 * across a stop and restart.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;

/**
 * Base of every edit screen: a title bar with back and save, a VideoEditPlayer that plays the
 * video named by "extra_video_path" with the stored edits, and a tool area that each editor fills
 * with its own layout. Editors work on a copy of EditInfoStore and write it back when saved.
 */
public abstract class BaseVideoEditActivity extends BaseActivity {
    private String videoPath;
    private ViewGroup rootView;
    private FrameLayout toolContainer;
    private VideoEditPlayer player;
    /**
     * True only until the first onPause that finds the player prepared; after that, a start plays
     * only if wasPlaying is set.
     */
    private boolean autoPlay = true;
    private boolean videoChecked;
    /**
     * Reset on every onStart and set by the prepared listener. While it is false, onPause records
     * nothing, so the last saved position and play state stay as they were.
     */
    private boolean prepared;
    /**
     * Value from getAllSectionProgress; 0 means the next start does not seek.
     */
    private int savedPosition;
    private boolean wasPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("extra_video_path");
        // A missing file or an intent the editor refuses closes the screen before any view is
        // built; subclasses check isFinishing() after super.onCreate for that reason.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            ToastUtil.showLongToastRes(R.string.durec_video_not_found);
            finish();
            return;
        }
        // Runs after the file check, so checkIntent may assume the path exists.
        if (!checkIntent(intent)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_activity);
        rootView = (ViewGroup) findViewById(R.id.durec_video_edit_root);
        toolContainer = (FrameLayout) findViewById(R.id.durec_video_edit_tool_container);
        initTitleBar();
        initPlayer();
    }

    /**
     * Called from onCreate, so getTitleRes and getSaveTextRes run inside super.onCreate, before
     * anything the subclass sets after that call.
     */
    private void initTitleBar() {
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through onBackPressed, so unsaved changes get the same save
                // query.
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.durec_title)).setText(getTitleRes());
        TextView saveButton = (TextView) findViewById(R.id.durec_video_edit_save);
        saveButton.setText(getSaveTextRes());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is held before saving so the video does not keep running behind
                // whatever saveEdit does.
                pausePlayer();
                saveEdit();
            }
        });
    }

    /**
     * onPlayerReady and initTimeRenderFlags run here, inside super.onCreate and before any video
     * is set, so they can use only fields assigned by initializers. The listeners are added once
     * and stay across restarts.
     */
    private void initPlayer() {
        player = (VideoEditPlayer) findViewById(R.id.durec_video_edit_player);
        onPlayerReady(player);
        initTimeRenderFlags();
        player.addPreparedListener(new ExoMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoMediaPlayer mp) {
                prepared = true;
                onPlayerPrepared(player);
            }
        });
        player.addCompletionListener(new ExoMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer mp) {
                onPlayerCompletion(player);
            }
        });
        player.addErrorListener(new ExoMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoMediaPlayer mp, Exception e) {
                // A playback error only shows a toast; the screen stays open.
                ToastUtil.showLongToastRes(R.string.durec_failed_to_edit_video);
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null only when onCreate returned early.
        if (player == null) {
            return;
        }
        // The video is checked once, after the subclass's onCreate has built its views, since the
        // checks fill them (thumbnails, ranges).
        if (!videoChecked) {
            videoChecked = true;
            if (!checkVideoValid(videoPath)) {
                ToastUtil.showLongToastRes(R.string.durec_failed_to_edit_video);
                finish();
                return;
            }
        }
        // The player is reloaded with the store on every start, so edits saved by another screen
        // meanwhile show at once; the position and play state saved in onPause come back.
        prepared = false;
        // A fresh copy of the store replaces whatever edit info the player had. Unsaved edits that
        // a subclass pushed to the player must therefore be pushed again after a restart.
        player.setVideoEditPlayerInfo(EditInfoStore.copy());
        player.setVideoPath(videoPath);
        // For example, the first start plays because autoPlay is true. After a pause during
        // playback with shouldResumePlayer true, it plays again; after a pause while stopped, it
        // stays paused.
        if (autoPlay || wasPlaying) {
            player.start();
        }
        // The seek is issued after start, to the position taken from getAllSectionProgress.
        if (savedPosition > 0) {
            player.seekSectionsTo(savedPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && prepared) {
            savedPosition = player.getAllSectionProgress();
            wasPlaying = player.isPlaying() && shouldResumePlayer();
            // Later starts then follow wasPlaying alone.
            autoPlay = false;
            player.pausePlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // The player is stopped here and loaded again from scratch in onStart.
            player.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes are offered for saving first; otherwise the screen just closes.
        if (player != null && hasChanges()) {
            showSaveQuery();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Save runs saveEdit and give up closes without saving; a touch outside only dismisses the
     * query and leaves the screen open.
     */
    private void showSaveQuery() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_cut_save_query);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveEdit();
            }
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Inflates the editor's own controls into the tool area below the player.
     */
    protected void setToolLayout(int layoutRes) {
        // Clears the area first, so a second call replaces the tool area instead of stacking
        // layouts.
        toolContainer.removeAllViews();
        LayoutInflater.from(this).inflate(layoutRes, toolContainer, true);
    }

    protected void setToolContent(View view) {
        toolContainer.removeAllViews();
        toolContainer.addView(view);
    }

    protected ViewGroup getRootView() {
        return rootView;
    }

    protected VideoEditPlayer getPlayer() {
        return player;
    }

    protected String getVideoPath() {
        return videoPath;
    }

    /**
     * Whether playback starts by itself once the video is loaded; editors that seek on their own
     * turn it off.
     */
    protected void setAutoPlay(boolean autoPlay) {
        // Affects the first load only if called before onStart, for example in onCreate; the first
        // pause that finds the player prepared sets it back to false.
        this.autoPlay = autoPlay;
    }

    /**
     * Holds playback at the current frame, which editors do before they seek, open a dialog or
     * leave for a picker.
     */
    protected void pausePlayer() {
        // Does nothing when the player was never built.
        if (player != null) {
            player.pausePlayback();
        }
    }

    protected void seekTo(int position) {
        if (player != null) {
            player.seekToPosition(position);
        }
    }

    /**
     * Lets an editor refuse the intent, before any view exists.
     */
    protected boolean checkIntent(Intent intent) {
        return true;
    }

    /**
     * Checks the video once the editor's views exist; false closes the screen.
     */
    protected boolean checkVideoValid(String path) {
        return true;
    }

    /**
     * Called with the player before any video is set, to choose its renderers.
     */
    protected void onPlayerReady(VideoEditPlayer player) {
    }

    /**
     * Sets which edits the player's time line follows.
     */
    protected void initTimeRenderFlags() {
    }

    /**
     * Called after each preparation, so once per onStart reload and not just once.
     */
    protected void onPlayerPrepared(VideoEditPlayer player) {
    }

    protected void onPlayerCompletion(VideoEditPlayer player) {
    }

    /**
     * Whether playback resumes after the screen comes back.
     */
    protected boolean shouldResumePlayer() {
        // Read only in onPause; returning false keeps the video paused when the screen comes back.
        return true;
    }

    /**
     * What the screen is doing when it leaves: 1 opens another editor, 3 the full-screen preview,
     * 0 anything else.
     */
    protected int getEditMode() {
        return 0;
    }

    /**
     * Saves the edit; called by the save button and by the save query on back.
     */
    protected abstract void saveEdit();

    /**
     * Whether the edit differs from what was stored when the screen opened.
     */
    protected abstract boolean hasChanges();

    protected abstract int getTitleRes();

    protected abstract int getSaveTextRes();
}
