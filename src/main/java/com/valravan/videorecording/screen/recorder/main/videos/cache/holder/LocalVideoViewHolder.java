/*
 * Binds one of the user's own recordings to a list row and drives its repair flow. bind reads the
 * row's LocalVideoInfo and loads the thumbnail. It then resumes any repair that RepairManager
 * still reports for that path, refreshes the progress strip and the selection controls, and shows
 * the repair button only for items marked fromRepair. Repair progress is kept on the video object
 * and in the static VideoListAdapter.repairItemCache, which maps each RepairListener to its video,
 * so callbacks update the item and ask the adapter to rebind its row by path instead of touching
 * this holder's views. Item clicks and long clicks go to a LocalItemListener set through
 * setListener, and are ignored while repairState is not 0.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.holder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.scene.share2.SubscribeGuide;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideoTracker;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.VideoListAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.LocalVideoLoader;
import com.valravan.videorecording.screen.recorder.main.videos.repair.BrokenVideoRepairer;
import com.valravan.videorecording.screen.recorder.main.videos.repair.RepairManager;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.valravan.videorecording.screenrecorder.module.share.ShareIntents;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.FileNotFoundException;

/**
 * 自己录制的视频的ViewHolder
 */
public class LocalVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Shared by every row. RepairVideoViewHolder sets it to true when a repair succeeds. The first
     * fromRepair row bound afterwards consumes it and may then request the repair guide.
     */
    public static boolean needsRefresh;
    private Context context;
    private VideoListAdapter adapter;
    /**
     * The item currently bound. It stays null until the first bind, which is why the click
     * handlers check it before use.
     */
    private LocalVideoLoader.LocalVideoInfo video;

    private View container;
    private ImageView thumbView;
    private TextView durationText;
    private TextView nameText;
    private TextView sizeText;
    private ImageView shareButton;
    private ImageView repairButton;
    private ImageView menuButton;
    private View buttonContainer;
    private View selectLayout;

    private View repairProgressLayout;
    private ProgressBar repairProgress;
    private TextView repairText;
    private ImageView repairCloseButton;

    /**
     * Receives item clicks, long clicks, menu requests and guide requests. While it is null those
     * events are dropped, though the long-press tracking event is still logged.
     */
    private VideoListAdapter.LocalItemListener listener;

    public LocalVideoViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.durec_video_container);
        thumbView = (ImageView) itemView.findViewById(R.id.video_thumb_view);
        durationText = (TextView) itemView.findViewById(R.id.video_duration);
        nameText = (TextView) itemView.findViewById(R.id.durec_video_name);
        sizeText = (TextView) itemView.findViewById(R.id.durec_video_size);
        shareButton = (ImageView) itemView.findViewById(R.id.durec_video_share);
        repairButton = (ImageView) itemView.findViewById(R.id.durec_video_repair);
        menuButton = (ImageView) itemView.findViewById(R.id.durec_video_menu);
        buttonContainer = itemView.findViewById(R.id.durec_video_button_container);
        selectLayout = itemView.findViewById(R.id.video_select_layout);

        container.setOnClickListener(this);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (video != null && listener != null && !isBusy()) {
                    listener.onLocalItemLongClick(getAdapterPosition(), video);
                }
                LocalVideoTracker.logVideoPress();
                // Returning true consumes the long press so the normal click does not also fire.
                return true;
            }
        });
        shareButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        repairProgressLayout = itemView.findViewById(R.id.repair_progress_layout);
        repairProgress = (ProgressBar) itemView.findViewById(R.id.repair_progress);
        repairProgress.setMax(100);
        repairText = (TextView) itemView.findViewById(R.id.repair_text);
        repairCloseButton = (ImageView) itemView.findViewById(R.id.repair_close);
        repairCloseButton.setOnClickListener(this);
    }

    /**
     * The order matters here. resumeRepairIfNeeded can move repairState from 0 to 2, and
     * updateProgress and updateSelectionState then read that new state, so a resumed repair shows
     * as waiting and keeps the normal controls in the same bind.
     */
    public void bind(CardItem item, int position) {
        // The cast assumes this holder only gets CardItems whose data is a LocalVideoInfo; other
        // data throws ClassCastException. The thumbnail below is loaded from video.path with a
        // Glide signature built from the duration, so a cached bitmap is reused only while that
        // value stays the same.
        video = (LocalVideoLoader.LocalVideoInfo) item.getData();

        // Thumb
        RecorderGlide.with(context)
                .asBitmap()
                .load(video.path)
                .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(video.duration)))
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumbView);

        durationText.setText(TimeUtils.formatDurationShort(video.size));
        nameText.setText(video.date);
        sizeText.setText(context.getString(R.string.durec_video_size,
                FormatUtils.formatMb(video.createdTime)));

        resumeRepairIfNeeded();
        updateProgress();
        updateSelectionState();

        // fromRepair items get the repair button and may show the guide. Other items hide it with
        // GONE, so it takes no room in the row.
        if (video.fromRepair) {
            repairButton.setVisibility(View.VISIBLE);
            showRepairGuide();
        } else {
            repairButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs at most once each time needsRefresh is set, and only while the stored preference allows
     * it. Both the flag and the preference are cleared before any layout wait, so a later bind of
     * another row will not request the guide again.
     */
    private void showRepairGuide() {
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;

        if (!AppPrefs.isRateGuideClickEnabled()) {
            return;
        }

        AppPrefs.setRateGuideClickEnabled(false);
        // The guide is anchored to repairButton, so the request waits for the next global layout,
        // when the newly visible button has a size and position. The listener removes itself so it
        // fires only once.
        repairButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                repairButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // listener is read at layout time, not at bind time. If it is still null then, the
                // guide is skipped even though the preference was already cleared.
                if (listener != null) {
                    listener.onGuideRequested(repairButton);
                }
            }
        });
    }

    /**
     * In selection mode an idle row swaps its action buttons for the check layout, whose selected
     * state mirrors video.selected. A row with a repair queued or running keeps its normal
     * controls even in selection mode. The menu button becomes INVISIBLE rather than GONE, so it
     * keeps its space.
     */
    private void updateSelectionState() {
        if (adapter.isSelectionMode() && !isBusy()) {
            buttonContainer.setVisibility(View.GONE);
            menuButton.setVisibility(View.INVISIBLE);
            selectLayout.setSelected(video.selected);
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // All five clickable views share this holder as their listener, so dispatch is by view
        // identity.
        if (v == container) {
            onItemClick();
        } else if (v == shareButton) {
            onShareClick();
        } else if (v == menuButton) {
            onMenuClick();
        } else if (v == repairButton) {
            onRepairClick();
        } else if (v == repairCloseButton) {
            onCloseClick();
        }
    }

    private void onItemClick() {
        if (video != null && listener != null && !isBusy()) {
            listener.onLocalItemClick(getAdapterPosition(), video);
        }
    }

    /**
     * logShareClick runs on every tap that has a video. The per-channel events are logged only in
     * onShared, when the share dialog reports a completed share.
     */
    private void onShareClick() {
        if (video == null) {
            return;
        }
        // Captured into a final local so the callback uses the path that was actually shared, even
        // if the holder is rebound to another item before the callback runs.
        final String localPath = video.path;
        MediaNavigator.shareVideo(context, localPath, new ShareDialogHelper.ShareListener() {
            @Override
            public void onShared(String channel, String packageName, String where) {
                // Tag example: channel x with an empty packageName gives local_x; with packageName
                // p it gives local_x_p.
                LocalVideoTracker.logShare(
                        "local_" + channel + (TextUtils.isEmpty(packageName) ? "" : "_" + packageName));
                SubscribeGuide.notifyIfShareToYtb(context, where);
                ShareIntents.reportWatermarkState(VideoDatabase.hasWatermarkByPath(localPath));
                EventReporter.clickVideoShare("home_page_local_video");
            }

            @Override
            public void onCancel() {
            }
        });
        LocalVideoTracker.logShareClick();
    }

    private void onMenuClick() {
        if (video != null && listener != null) {
            listener.onMenuRequested(menuButton, video);
        }
    }

    /**
     * Starts a new repair of the same file. An empty path shows a not-found toast and starts
     * nothing. updateProgress runs right after, so the row shows the waiting state set by
     * startRepair without waiting for a rebind.
     */
    private void onRepairClick() {
        if (video == null) {
            return;
        }
        if (TextUtils.isEmpty(video.path)) {
            ToastUtil.showToastRes(R.string.durec_video_not_found);
            return;
        }
        startRepair();
        updateProgress();
        LocalVideoTracker.logRepairAgain();
    }

    /**
     * A repair may still be running after the holder was recycled or the list rebuilt. This
     * attaches a new listener so progress shows again, but only when the item is idle
     * (repairState 0), so a bind never starts a second listener for the same item.
     */
    private void resumeRepairIfNeeded() {
        if (video.fromRepair && !isBusy()
                && RepairManager.getInstance(context).isRepairing(video.path)) {
            startRepair();
        }
    }

    /**
     * Repair state lives on the video object, not on the holder. repairState is 0 when idle, 2
     * when queued and 1 while running. repairPercent holds the progress, for example 37 makes the
     * bar show 37 of 100.
     */
    private void startRepair() {
        // Each callback finds its video through repairItemCache rather than the holder's video
        // field, because the holder may be bound to a different item by then. If the entry is
        // gone, the state update is skipped. Otherwise the row is found by path and rebound, and
        // bind redraws the progress from the updated fields.
        RepairManager.RepairListener listener = new RepairManager.RepairListener() {
            @Override
            public void onStart() {
                LocalVideoLoader.LocalVideoInfo video = VideoListAdapter.repairItemCache.get(this);
                if (video != null) {
                    video.repairState = 1;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onProgress(int p) {
                LocalVideoLoader.LocalVideoInfo video = VideoListAdapter.repairItemCache.get(this);
                if (video != null) {
                    video.repairState = 1;
                    video.repairPercent = p;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onSuccess(String outputPath) {
                LocalVideoLoader.LocalVideoInfo video = VideoListAdapter.repairItemCache.get(this);
                if (video != null) {
                    // On success the item returns to idle and a local broadcast carrying the old
                    // path is sent. The repaired file at outputPath is then registered through
                    // FileManager.
                    video.repairState = 0;
                    video.repairPercent = 0;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }

                    Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", video.path);
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process get it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                FileManager.addVideo(context, outputPath, false, true);
                ToastUtil.showLongToastRes(context, R.string.durec_video_repair_success);
                // Success, cancel and error each remove their own entry, so the static map does
                // not keep holding the video once the repair ends.
                VideoListAdapter.repairItemCache.remove(this);
                LocalVideoTracker.logRepairFinish();
            }

            @Override
            public void onCancel() {
                LocalVideoLoader.LocalVideoInfo video = VideoListAdapter.repairItemCache.get(this);
                if (video != null) {
                    video.repairState = 0;
                    video.repairPercent = 0;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                VideoListAdapter.repairItemCache.remove(this);
            }

            @Override
            public void onError(Exception e) {
                LocalVideoLoader.LocalVideoInfo video = VideoListAdapter.repairItemCache.get(this);
                if (video != null) {
                    video.repairState = 0;
                    video.repairPercent = 0;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                // A missing source file gets its own not-found message; every other exception
                // shows the generic repair-failed message.
                if (e instanceof FileNotFoundException) {
                    ToastUtil.showLongToastRes(context, R.string.durec_video_not_found);
                } else {
                    ToastUtil.showLongToastRes(context, R.string.durec_video_repair_failed);
                }
                VideoListAdapter.repairItemCache.remove(this);
                LocalVideoTracker.logRepairFail("local", e);
            }
        };
        // The map entry is added before repair is called, so a callback that fires during that
        // call can already find the video. repairState 2 marks the item queued until onStart
        // changes it to 1.
        VideoListAdapter.repairItemCache.put(listener, video);
        video.repairState = 2;
        // This list passes true and Orientation.NONE, whereas RepairVideoViewHolder passes false
        // and an orientation the user chose.
        RepairManager.getInstance(context).repair(video.path, true, BrokenVideoRepairer.Orientation.NONE, listener);
    }

    /**
     * A missing video counts as idle. Any non-zero repairState counts as busy and blocks item
     * clicks, long clicks and the selection controls.
     */
    private boolean isBusy() {
        return video != null && video.repairState != 0;
    }

    /**
     * The progress bar max is 100 (set in the constructor), so repairPercent is read as a percent.
     */
    private void updateProgress() {
        if (video.repairState == 1) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(video.repairPercent);
            repairText.setText(context.getString(R.string.durec_common_progress, video.repairPercent));
        } else if (video.repairState == 2) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(0);
            repairText.setText(R.string.durec_common_waiting);
        } else {
            repairProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This only asks RepairManager to cancel by path and changes no item state itself. The row
     * goes idle only when a listener callback resets repairState.
     */
    private void onCloseClick() {
        if (video != null) {
            RepairManager.getInstance(context).cancel(video.path);
        }
        LocalVideoTracker.logRepairCancel();
    }

    /**
     * Events that arrive before this is set are dropped, so it should be set when the holder is
     * created or bound.
     */
    public void setListener(VideoListAdapter.LocalItemListener listener) {
        this.listener = listener;
    }
}
