/*
 * Records the screen from a MediaProjection into an MP4 file using MediaRecorder with a surface
 * video source and optional mic audio. prepare() builds the recorder and its input Surface.
 * start() mirrors the screen onto that surface through a virtual display and starts a one-second
 * tick. stop() releases everything and renames the temp recording to the output path. Calls must
 * follow the order setPath, prepare, start, then stop. Errors from any stage go through
 * notifyError, which reports only the first one and keeps a failed recording from being renamed.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.MessagePoller;

import java.io.File;
import java.io.IOException;

public class ScreenRecorder {

    private int width;
    private int height;
    private int densityDpi;
    private int bitRate;
    private int frameRate;
    private boolean audioEnabled = false;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    private RecorderCallback listener;
    private Surface surface;

    private String outputPath;
    private String tempPath;
    private long elapsedMillis = 0;
    private MessagePoller scheduler = new MessagePoller();
    /**
     * start() sets the delay to 0 before scheduling, and each poll resets it to 1000 ms. onTick
     * therefore reports 0, 1000, 2000 and so on. The poll returns false while recording and true
     * once recording is false.
     */
    private MessagePoller.PollTask tickTask = new MessagePoller.PollTask(1000, 200) {
        @Override
        public boolean poll(Object args) {
            setDelayMillis(1000L);
            if (recording) {
                if (listener != null) {
                    listener.onTick(elapsedMillis);
                }
                elapsedMillis += 1000L;
                return false;
            } else {
                return true;
            }
        }
    };
    /**
     * Volatile, so isPaused can be read from other threads. recording and failed are only touched
     * without synchronization.
     */
    private volatile boolean paused;
    private boolean recording = false;
    /**
     * Set by the first notifyError and never cleared, so it blocks the rename in stop() for the
     * rest of this instance's life.
     */
    private boolean failed = false;

    public ScreenRecorder(MediaProjection projection, int width, int height, int densityDpi, int bitRate, int frameRate) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }

    public void setPath(String path) {
        this.outputPath = path;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * If the first recorder yields no surface, the retry lowers the frame rate by one, for example
     * from 30 to 29, which also changes the temp file name. A failure on that retry propagates to
     * the caller. Error and info events, including max duration and max file size, are all routed
     * to notifyError.
     */
    public boolean prepare() {
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalStateException("You must set path first!");
        }
        initRecorder();
        try {
            surface = recorder.getSurface();
        } catch (Exception ignored) {
        }
        if (surface == null) {
            // Retry once with a lower frame rate
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
            frameRate--;
            initRecorder();
            surface = recorder.getSurface();
        }

        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                notifyError(new RuntimeException("MediaRecorder error " + what + " " + extra));
            }
        });
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    notifyError(new RuntimeException("MediaRecorder reach max duration."));
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    notifyError(new RuntimeException("MediaRecorder reach max file size."));
                }
            }
        });

        return true;
    }

    /**
     * The setter order follows MediaRecorder's state machine. Sources are set before the output
     * format, encoders and their settings after it, and the output file and prepare() last. Any
     * previous recorder is released first. Checked exceptions are rethrown unchecked through
     * sneakyThrow.
     */
    private void initRecorder() {
        try {
            if (recorder != null) {
                recorder.release();
            }

            recorder = new MediaRecorder();
            recorder.reset();
            if (audioEnabled) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (audioEnabled) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(128 * 1000);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioChannels(1);
            }
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoFrameRate(this.frameRate);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncodingBitRate(this.bitRate);

            tempPath = buildTempPath(this.outputPath);
            File mFile = new File(tempPath);
            FileUtils.ensureDirectory(mFile.getParent());
            // Removes any leftover temp file with the same name, so the recording starts from an
            // empty file.
            FileUtils.deleteRecursively(mFile);

            recorder.setOutputFile(tempPath);
            recorder.prepare();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // The temp file sits in a hidden ".recording" folder beside the output and is named after the encoder settings
    private String buildTempPath(String outputPath) {
        // For example, output /sdcard/Movies/clip.mp4 at 720×1280 and 30 fps with audio gives
        // /sdcard/Movies/.recording/clip_basic_vi_720_1280_30_au_44100_1.rec. The last four
        // characters of the file name are dropped whatever they are.
        StringBuilder sb = new StringBuilder("");
        sb.append("_basic");
        sb.append("_vi_").append(this.width).append("_").append(this.height)
        .append("_").append(this.frameRate);
        if (audioEnabled) {
            sb.append("_au_").append(44100)
            .append("_").append(1);
        }
        File file = new File(outputPath);
        String parent = file.getParent() + File.separator + ".recording";
        FileUtils.ensureDirectory(parent);
        return parent + File.separator + file.getName().substring(0, file.getName().length() - ".mp4".length()) + sb.toString()
                + ".rec";
    }

    /**
     * A second call while recording does nothing. The virtual display is created before
     * recorder.start so frames reach the surface. If recording fails to start, recording stays
     * false, no tick is scheduled, and a later stop() will not rename the file.
     */
    public void start() {
        if (this.recorder == null) {
            throw new IllegalStateException("You must prepare first!");
        }
        if (recording) {
            return;
        }
        elapsedMillis = 0;
        paused = false;
        virtualDisplay = this.projection.createVirtualDisplay("ScreenSharingDemo",
                width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
        try {
            recorder.start();
            // A missing temp file right after start is treated as a start failure.
            boolean result = FileUtils.fileExists(tempPath);
            if (!result) {
                MediaLog.logInfo("appSmRec", "record start, file not exist");
                throw new Exception("error_file_not_exist");
            }
        } catch (Exception e) {
            notifyError(new Exception("MediaRecorder start failed", e));
            return;
        }
        if (listener != null) {
            // onStart is called before recording becomes true, so at that moment the recorder
            // still reports not recording.
            listener.onStart(this);
        }
        recording = true;
        tickTask.setDelayMillis(0L);
        scheduler.schedule(tickTask);
    }

    /**
     * The tick is cancelled first so no onTick follows onStop. A failing recorder.stop() during a
     * recording is reported as an error, and the display and surface are still released. Any
     * existing output file is deleted, and the temp file is renamed only if a recording ran and no
     * error was reported.
     */
    public void stop() {
        scheduler.cancel(tickTask);

        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                if (recording) {
                    notifyError(new Exception("MediaRecorder stop failed", e));
                }
            }
            recorder.release();
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }

        if (recording) {
            recording = false;
            if (!TextUtils.isEmpty(outputPath) && !TextUtils.isEmpty(tempPath)) {
                FileUtils.deleteRecursively(new File(outputPath));
                if (!failed) {
                    if (FileUtils.renameFile(tempPath, outputPath)) {
                        if (listener != null) {
                            listener.onStop(this);
                        }
                        FileUtils.deleteRecursively(new File(tempPath));
                    } else {
                        notifyError(new IOException("MediaRecorder error renameFile failed. " +
                                "<tmp file(" + tempPath + ")" + (new File(tempPath).exists() ? "" : " not") + " exists>"));
                    }
                }
            }
        }
    }

    /**
     * Only has an effect on API level 24 and above, where MediaRecorder supports pause. On older
     * devices it does nothing. The tick is cancelled, but elapsedMillis keeps its value.
     */
    public void pause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.paused = true;
            if (recorder != null) {
                recorder.pause();
                if (this.listener != null) {
                    listener.onPause(this);
                }
            }
            scheduler.cancel(tickTask);
        }
    }

    /**
     * Rescheduling keeps the 1000 ms delay set by the last poll, so ticks continue from the stored
     * elapsed time about a second after resuming.
     */
    public void resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recorder != null) {
                recorder.resume();
                if (this.listener != null) {
                    listener.onResume(this);
                }
            }
            scheduler.schedule(tickTask);
            this.paused = false;
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Only the first error is reported. If the temp file is under 5 × 1024 = 5120 bytes at that
     * moment, it is deleted as well.
     */
    private void notifyError(Exception e) {
        if (!failed) {
            failed = true;
            if (listener != null) {
                listener.onError(this, e);
            }
            if (!TextUtils.isEmpty(tempPath) && new File(tempPath).length() < 5 * 1024) {
                FileUtils.deleteRecursively(new File(tempPath));
            }
        }
    }

    public void setListener(RecorderCallback listener) {
        this.listener = listener;
    }

    /**
     * At call sites T is inferred as RuntimeException, so a checked Throwable is thrown without
     * being declared. The return type only lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public interface RecorderCallback {
        void onTick(long elapsed);

        void onStart(ScreenRecorder recorder);

        void onError(ScreenRecorder recorder, Exception e);

        void onStop(ScreenRecorder recorder);

        void onPause(ScreenRecorder recorder);

        void onResume(ScreenRecorder recorder);
    }
}
