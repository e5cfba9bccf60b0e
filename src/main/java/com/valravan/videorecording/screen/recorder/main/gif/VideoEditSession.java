/*
 * Runs a time-limited GIF capture: a GifRecorder delivers Bitmaps, a FrameWriter thread queues
 * them and feeds a GifEncoder writing to outputPath, and a handler drives ticks, the time limit
 * and listener callbacks. status must be 1 for prepare and setReservedHeight and 2 for start, and
 * is 3 while recording; checkStatus throws on any mismatch. Stopping, by stop() or after
 * maxDuration, halts capture, then the writer drains its queue, finishes the file and reports it
 * saved or failed.
 */
package com.valravan.videorecording.screen.recorder.main.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.gif.encoder.EncoderException;
import com.valravan.videorecording.screen.recorder.main.gif.encoder.GifEncoder;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

public class VideoEditSession {
    private static final String TAG = "GifRecorder";

    public interface GifRecorderListener {
        void onError(int error);

        void onProgress(int progress);

        void onSaved(String path, Bitmap bitmap);

        void onStarted();

        void onStopped();

        void onTick(int i);
    }

    private int frameCount;
    private long startTime;
    private int status = 0;
    private GifRecorder capturer;
    private int frameDelay = 300;
    private int maxDuration = 10000;
    private String outputPath;
    private FrameWriter frameWriter;
    private GifRecorderListener listener;
    private int reservedHeight = 12;
    /**
     * Bound to the looper of the thread that builds the session: what 1 stops recording, 2 is a
     * tick, 4 reports encoding progress, 5 reports the saved file and 6 reports failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            long diff;
            switch (msg.what) {
                case 1:
                    // Clearing pending stop messages keeps the time-limit message from stopping a
                    // second time after a manual stop.
                    removeMessages(2);
                    removeMessages(1);
                    if (capturer != null) {
                        capturer.stop();
                    }
                    if (workerHandler != null) {
                        workerHandler.getLooper().quitSafely();
                    }
                    if (frameWriter != null) {
                        frameWriter.stop();
                    }
                    status = 1;
                    if (listener != null) {
                        listener.onStopped();
                    }
                    return;
                case 2:
                    if (listener != null) {
                        listener.onTick(frameCount);
                    }
                    frameCount++;
                    // Tick n is due at startTime + n*maxDuration/100, so 100 ticks span the limit
                    // and lateness does not add up. With maxDuration 10000, if frameCount becomes
                    // 3 at startTime+310, the next tick is due at 300, giving -10, which is
                    // clamped to 5 ms.
                    diff = (long) (frameCount * maxDuration);
                    long now = System.currentTimeMillis();
                    int delay = (int) ((diff / 100) + startTime - now);
                    if (delay < 5) {
                        delay = 5;
                    }
                    sendEmptyMessageDelayed(2, (long) delay);
                    return;
                case 4:
                    if (listener != null) {
                        if (pendingFrames == 0) {
                            listener.onProgress(0);
                            return;
                        }
                        // Written frames as a share of all frames added, capped at 99: 30 of 40
                        // gives 75.
                        listener.onProgress(Math.min((writtenFrames * 100) / pendingFrames, 99));
                        return;
                    }
                    return;
                case 5:
                    if (listener != null) {
                        listener.onSaved(outputPath, lastBitmap);
                        return;
                    }
                    return;
                case 6:
                    if (listener != null) {
                        listener.onError(1);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    private Bitmap lastBitmap;
    /**
     * Set by the writer once the file is finished or deleted, or by a failed start.
     */
    private volatile boolean finished;

    /**
     * Producer-consumer pair: addFrame is called from the capturer's frame callback, run() works
     * on its own thread, and the frames list is the monitor both lock.
     */
    private class FrameWriter implements Runnable {
        final LinkedList<Bitmap> frames = new LinkedList();
        GifEncoder encoder;
        volatile boolean running;
        boolean writeFailed;

        FrameWriter(GifEncoder encoder) {
            this.encoder = encoder;
            this.running = true;
        }

        void addFrame(Bitmap bitmap) {
            // Frames offered after stop or trimQueue are dropped.
            if (this.running) {
                pendingFrames++;
                synchronized (this.frames) {
                    this.frames.add(bitmap);
                    this.frames.notifyAll();
                }
            }
        }

        void stop() {
            this.running = false;
        }

        void trimQueue() {
            synchronized (this.frames) {
                // Keeps the oldest two thirds, rounded down, and stops intake: 10 queued frames
                // keep 6.
                int trimSize = this.frames.size() * 2 / 3;
                while (this.frames.size() > trimSize) {
                    this.frames.removeLast();
                }
                this.running = false;
            }
        }

        public void run() {
            // Exits only when the queue is empty and running is false, so frames queued before a
            // stop are still encoded.
            while (true) {
                Bitmap bitmap;
                synchronized (this.frames) {
                    if (this.frames.size() == 0) {
                        if (this.running) {
                            try {
                                // The timed wait lets the loop notice a stop within 100 ms, since
                                // stop() does not notify.
                                this.frames.wait(100);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        } else {
                            break;
                        }
                    }
                    Logger.info(VideoEditSession.TAG, "addFrame:" + this.frames.size());
                    bitmap = this.frames.removeFirst();
                }
                int iconWidth = DuRecorderApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.durec_cn_icon_size);
                // Each frame overwrites the square thumbnail, so onSaved receives one made from
                // the last frame taken.
                lastBitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconWidth, false);
                writtenFrames++;
                // Progress is only reported while draining after a stop.
                if (!this.running) {
                    handler.sendEmptyMessage(4);
                }
                try {
                    this.encoder.addFrame(bitmap);
                } catch (EncoderException e) {
                    Logger.info(VideoEditSession.TAG, e + "");
                    // An encoder error fails the file, but the loop keeps draining so the queue
                    // still empties.
                    writeFailed = true;
                }
            }
            VideoEditSession.this.encoder.finish();
            // At least three frames taken and no encoder error count as success; otherwise the
            // partial file is deleted.
            if (writtenFrames > 2 && !writeFailed) {
                handler.sendEmptyMessage(5);
                FileHelper.scanFile(outputPath);
            } else {
                new File(outputPath).delete();
                handler.sendEmptyMessage(6);
            }
            // Counters are reset for the next recording.
            pendingFrames = 0;
            writtenFrames = 0;
            finished = true;
            Logger.info(VideoEditSession.TAG, "finish");
        }
    }

    private int pendingFrames = 0;
    private int writtenFrames = 0;
    private Handler workerHandler;
    private GifEncoder encoder = new GifEncoder();

    public VideoEditSession(Context context) {
        // status starts at 1, so prepare, or setReservedHeight before it, is the first allowed
        // call.
        this.encoder.setRepeat(0);
        this.capturer = new GifRecorder(context);
        this.status = 1;
    }

    private void checkStatus(int status) {
        if (this.status != status) {
            throw new IllegalStateException("Current status is:" + this.status + " which not match " + status);
        }
    }

    public void prepare(String path, int width, int height) {
        checkStatus(1);
        this.outputPath = path;
        this.capturer.setSize(width, height);
        // Encoded frames are reservedHeight shorter than captured ones: 320x568 with the default
        // 12 gives 320x556.
        this.encoder.setSize(width, height - this.reservedHeight);
        this.frameDelay = GifPreferences.getDelay();
        this.encoder.setDelay(this.frameDelay);
        this.encoder.setQuality(GifPreferences.getQuality());
        this.capturer.setDelay(this.frameDelay);
        this.status = 2;
    }

    public void start() throws FileNotFoundException {
        checkStatus(2);
        // If the encoder cannot open the output, the session returns to status 1, is marked
        // finished and FileNotFoundException is thrown.
        if (this.encoder.start(this.outputPath)) {
            HandlerThread thread = new HandlerThread("gif");
            thread.start();
            this.workerHandler = new Handler(thread.getLooper());
            this.finished = false;
            // The writer thread runs before any frame can arrive; capture starts 200 ms later on
            // the worker thread.
            this.frameWriter = new FrameWriter(this.encoder);
            new Thread(this.frameWriter, "Gif Recorder").start();
            this.capturer.setEncodeListener(new SurfaceImageReader.ImageFrameListener() {
                public void onFrame(Bitmap bitmap) {
                    VideoEditSession.this.frameWriter.addFrame(bitmap);
                }

                // Dropping a third of the queue releases those frames, then stop() ends the
                // session through the main handler.
                public void onOutOfMemory() {
                    VideoEditSession.this.frameWriter.trimQueue();
                    VideoEditSession.this.stop();
                    Logger.info(VideoEditSession.TAG, "oom, stop");
                }
            }, this.workerHandler);
            this.workerHandler.postDelayed(new Runnable() {
                public void run() {
                    VideoEditSession.this.capturer.startRecording();
                }
            }, 200);
            this.status = 3;
            if (this.listener != null) {
                this.listener.onStarted();
            }
            this.frameCount = 0;
            this.startTime = System.currentTimeMillis();
            this.handler.sendEmptyMessage(2);
            // This stop message fires after maxDuration unless a manual stop removes it first.
            this.handler.sendEmptyMessageDelayed(1, (long) this.maxDuration);
            return;
        }
        this.finished = true;
        this.status = 1;
        throw sneakyThrow(new FileNotFoundException());
    }

    public void setReservedHeight(int reservedHeight) {
        checkStatus(1);
        this.reservedHeight = reservedHeight;
        // The value is also handed to the capturer through setQuality.
        this.capturer.setQuality(reservedHeight);
    }

    public void stop() {
        // Only acts while recording, and stops asynchronously, so onStopped arrives later through
        // the handler.
        if (this.status == 3) {
            this.handler.sendEmptyMessage(1);
        }
    }

    public boolean isRecording() {
        // Becomes false as soon as a stop or trim clears running, even while queued frames are
        // still being encoded; isFinished reports when the file is done.
        if (this.frameWriter == null) {
            return false;
        }
        return this.frameWriter.running;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setListener(GifRecorderListener listener) {
        this.listener = listener;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
