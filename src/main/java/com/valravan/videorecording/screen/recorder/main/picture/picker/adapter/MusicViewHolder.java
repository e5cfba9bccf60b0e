/*
 * Shows one audio row in the music picker and drives the shared AudioPlayer for it. bind fills the
 * views and, when this item's path is the active one, re-attaches playback callbacks. The play
 * button (or a tap on the row) streams or plays the item. The add button either downloads a remote
 * item or checks that a local one plays before passing it to OnMusicSelectedListener.
 * FileDownloadTask callbacks feed the progress bar, and START/END local broadcasts bracket each
 * download attempt. isSelected marks an item as local, and the last-click time is static, so every
 * row shares one 300 ms click guard.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.picture.picker.MusicPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.OnlineMusicFileManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.OnlineMusicFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.widget.AudioPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.EditMediaReporter;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaTypeDetector;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.download.AudioDownloadRequest;
import com.valravan.videorecording.screenrecorder.base.download.FileDownloadTask;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * 音乐项，被利用作为播放器，因为每次只会播放一种音乐
 */
public class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AudioPlayer.PlaybackListener {
    private static final String TAG = "MusicViewHolder";
    /**
     * Static, so the 300 ms guard in onPlayClick applies across all rows: a tap on a second row
     * within 300 ms of a tap on the first is ignored.
     */
    private static long lastClickTime = 0;
    private ImageView addButton;
    private ProgressBar downloadProgress;
    private TextView nameView;
    private ImageView playButton;
    private ProgressBar playLoading;
    private ProgressBar addLoading;
    /**
     * Set in bind; until then it is null, which onError checks for. getName() holds the remote
     * source until a download succeeds, then the saved local path.
     */
    private AudioItem musicItem;
    /**
     * The instance returned by AudioPlayer.getInstance(); every row talks to that same player, so
     * only one path is active at a time.
     */
    private AudioPlayer player;

    public interface OnMusicSelectedListener {
        void onItemSelected(int position, AudioItem item);
    }

    /**
     * Adapter position from the latest bind; it is used in report tags and passed to the listener
     * on selection.
     */
    private int position;

    private Context context;
    /**
     * Optional; when null, successful adds still report and save, but nothing is handed back as a
     * selection.
     */
    private OnMusicSelectedListener listener;

    public MusicViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.audio_name);
        playButton = (ImageView) itemView.findViewById(R.id.audio_play);
        addButton = (ImageView) itemView.findViewById(R.id.audio_add);
        playLoading = (ProgressBar) itemView.findViewById(R.id.audio_play_loading);
        addLoading = (ProgressBar) itemView.findViewById(R.id.audio_add_loading);
        downloadProgress = (ProgressBar) itemView.findViewById(R.id.audio_download);
    }

    /**
     * item must be an AudioItem, since it is cast without a check. Because holders are recycled,
     * every view state that depends on the item is reset here rather than in the constructor.
     */
    public void bind(MediaItem item, int position) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegating to the play button makes a row tap go through the same debounce and
                // network checks as the button.
                playButton.performClick();
            }
        });

        context = itemView.getContext();
        AudioItem audioItem = (AudioItem) item;
        musicItem = audioItem;
        player = AudioPlayer.getInstance();
        this.position = position;
        // Non-selected items are remote, so their download bar is shown starting from 0. Local
        // items hide it.
        if (!musicItem.isSelected()) {
            //不是本地资源
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setProgress(0);
        } else {
            //本地资源
            downloadProgress.setVisibility(View.GONE);
        }
        nameView.setText(audioItem.getDisplayName());

        addLoading.setVisibility(View.GONE);

        playButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        
        // Recomputes the play icon from the shared player, because this holder may previously have
        // shown a different item.
        updatePlayState(musicItem);
    }

    /**
     * 刷新播放状态
     * @param audioItem
     */
    private void updatePlayState(AudioItem audioItem) {
        // Only the row whose path is active mirrors the player state; every other row is forced to
        // the idle play icon.
        if (player.isPathActive(audioItem.getName())) {
            Logger.info(TAG, "current play is :" + audioItem.getDisplayName());
            // Re-registers this holder as the listener so that later player callbacks reach the
            // row now showing the item, not a recycled one.
            player.playWithListener(audioItem.getName(), this);
            AudioPlayer.PlayerState playState = AudioPlayer.getInstance().getState();
            Logger.info(TAG, "current play state is :" + playState);

            // PREPARED shows the spinner in place of the button. PLAYING shows pause, and any
            // other state shows play.
            if (playState == AudioPlayer.PlayerState.PREPARED) {
                setLoadingVisibility(playButton, playLoading, true);
            } else if (playState == AudioPlayer.PlayerState.PLAYING) {
                playButton.setImageResource(R.drawable.durec_music_select_pause_selector);
            } else {
                playButton.setImageResource(R.drawable.durec_music_select_play_selector);
            }
        } else {
            setLoadingVisibility(playButton, playLoading, false);
            playButton.setImageResource(R.drawable.durec_music_select_play_selector);
        }
    }

    /**
     * Exactly one of the two views is visible at a time: true shows the loader and hides the
     * button, false does the reverse.
     */
    private void setLoadingVisibility(View button, View loading, Boolean loadingVisible) {
        loading.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
        button.setVisibility(loadingVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Probes the remote path with playWithResult first, and starts the file download only if the
     * player accepts it. A rejected item shows the unsupported toast, restores the add button and
     * sends END.
     */
    private void downloadMusic(AudioItem audioItem) {
        setLoadingVisibility(addButton, addLoading, true);
        player.playWithResult(audioItem.getName(), (isSuccess, msg) -> {
            if (isSuccess) {
                FileDownloadTask downloadTask = createDownloadTask();
                downloadTask.start();
            } else {
                ToastUtil.showToastRes(R.string.durec_nonsupport_music);
                setLoadingVisibility(addButton, addLoading, false);
                // send broadcast for download end
                Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_END");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        // send broadcast for download start
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_START");
        // START is sent right after the probe is issued, whatever its result. Both the success
        // path (through the task callbacks) and the failure branch above later send END.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private FileDownloadTask createDownloadTask() {
        // The save location is derived from the display name, while the download source is
        // getName().
        String path = OnlineMusicFileManager.getInstance().buildSavePath(musicItem.getDisplayName());
        return new FileDownloadTask(path, musicItem.getName(), "MusicPickerActivity", new AudioDownloadRequest.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                onDownloadProgress(progress);
            }

            @Override
            public void onSuccess(String path) {
                onDownloadSuccess(path);
            }

            @Override
            public void onError(String message) {
                onDownloadFail(message);
            }

            // The cancel handling resets the UI and sends END. If onCancel also fires after
            // onSuccess or onError, END is broadcast a second time.
            @Override
            public void onCancel() {
                onDownloadCancel();
            }
        });
    }

    /**
     * Rewrites the item in place: name becomes the local path, selected becomes true and duration
     * is read from the file. A later bind or add click then takes the local branch.
     */
    private void onDownloadSuccess(String path) {
        musicItem.setName(path);
        musicItem.setSelected(true);
        musicItem.setDuration(FileHelper.getVideoDuration(path));
        //send broadcast
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_END");
        // END is broadcast before the listener is told about the selection.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (listener != null) {
            // Marking and selection only happen when a listener is set. The success report and the
            // insertion below run either way.
            AppPrefs.markAdShownTime(OnlineMusicFileManager.getInstance().fileNameOf(path));
            listener.onItemSelected(position, musicItem);
            reportEvent("music_select_suc", MusicPickerActivity.selectedTab);
        }

        reportEvent("musicdown_success", "online");
        // Runs on a background thread via ThreadUtils, so registering the file does not block the
        // callback.
        insertAudioInBackground(path);
    }

    private void insertAudioInBackground(String path) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                FileHelper.insertAudio(path);
            }
        });
    }

    /**
     * Resets both the spinner and the progress bar to 0, so the row returns to its pre-download
     * look before END is sent.
     */
    private void onDownloadFail(String message) {
        setLoadingVisibility(addButton, addLoading, false);
        downloadProgress.setProgress(0);
        ToastUtil.showToastRes(R.string.durec_fail_download_music);
        reportDownloadFail(message);
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_END");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void onDownloadCancel() {
        setLoadingVisibility(addButton, addLoading, false);
        downloadProgress.setProgress(0);
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_END");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void onDownloadProgress(int progress) {
        // A progress of 0 keeps the add spinner. The first positive value swaps it back to the add
        // button while the bar fills.
        if (progress > 0) {
            setLoadingVisibility(addButton, addLoading, false);
            if (downloadProgress != null) {
                downloadProgress.setProgress(progress);
            }
        }
    }

    /**
     * Builds a format-error report for a path. The first entry of getAudioVideoFormats supplies
     * the MIME when it is non-null; otherwise mime stays "". The detected type and file name are
     * added alongside the player message.
     */
    private void reportPlayError(String path, String message) {
        String name;
        String mime = "";
        String type;
        String errorMessage;
        MediaFormat[] mediaFormats = EncoderCapabilityUtil.getAudioVideoFormats(path);
        if (mediaFormats[0] != null) {
            mime = mediaFormats[0].getString(MediaFormat.KEY_MIME);
        }
        type = MediaTypeDetector.detectAudioType(path);
        name = FileHelper.getFileName(path);

        errorMessage = message;
        Logger.info(TAG, "name = " + name + ", mime = " + mime + " , type = " + type + ", msg = " + errorMessage);

        EditMediaReporter.reportMusicFormatError(name, mime, type, errorMessage);
    }

    private void reportPlayStop() {
        ReportUtils.reportKeyValue("trim_details", "music_select_stop", null);
    }

    private void reportSelectClick() {
        String sourceTab = buildSourceTag();
        ReportUtils.reportKeyValue("trim_details", "music_select", sourceTab);
    }

    private void reportEvent(String event, String content) {
        ReportUtils.reportKeyValue("trim_details", event, content);
    }

    /**
     * Tag for click reports. On the "online" tab with category 5 and position 2 it is
     * "online_5_2"; any other tab gives "local_2".
     */
    private String buildSourceTag() {
        boolean isOnlineMusic = TextUtils.equals(MusicPickerActivity.selectedTab, "online");
        String tabTag = isOnlineMusic ? "online" : "local";
        String category = isOnlineMusic ? "_" + OnlineMusicFragment.currentCategoryId : "";
        return tabTag + category + "_" + position;
    }

    private void reportDownloadFail(String message) {
        String eventValue = buildMusicTag() + "_" + message;
        reportEvent("musicdown_fail", eventValue);
    }

    private void reportPlayFail(String message) {
        String eventValue = buildMusicTag() + "_" + message;
        reportEvent("musicplay_fail", eventValue);
    }

    private void reportPlayerError(String errorMessage) {
        ReportUtils.reportKeyValue("trim_details", "play_audio_error", errorMessage);
    }

    /**
     * Tag for failure reports: "online_<category>_<displayName>" when the tab equals
     * "online_music", otherwise "local_<displayName>".
     */
    private String buildMusicTag() {
        boolean isOnlineMusic = TextUtils.equals(MusicPickerActivity.selectedTab, "online_music");
        String tabTag = isOnlineMusic ? "online" : "local";
        String category = isOnlineMusic ? "_" + OnlineMusicFragment.currentCategoryId : "";
        return tabTag + category + "_" + musicItem.getDisplayName();
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            onDownloadClick();
        } else if (v == playButton) {
            onPlayClick();
        }
    }

    /**
     * Both branches first report the click. A remote item goes through the network checks and then
     * downloadMusic. A local item is handed to the listener only after the player accepts its
     * path.
     */
    private void onDownloadClick() {
        reportSelectClick();
        if (!musicItem.isSelected()) {
            //下载逻辑
            if (NetworkUtils.isNetworkConnected(context)) {
                // When getNetworkKind returns 4 and the fragment's static loaded flag is false,
                // the download waits for the user to confirm. Confirming sets loaded, so later
                // downloads and plays skip the prompt.
                if (NetworkUtils.getNetworkKind(context) == 4 && !OnlineMusicFragment.loaded) {
                    showConfirmDialog(context, context.getString(R.string.durec_mobile_network_download_prompt), (dialog, which) -> {
                        OnlineMusicFragment.loaded = true;
                        dialog.dismiss();
                        downloadMusic(musicItem);
                        reportEvent("musicdown_nowifi_ok", null);
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        ToastUtil.showToastRes(R.string.durec_download_music_cancel);
                    });
                    reportEvent("musicdown_nowifi", null);
                    // Returning here leaves the download to the dialog's positive button;
                    // cancelling only shows a toast.
                    return;
                }

                downloadMusic(musicItem);
            } else {
                ToastUtil.showToastRes(R.string.durec_fail_download_music);
                // Without a connection nothing is started, and the failure is reported with the
                // value "3".
                reportDownloadFail(String.valueOf(3));
            }
        } else {
            final String path = musicItem.getName();
            player.playWithResult(path, new AudioPlayer.PlayResultListener() {
                @Override
                public void onResult(boolean isSuccess, String msg) {
                    if (isSuccess) {
                        if (listener != null) {
                            AppPrefs.markAdShownTime(OnlineMusicFileManager.getInstance().fileNameOf(path));
                            // A duration of 0 is treated as unknown and read from the file just
                            // before selection.
                            if (musicItem.getDuration() == 0) {
                                musicItem.setDuration(FileHelper.getVideoDuration(path));
                            }
                            listener.onItemSelected(position, musicItem);
                            reportEvent("music_select_suc", MusicPickerActivity.selectedTab);
                        }
                    } else {
                        Logger.info(TAG, "add music,type is not supported.");
                        ToastUtil.showToastRes(R.string.durec_nonsupport_music);
                        reportPlayError(musicItem.getName(), msg);
                    }
                }
            });
        }
    }

    /**
     * Reuses the emoji dialog layout with its title hidden and a warning icon. The dialog is
     * cancelable, and dismissing it that way calls neither listener.
     */
    private void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        View emojiTitle = view.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        ImageView iconView = (ImageView) view.findViewById(R.id.emoji_icon);
        iconView.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        TextView messageView = (TextView) view.findViewById(R.id.emoji_message);
        messageView.setText(message);

        new CustomDialog.CustomDialogBuilder(context)
                .setCustomView(view)
                .setPositiveButton(R.string.durec_common_confirm, positiveListener)
                .setNegativeButton(R.string.durec_common_cancel, negativeListener)
                .setCancelable(true)
                .show();
    }

    private void onPlayClick() {
        long currentTime = System.currentTimeMillis();
        // Taps less than 300 ms after the previous accepted tap (on any row) are dropped without
        // updating lastClickTime.
        if (currentTime - lastClickTime < 300) {
            Logger.info(TAG, "click frequently!");
            return;
        }
        lastClickTime = currentTime;

        // The report is chosen from the state before the tap: an active path counts as a stop,
        // anything else as a play.
        if (player.isPathActive(musicItem.getName())) {
            reportPlayStop();
        } else {
            reportPlayClick();
        }

        if (!musicItem.isSelected()) {//不是本地资源
            // A remote item that is already active goes straight to startPlay, so stopping it
            // never needs the network checks.
            if (player.isPathActive(musicItem.getName())) {
                startPlay(musicItem);
                return;
            }

            if (NetworkUtils.isNetworkConnected(context)) {
                // Same rule as for downloads: network kind 4 with loaded false asks first, using
                // the play prompt.
                if (NetworkUtils.getNetworkKind(context) == 4 && !OnlineMusicFragment.loaded) {
                    showConfirmDialog(context, context.getString(R.string.durec_mobile_network_play_prompt), (dialog, which) -> {
                        OnlineMusicFragment.loaded = true;
                        startPlay(musicItem);
                        dialog.dismiss();
                        reportEvent("musicplay_nowifi_ok", null);
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        ToastUtil.showToastRes(R.string.durec_play_music_cancel);
                    });
                    reportEvent("musicplay_nowifi", null);
                    return;
                }

                startPlay(musicItem);
            } else {
                ToastUtil.showToastRes(R.string.durec_fail_play_music);
                reportPlayFail(String.valueOf(3));
            }
        } else {
            // Local items play without any network check.
            startPlay(musicItem);
        }
    }

    private void reportPlayClick() {
        String sourceTab = buildSourceTag();
        ReportUtils.reportKeyValue("trim_details", "music_select_play", sourceTab);
    }

    private void startPlay(AudioItem musicItem) {
        // This holder is registered for the path before load is called, so callbacks triggered by
        // the load update this row.
        player.playWithListener(musicItem.getName(), this);
        player.load(musicItem.getName());
    }

    @Override
    public void onLoading() {
        Logger.info(TAG, "player prepared." + musicItem.getDisplayName());
        setLoadingVisibility(playButton, playLoading, true);
    }

    @Override
    public void onStart() {
        Logger.info(TAG, "player start." + musicItem.getDisplayName());
        setLoadingVisibility(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_pause_selector);
        reportEvent("musicplay_success", MusicPickerActivity.selectedTab);
    }

    @Override
    public void onStop() {
        Logger.info(TAG, "player stop." + musicItem.getDisplayName());
        setLoadingVisibility(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_play_selector);
    }

    @Override
    public void onComplete() {
        Logger.info(TAG, "player complete." + musicItem.getDisplayName());
        setLoadingVisibility(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_play_selector);
    }

    @Override
    public void onError(String message, int type) {
        // Guards against an error arriving before bind has set musicItem.
        if (musicItem != null) {
            Logger.info(TAG, "player error." + musicItem.getDisplayName());
            setLoadingVisibility(playButton, playLoading, false);
            playButton.setImageResource(R.drawable.durec_music_select_play_selector);
            // Types 2, 7 and 8 skip the unsupported toast. Type 8 shows the download-failure toast
            // instead, and type 10 also sends the detailed format report. Every type is then
            // reported twice below.
            if (type != 2 && type != 7 && type != 8) {
                ToastUtil.showToastRes(R.string.durec_nonsupport_music);
                if (type == 10) {
                    reportPlayError(musicItem.getName(), message);
                }
            } else if (type == 8) {
                ToastUtil.showToastRes(R.string.durec_fail_download_music);
            }

            reportPlayFail(String.valueOf(type));
            reportPlayerError("pick music error:" + type + "_" + musicItem.getName());
        }
    }

    public void setListener(OnMusicSelectedListener listener) {
        this.listener = listener;
    }
}
