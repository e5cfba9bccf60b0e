/*
 * Obtains microphone access and, on success, keeps an opened audio recorder in a static field that
 * getRecorder hands out later. On API 23 and up it goes through the runtime permission request;
 * below that it probes on a background thread, and if the device-level check fails it shows a
 * no-permission dialog through DialogActivity and retries opening the recorder once the dialog is
 * ready. Each outcome reaches the caller's AudioPermissionCallback on the main thread through
 * notifyGranted, notifyFailure or notifyDismissed, and every failure is also reported with its
 * code. The recorder stays open until releaseRecorder runs or a later attempt replaces it.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.daldato.DXStatService.utils.NetworkInfoUtils;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordFactory;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordWrapper;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;

public class AudioPermissionRequester {

    /**
     * Holds the recorder opened by the latest successful attempt, or null after release or a
     * failed creation; both request paths write it and getRecorder reads it.
     */
    private static AudioRecordWrapper audioRecorder;

    /**
     * Passes null sample rates, so createAudioRecorder falls back to
     * MediaRecordParams.getAudioSampleRate().
     */
    public static void requestPermission(Context context, AudioPermissionCallback callback, String source) {
        requestPermission(null, context, callback, source);
    }

    /**
     * Chooses the path by API level, since runtime permission requests exist from API 23; older
     * releases instead probe by opening a recorder. The source tag is forwarded only on the
     * runtime path.
     */
    public static void requestPermission(int[] sampleRates, Context context, AudioPermissionCallback audioPermissionCallback, String source) {
        if (Build.VERSION.SDK_INT >= 23) {
            requestRuntimePermission(sampleRates, context, audioPermissionCallback, source);
        } else {
            requestPermissionCompat(sampleRates, context, audioPermissionCallback);
        }
    }

    /**
     * Does its checking and recorder creation on a background thread and reports back only through
     * the notify helpers, which post to the main thread.
     */
    private static void requestPermissionCompat(final int[] sampleRates, final Context context, final AudioPermissionCallback audioPermissionCallback) {
        ThreadUtils.runOnBackground(new Runnable() {
            public void run() {
                // Drops any recorder from an earlier attempt before opening a new one, so two
                // recorders are not held at once.
                releaseRecorder();
                // hasPermissionOnDevice stacks the channel handler's own check on the runtime,
                // app-op and permission-controller checks, so any of them failing leads to the
                // dialog branch.
                if (PermissionChecker.hasPermissionOnDevice(context, "android.permission.RECORD_AUDIO")) {
                    audioRecorder = createAudioRecorder(sampleRates);
                    if (audioRecorder != null) {
                        notifyGranted(audioPermissionCallback);
                    } else {
                        // Code 0 means the permission looked granted but no recorder could be
                        // opened; reportRecordAudioFailure files it under other.
                        notifyFailure(audioPermissionCallback, 0);
                    }
                } else {
                    // Runs once DialogActivity has the dialog ready; it retries opening the
                    // recorder and shows the dialog only if that retry fails too.
                    DialogActivity.DialogReadyCallback dialogReadyCallback = new DialogActivity.DialogReadyCallback() {
                        public void onDialogReady(CustomDialog customDialog) {
                            // Waits the channel handler's delay, if positive, before retrying; an
                            // interrupt only cuts the wait short and the retry still happens.
                            long delayMillis = ChannelManager.getHandler().getDelay();
                            if (delayMillis > 0) {
                                try {
                                    Thread.sleep(delayMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            audioRecorder = AudioPermissionRequester.createAudioRecorder(sampleRates);
                            if (audioRecorder != null) {
                                // On success the dialog activity is told to quit through a
                                // broadcast tagged dialog_act, and the dialog is never shown.
                                QuitBroadcastActivity.sendQuitIncludeBroadcast("dialog_act");
                                AudioPermissionRequester.notifyGranted(audioPermissionCallback);
                            } else {
                                // The dialog is shown from the main thread, where Android UI calls
                                // belong, and the shown event is reported.
                                ThreadUtils.runOnMainThread(ShowDialogRunnable.create(customDialog));
                                AudioPermissionRequester.reportNoAudioPermissionShown();
                            }
                        }
                    };
                    CustomDialog.CustomDialogBuilder dialogBuilder = createNoPermissionDialog(context, audioPermissionCallback);
                    // The user's choice in this dialog is resolved by the listeners from
                    // createNoPermissionDialog.
                    DialogActivity.show(context, dialogBuilder, false, true, dialogReadyCallback, "无录音权限提示对话框");
                }
            }
        });
    }

    /**
     * A grant still has to open a recorder to count as success, otherwise it fails with code 0; a
     * refusal fails with code 3.
     */
    private static void requestRuntimePermission(final int[] sampleRates, final Context context, final AudioPermissionCallback audioPermissionCallback, String source) {
        PermissionRequester.PermissionCallback permissionCallback = new PermissionRequester.PermissionCallback() {
            public void onResult(boolean granted) {
                if (granted) {
                    releaseRecorder();
                    audioRecorder = AudioPermissionRequester.createAudioRecorder(sampleRates);
                    if (audioRecorder != null) {
                        notifyGranted(audioPermissionCallback);
                    } else {
                        notifyFailure(audioPermissionCallback, 0);
                    }
                } else {
                    notifyFailure(audioPermissionCallback, 3);
                }
            }
        };
        PermissionRequester.requestPermission(context, permissionCallback, source, new String[]{"android.permission.RECORD_AUDIO"});
    }

    /**
     * Positive dismisses and tries the settings page: notifyDismissed if it opened, failure 2 if
     * not, and the ok event is reported either way. Negative goes through cancel so the cancel
     * listener reports failure 1.
     */
    private static CustomDialog.CustomDialogBuilder createNoPermissionDialog(final Context context, final AudioPermissionCallback audioPermissionCallback) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // dismiss rather than cancel, so the cancel listener's failure 1 is not also
                    // sent.
                    dialogInterface.dismiss();
                    if (ChannelManager.getHandler().openPermissionSettings(context)) {
                        notifyDismissed(audioPermissionCallback);
                    } else {
                        notifyFailure(audioPermissionCallback, 2);
                    }
                    AudioPermissionRequester.reportNoAudioPermissionOk();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialogInterface.cancel();
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                notifyFailure(audioPermissionCallback, 1);
            }
        };
        return PermissionDialogs.createMicrophoneDialog(context, onClickListener, onCancelListener);
    }

    /**
     * Does nothing when no recorder is held; otherwise releases it and clears the field so
     * getRecorder returns null.
     */
    public static void releaseRecorder() {
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    private static void reportNoAudioPermissionShown() {
        ReportUtils.reportKeyValue("record_details", "noaudioperm_show", null);
    }

    private static void reportNoAudioPermissionOk() {
        ReportUtils.reportKeyValue("record_details", "noaudioperm_ok", null);
    }

    /**
     * Maps the code to a label (1 refuse, 2 failopen, anything else other) and appends network
     * type and operator, so code 3 gives a value starting other_. It also files a RuntimeException
     * naming the code.
     */
    private static void reportRecordAudioFailure(int code) {
        String label;
        if (code == 1) {
            label = "refuse";
        } else if (code == 2) {
            label = "failopen";
        } else {
            label = "other";
        }
        ReportUtils.reportKeyValue("record_details", "record_audio_fail", label + "_" + NetworkInfoUtils.getNetworkType(DuRecorderApplication.getAppContext()) + "_" + NetworkInfoUtils.getOperatorName(DuRecorderApplication.getAppContext()));
        ReportUtils.reportError(new RuntimeException("start audio failed " + code));
    }

    /**
     * With no rates it asks getAvailableAudioRecord for the configured sample rate; with rates it
     * lets findAudioRecord try each given rate against the candidate list {1, 2}. A null return
     * means nothing could be opened.
     */
    private static AudioRecordWrapper createAudioRecorder(int[] sampleRates) {
        if (sampleRates == null || sampleRates.length <= 0) {
            return AudioRecordFactory.getAvailableAudioRecord(MediaRecordParams.getAudioSampleRate(), 1, 2048, true);
        }
        return AudioRecordFactory.findAudioRecord(sampleRates, new int[]{1, 2}, 2048, true);
    }

    /**
     * Returns whatever the latest successful request left, or null; nothing is re-checked here.
     */
    public static AudioRecordWrapper getRecorder() {
        return audioRecorder;
    }

    /**
     * Posts onGranted to the main thread; a null callback is skipped.
     */
    private static void notifyGranted(final AudioPermissionCallback audioPermissionCallback) {
        if (audioPermissionCallback != null) {
            ThreadUtils.runOnMainThread(SuccessRunnable.create(audioPermissionCallback));
        }
    }

    /**
     * Unlike the other notifiers, this reports the failure even when the callback is null.
     */
    private static void notifyFailure(final AudioPermissionCallback audioPermissionCallback, final int code) {
        if (audioPermissionCallback != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                public void run() {
                    audioPermissionCallback.onFailed(code);
                }
            });
        }
        reportRecordAudioFailure(code);
    }

    /**
     * Posts onDismissed to the main thread; it is sent when the settings page opened, not when the
     * permission was granted.
     */
    private static void notifyDismissed(final AudioPermissionCallback audioPermissionCallback) {
        if (audioPermissionCallback != null) {
            ThreadUtils.runOnMainThread(DismissRunnable.create(audioPermissionCallback));
        }
    }

    /**
     * Results arrive on the main thread. onFailed codes: 0 recorder could not be opened, 1 dialog
     * cancelled, 2 settings page could not be opened, 3 runtime request refused.
     */
    public interface AudioPermissionCallback {
        void onDismissed();

        void onFailed(int code);

        void onGranted();
    }
}
