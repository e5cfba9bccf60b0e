/*
 * Binds a corrupted video found by the file scan to a row on the repair page and runs its repair.
 * bind names the row from the file's modification time and resumes any repair that RepairManager
 * still reports for the path. It then updates the action buttons and the progress strip from the
 * item's repairState. Each repair registers its RepairListener in the static
 * VideoListAdapter.localItemCache, so callbacks can update the right VideoItem and rebind its row
 * by path. A success marks the item repaired (state 3), registers the output file, and sets
 * LocalVideoViewHolder.needsRefresh so the recordings list may show its repair guide. Recorded
 * files repair directly; other files first ask the user to pick vertical or horizontal.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.holder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.videos.VideoDeleter;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideoTracker;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.VideoListAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.VideoFileScanner;
import com.valravan.videorecording.screen.recorder.main.videos.repair.BrokenVideoRepairer;
import com.valravan.videorecording.screen.recorder.main.videos.repair.RepairManager;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

/**
 * 修复页视频的ViewHolder
 */
public class RepairVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private View container;
    private VideoListAdapter adapter;
    private TextView nameText;
    private TextView sizeText;
    private TextView repairButton;
    private TextView deleteButton;
    /**
     * The item currently bound. It stays null until bind, which the click handlers guard against.
     */
    private VideoFileScanner.VideoItem video;
    private View selectLayout;
    private View repairProgressLayout;
    private ProgressBar repairProgress;
    private TextView progressText;
    private ImageView closeButton;
    private SimpleDateFormat dateFormat;
    private VideoListAdapter.RepairItemListener listener;

    public RepairVideoViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.durec_video_container);
        nameText = (TextView) itemView.findViewById(R.id.repair_video_name);
        sizeText = (TextView) itemView.findViewById(R.id.repair_video_size);
        repairButton = (TextView) itemView.findViewById(R.id.repair_video_btn);
        deleteButton = (TextView) itemView.findViewById(R.id.delete_repair_video_btn);
        repairButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        container.setOnClickListener(this);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (video != null && listener != null && !isBusy()) {
                    listener.onRepairItemLongClick(getAdapterPosition(), video);
                }
                LocalVideoTracker.logVideoPress();
                // Consumes the long press so the normal click does not also fire on release.
                return true;
            }
        });
        selectLayout = itemView.findViewById(R.id.video_select_layout);
        repairProgressLayout = itemView.findViewById(R.id.repair_progress_layout);
        repairProgress = (ProgressBar) itemView.findViewById(R.id.repair_progress);
        repairProgress.setMax(100);
        progressText = (TextView) itemView.findViewById(R.id.repair_text);
        closeButton = (ImageView) itemView.findViewById(R.id.repair_close);
        closeButton.setOnClickListener(this);

        // The pattern gives a four-digit year, month and day, an underscore, then hour, minute and
        // second, using the default locale and time zone.
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    /**
     * The order matters. startRepairIfNeeded may move an idle item to state 2, and it also calls
     * updateProgress itself. updateActionState and updateProgress then read that new state.
     */
    public void bind(CardItem item, int position) {
        video = (VideoFileScanner.VideoItem) item.getData();

        // The name comes only from lastModified at one-second precision, so two files modified in
        // the same second show the same name.
        String name = "Corrupted" + "_" + dateFormat.format(video.lastModified);
        nameText.setText(name);
        sizeText.setText(context.getString(R.string.durec_video_size,
                FormatUtils.formatMb(video.size)));

        startRepairIfNeeded();
        updateActionState();
        updateProgress();
    }

    /**
     * Selection controls replace the repair and delete buttons only for idle items. Because isBusy
     * treats any non-zero state as busy, a repaired item (state 3) also keeps its buttons in
     * selection mode.
     */
    private void updateActionState() {
        if (!isBusy() && adapter.isSelectionMode()) {
            repairButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.INVISIBLE);
            selectLayout.setSelected(video.selected);
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            repairButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reattaches a listener when RepairManager still reports a repair for this path but the item
     * shows idle, for example after the list was rebuilt. Items that are queued, running or
     * repaired are skipped. Passing null gives orientation NONE.
     */
    private void startRepairIfNeeded() {
        if (!isBusy() && RepairManager.getInstance(context).isRepairing(video.path)) {
            startRepair(null);
        }
    }

    /**
     * repairState 1 means running, with repairPercent as the percent of a bar whose max is 100.
     * 2 means waiting, and 3 means repaired. Any value other than 1 or 2 hides the progress layout.
     */
    private void updateProgress() {
        if (video.repairState == 1) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(video.repairPercent);
            progressText.setText(context.getString(R.string.durec_common_progress, video.repairPercent));
        } else if (video.repairState == 2) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            progressText.setText(R.string.durec_common_waiting);
            repairProgress.setProgress(0);
        } else {
            repairProgressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            onContainerClick();
        } else if (v == repairButton) {
            onRepairClick();
        } else if (v == deleteButton) {
            onDeleteClick();
        } else if (v == closeButton) {
            onCloseClick();
        }
    }

    /**
     * Outside selection mode a tap on the row does nothing. In selection mode, only idle items are
     * reported to the listener.
     */
    private void onContainerClick() {
        if (listener == null || video == null
                || adapter == null) {
            return;
        }

        if (adapter.isSelectionMode() && !isBusy()) {
            listener.onRepairItemClick(getAdapterPosition(), video);
        }
    }

    private void onRepairClick() {
        // repairState 3 means the file was already repaired, so it cannot be repaired a second
        // time.
        if (video == null || video.repairState == 3) {
            return;
        }

        if (TextUtils.isEmpty(video.path)) {
            ToastUtil.showToastRes(R.string.durec_video_not_found);
            return;
        }

        // Recorded files repair with no orientation. Other files need the user to pick one, so
        // their repair starts from the dialog.
        if (video.isRecorded) {
            startRepair(null);
        } else {
            showResolutionDialog();
        }
        // Also logged when only the dialog opened, even if the user then closes it without
        // picking.
        LocalVideoTracker.logRepairClick();
    }

    /**
     * vertical maps to the orientation: null gives NONE, true gives Vertical, false gives
     * Horizontal. repairState is set to 2 first, so the updateProgress call at the end shows the
     * waiting text at once.
     */
    private void startRepair(Boolean vertical) {
        video.repairState = 2;
        BrokenVideoRepairer.Orientation orientation = vertical == null ? BrokenVideoRepairer.Orientation.NONE
                : (vertical ? BrokenVideoRepairer.Orientation.Vertical : BrokenVideoRepairer.Orientation.Horizontal);
        // As in the local list, callbacks look up their video through localItemCache rather than
        // the holder field, because the holder may have been rebound to another item. The row is
        // found by path and rebound, so bind redraws it.
        RepairManager.RepairListener listener = new RepairManager.RepairListener() {
            @Override
            public void onStart() {
                VideoFileScanner.VideoItem video = VideoListAdapter.localItemCache.get(this);
                if (video != null) {
                    video.repairState = 1;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onProgress(int i) {
                VideoFileScanner.VideoItem video = VideoListAdapter.localItemCache.get(this);
                if (video != null) {
                    video.repairState = 1;
                    video.repairPercent = i;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onSuccess(String outputPath) {
                VideoFileScanner.VideoItem video = VideoListAdapter.localItemCache.get(this);
                if (video != null) {
                    // State 3, not 0, marks the file as repaired. onRepairClick then refuses it,
                    // and isBusy keeps it out of selection.
                    video.repairState = 3;
                    video.repairPercent = 0;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }

                    Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", video.path);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                // Tells the recordings list that a repaired file now exists, so the next
                // fromRepair row it binds may show the repair guide.
                LocalVideoViewHolder.needsRefresh = true;
                FileManager.addVideo(context, outputPath, false, true);
                ToastUtil.showLongToastRes(context, R.string.durec_video_repair_success);
                // Success, cancel and error each remove their own entry, so the static map does
                // not keep holding the item.
                VideoListAdapter.localItemCache.remove(this);
                LocalVideoTracker.logRepairFinish();
            }

            @Override
            public void onCancel() {
                VideoFileScanner.VideoItem video = VideoListAdapter.localItemCache.get(this);
                if (video != null) {
                    video.repairState = 0;
                    video.repairPercent = 0;
                    int position = adapter.findPosition(video.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                VideoListAdapter.localItemCache.remove(this);
            }

            @Override
            public void onError(Exception e) {
                VideoFileScanner.VideoItem video = VideoListAdapter.localItemCache.get(this);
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
                VideoListAdapter.localItemCache.remove(this);
                LocalVideoTracker.logRepairFail("repair", e);
            }
        };
        // Registered before repair is called, so an immediate callback can already find the item.
        VideoListAdapter.localItemCache.put(listener, video);
        RepairManager.getInstance(context).repair(video.path, false, orientation, listener);
        updateProgress();
    }

    /**
     * Each of the two options starts a repair with its own orientation and then dismisses the
     * dialog. setCanceledOnTouchOutside lets a tap outside the dialog close it with no repair
     * started.
     */
    private void showResolutionDialog() {
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);

        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_select_resolution_dialog_layout, null);

        contentView.findViewById(R.id.vertical_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRepair(true);
                dialog.dismiss();
                LocalVideoTracker.logRepairVertical();
            }
        });

        contentView.findViewById(R.id.horizontal_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRepair(false);
                dialog.dismiss();
                LocalVideoTracker.logRepairHorizontal();
            }
        });

        dialog.setCustomView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Deletion goes through MediaNavigator. The two tracking events at the end are logged on every
     * tap with a video, while the callbacks log only the outcome.
     */
    private void onDeleteClick() {
        if (video == null) {
            return;
        }
        MediaNavigator.deleteVideo(context, video.path, new VideoDeleter.SingleDeleteCallback() {
            @Override
            public void onDeleted() {
                LocalVideoTracker.logLocalDeleteSuccess();
            }

            @Override
            public void onDeleteFailed() {
                LocalVideoTracker.logLocalDeleteFail();
            }
        });
        LocalVideoTracker.logLocalDelete();
        LocalVideoTracker.logRepairDelete();
    }

    /**
     * This only requests cancellation by path. The item's state is reset only by the listener
     * callbacks.
     */
    private void onCloseClick() {
        if (video == null) {
            return;
        }

        RepairManager.getInstance(context).cancel(video.path);
        LocalVideoTracker.logRepairCancel();
    }

    /**
     * A null video counts as idle. States 1, 2 and 3 all count as busy.
     */
    private boolean isBusy() {
        return video != null && video.repairState != 0;
    }

    /**
     * Events that arrive while this is null are dropped, apart from the long-press tracking event.
     */
    public void setListener(VideoListAdapter.RepairItemListener listener) {
        this.listener = listener;
    }
}
