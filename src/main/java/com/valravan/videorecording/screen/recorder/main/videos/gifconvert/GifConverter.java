/*
 * Turns a time range of a video file into an animated GIF, using two threads joined by a bounded
 * queue. The decoder's callback thins its output buffers to one per frame interval and offers them
 * to frameQueue. The DrawingTask thread takes each buffer, releases it, reads a bitmap from its
 * BaseSurface and adds that bitmap to the GifEncoder. setInputPath and setOutputPath must come
 * before setTimeRange, prepare and start, since those use the decoder, encoder and output path.
 * Flags in DrawingTask, written from other threads, end the loop, and finishDrawing releases
 * everything and reports one listener outcome.
 */
package com.valravan.videorecording.screen.recorder.main.videos.gifconvert;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.main.gif.GifPreferences;
import com.valravan.videorecording.screen.recorder.main.gif.GifSizeHelper;
import com.valravan.videorecording.screen.recorder.main.gif.encoder.EncoderException;
import com.valravan.videorecording.screen.recorder.main.gif.encoder.GifEncoder;
import com.valravan.videorecording.screen.recorder.media.decoder.video.VideoDecoder;
import com.valravan.videorecording.screen.recorder.media.gles.BaseSurface;
import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 转换过程
 * Media Decoder – Buffer Queue - Surface Drawer(encoder)   将帧数据写入缓存, 由另一个线程读取编码
 */
public class GifConverter {

    private String outputPath;
    private int width;
    private int height;
    private long startTime;
    private long endTime;

    /**
     * Holds at most ten buffers, because the constructor sets capacity 10. The producer uses
     * offer, so a full queue drops frames rather than blocking the decoder callback.
     */
    private BlockingQueue<MediaBuffer> frameQueue;
    private DrawingTask drawingTask;
    private VideoDecoder decoder;
    private GifEncoder gifEncoder;
    private ConvertListener listener;

    /**
     * Milliseconds. It defaults to 100 and is replaced by GifPreferences.getDelay in
     * setOutputPath. It is both the GIF frame delay and the minimum spacing between sampled frames
     * in onBuffer, which keeps playback timing matched to sampling.
     */
    private int frameInterval = 100;

    public GifConverter() {
        frameQueue = new LinkedBlockingDeque<>(10);
    }

    /**
     * Each call replaces the decoder, and setTimeRange, prepare and start all use whichever
     * decoder is current.
     */
    public void setInputPath(String inputPath) {
        decoder = new VideoDecoder();
        decoder.prepare(inputPath);
    }

    public void setOutputPath(String outputPath) {
        gifEncoder = new GifEncoder();
        gifEncoder.setRepeat(0);
        frameInterval = GifPreferences.getDelay();
        gifEncoder.setDelay(frameInterval);
        gifEncoder.setQuality(GifPreferences.getQuality());
        this.outputPath = outputPath;
    }

    /**
     * Falls back to 240x240 when the decoder reports no track format, then lets GifSizeHelper pick
     * the output size. The same width and height later size the BaseSurface, so this must run
     * before DrawingTask.run.
     */
    private void configureSize() {
        MediaFormat format = decoder.getTrackFormat();
        int originWidth = 240;
        int originHeight = 240;
        if (format != null) {
            originWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            originHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        Pair<Integer, Integer> newSize = GifSizeHelper.computeSize(originWidth, originHeight);
        width = newSize.first;
        height = newSize.second;

        gifEncoder.setSize(width, height);

    }

    /**
     * Times are in milliseconds, while seek takes microseconds; for example 2000 ms becomes
     * 2,000,000. The millisecond values are kept for the progress calculation.
     */
    public void setTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;

        decoder.seek(startTime * 1000, endTime * 1000);
    }

    /**
     * configureSize runs before the thread starts so that run sees the final width and height.
     */
    public void prepare() {
        Logger.info("GifConverter", "prepare");
        configureSize();
        drawingTask = new DrawingTask();
        Thread task = new Thread(drawingTask, "Gif Convert");
        task.start();
    }

    /**
     * Runs on the drawing thread. It installs the callback and output surface, then returns the
     * decoder's configure result; false makes run report a failure.
     */
    private boolean startDecoding(Surface surface) {
        decoder.setCallback(new MediaDecoder.Callback() {
            // Zero means no frame has been kept yet, so the next buffer is accepted
            // unconditionally.
            private long lastTimeMs = 0;

            @Override
            public void onStarted(MediaDecoder decoder, boolean resumed) {
                Logger.info("GifConverter", "onDecodeStart");
            }

            @Override
            public void onStopped(MediaDecoder decoder, boolean paused) {
                Logger.info("GifConverter", "onDecodeStop");
            }

            @Override
            public void onError(MediaDecoder decoder, boolean isRestartRequired, Exception e) {
                Logger.info("GifConverter", "onDecodeError");
                // abort makes finishDrawing delete the output file and call onFailure.
                drawingTask.abort();
            }

            @Override
            public void onInputFormatReceived(MediaDecoder decoder, boolean fromCodec, MediaFormat format) {
                Logger.info("GifConverter", "onInputFormatReceived");
            }

            @Override
            public void onOutputFormatChanged(MediaDecoder decoder, boolean fromCodec, MediaFormat format) {
                Logger.info("GifConverter", "onOutputFormatReceived");
            }

            @Override
            public void onBuffer(MediaDecoder decoder, boolean fromCodec, MediaBuffer buffer) {
                // End-of-stream buffers carry no frame to draw; the end is signalled separately
                // through onEos.
                if ((buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    buffer.release();
                    return;
                }
                if (drawingTask != null && drawingTask.stopRequested) {
                    buffer.release();
                    return;
                }

                // Trace with frameInterval 100: a first frame at 1000 ms sets lastTimeMs to 1000,
                // a frame at 1040 (delta 40) is dropped, and a frame at 1100 is kept with
                // lastTimeMs now 1100. The mark advances by the interval, not to the frame time,
                // so after a kept frame at 1350 the mark is 1200 and a frame at 1380 also passes.
                if (lastTimeMs == 0) {
                    lastTimeMs = buffer.timestampUs / 1000;
                } else {
                    long delta = buffer.timestampUs / 1000 - lastTimeMs;
                    if (delta < frameInterval) {
                        buffer.release();
                        return;
                    }

                    lastTimeMs += frameInterval;


                }
                // offer never waits, and a buffer it rejects must be released here because nothing
                // else holds it.
                if (!frameQueue.offer(buffer)) {
                    buffer.release();
                }
            }

            @Override
            public void onEos(MediaDecoder decoder, boolean fromCodec) {
                Logger.info("GifConverter", "onDecodeReachEOS");
                // stop, unlike cancel, lets the drawing loop drain the queued frames before it
                // exits.
                drawingTask.stop();
            }
        });
        decoder.setSurface(surface);
        return decoder.configure();
    }

    /**
     * The encoder gets the output stream before the decoder starts producing frames.
     */
    public void start() {
        Logger.info("GifConverter", "start");
        try {
            // If the output file cannot be opened, neither encoder nor decoder starts and the
            // drawing task is aborted so the listener gets a failure.
            FileOutputStream out = new FileOutputStream(outputPath);
            gifEncoder.start(out);
            decoder.start();
        } catch (FileNotFoundException e) {
            if (drawingTask != null) {
                drawingTask.abort();
            }
            return;
        }
    }

    /**
     * Sets stopRequested and cancelled and cancels the encoder, so the run ends with onCancel and
     * the file deleted, unless abort has also forced a failure.
     */
    public void cancel() {
        if (drawingTask != null) {
            drawingTask.cancelDrawing();
        }
    }

    public void setListener(ConvertListener listener) {
        this.listener = listener;
    }

    /**
     * Consumer side of the pipeline, and the owner of the three end flags. stopRequested means
     * drain and then exit; cancelled means exit at the next check. forceFinish turns the outcome
     * into a failure.
     */
    class DrawingTask implements Runnable {
        private BaseSurface renderer;
        private boolean stopRequested = false;
        private boolean cancelled = false;
        private boolean forceFinish = false;

        public void stop() {
            stopRequested = true;
        }

        public void cancelDrawing() {
            stopRequested = true;
            cancelled = true;
            if (gifEncoder != null) {
                gifEncoder.cancel();
            }
        }

        /**
         * Also sets cancelled, so the loop exits promptly, and forceFinish takes precedence over
         * cancel in finishDrawing.
         */
        public void abort() {
            //do not add file to gallery
            forceFinish = true;
            cancelled = true;
        }

        @Override
        public void run() {
            Logger.info("GifConverter", "SurfaceDrawingTask start.");
            // An empty range would divide by zero in the progress formula, so it is reported as a
            // failure before any setup.
            if (endTime == startTime) {
                Logger.info("GifConverter", "range error");
                finishDrawing(0, true);
                return;
            }

            try {
                renderer = new BaseSurface(width, height);
                renderer.setEnabled(true);
            } catch (Exception e) {
                Logger.info("GifConverter", "init OutputSurface error");
                //error. can't continue.
                finishDrawing(0, true);
                return;
            }

            Surface surface = renderer.getSurface();
            if (surface == null) {
                Logger.info("GifConverter", "surface is null");
                //error. can't continue.
                finishDrawing(0, true);
                return;
            }

            // Decoder callbacks can only begin after this configure. Every early exit above passes
            // forceFinish true, so the output file is deleted and onFailure is sent.
            if (!startDecoding(surface)) {
                //error. can't continue.
                finishDrawing(0, true);
                return;
            }

            if (listener != null) {
                listener.onStart();
            }

            int frames = 0;
            while (true) {
                // Exits only once a stop has been requested and the queue is empty, so no sampled
                // frame is lost; a cancel exits even with frames left, and those are released
                // after the loop.
                if (stopRequested && frameQueue.size() == 0) {
                    break;
                }
                if (cancelled) {
                    break;
                }
                long time = 0;
                try {
                    // The 500 ms timeout makes the loop wake up and re-check the flags when the
                    // decoder is idle.
                    MediaBuffer buffer = frameQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (buffer == null) {
                        continue;
                    }

                    Logger.info("GifConverter", "buffer is taken");
                    // The timestamp is read before the buffer is released; it is used for
                    // progress.
                    time = buffer.timestampUs / 1000;
                    buffer.release(true);
                } catch (InterruptedException e) {
                    if (cancelled) {
                        break;
                    } else {
                        continue;
                    }
                }

                if (cancelled) {
                    break;
                }

                // A null bitmap is skipped and not counted, so it cannot make the conversion count
                // as a success.
                Bitmap bmp = renderer.getFrameBitmap();
                if (bmp == null) {
                    continue;
                }
                frames++;
                Logger.info("GifConverter", "bitmap:" + bmp);
                if (cancelled) {
                    break;
                }

                try {
                    gifEncoder.addFrame(bmp);
                } catch (EncoderException ee) {
                    Logger.info("GifConverter", "" + ee);
                    // An encoder error ends the run as a failure.
                    abort();
                }

                if (cancelled) {
                    break;
                }

                if (listener != null) {
                    if (endTime == startTime) {
                        Logger.info("GifConverter", "range error");
                        break;
                    }
                    // Computed in long arithmetic before the cast: with startTime 1000, endTime
                    // 5000 and a frame at 3000 ms, this gives 100*2000/4000 = 50.
                    int progress = (int) (100 * (time - startTime) / (endTime - startTime));
                    listener.onProgress(progress);
                }
            }


            // A final 100 is sent only when frames were written and the run was not cancelled.
            if (frames > 0 & !cancelled && listener != null) {
                listener.onProgress(100);
            }

            // Buffers still queued after a cancel are released, so none stay held from the
            // decoder.
            if (frameQueue.size() > 0) {
                for (MediaBuffer buffer : frameQueue) {
                    buffer.release();
                }
            }
            frameQueue.clear();

            // forceFinish is set only through abort, on a decoder, encoder or output file error.
            finishDrawing(frames, forceFinish);

            Logger.info("GifConverter", "SurfaceDrawingTask end.");
        }

        /**
         * Releases the renderer (null on early exits), the decoder and the encoder, then sends
         * exactly one outcome. forceFinish means failure, then cancelled means cancel, then one or
         * more frames means success with a media scan, and zero frames means failure. Every
         * outcome except success deletes the file, and without a listener the file is neither
         * deleted nor scanned.
         */
        private void finishDrawing(int frames, boolean forceFinish) {
            Logger.info("GifConverter", "onSurfaceDrawingFinish");

            if (renderer != null) {
                renderer.release();
            }
            decoder.release();
            gifEncoder.release();

            if (listener != null) {
                if (forceFinish) {
                    FileHelper.deleteFile(new File(outputPath));
                    listener.onFailure();
                } else if (cancelled) {
                    FileHelper.deleteFile(new File(outputPath));
                    listener.onCancel();
                } else if (frames > 0) {
                    FileHelper.scanFile(outputPath);
                    listener.onSuccess();
                } else {
                    FileHelper.deleteFile(new File(outputPath));
                    listener.onFailure();
                }
            }
        }
    }

    /**
     * onStart and onProgress come from run, and the final callback comes from finishDrawing, all
     * on the "Gif Convert" thread, not the caller's thread.
     */
    public interface ConvertListener {
        public void onStart();

        public void onProgress(int progress);

        public void onCancel();

        public void onSuccess();

        public void onFailure();
    }
}
