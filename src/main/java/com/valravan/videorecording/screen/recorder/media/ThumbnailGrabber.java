/*
 * Decodes single frames of a video file into Bitmaps at a requested size. A VideoDecoder is seeked
 * to the wanted time and renders into the Surface of a DrawWrapper, whose own thread reads the
 * drawn frame back as a Bitmap on request. The decoder callback pauses after each output buffer
 * and reports the outcome through an integer state guarded by stateLock, which waitForFrame blocks
 * on. Size options (scale, max small side, max side, grabInto) may be set before the source; only
 * the last one is then kept, and it is applied once the decoder reports the video size. Call
 * setDataSource, then getThumbnailAt as often as needed, then release.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.gles.BaseSurface;
import com.valravan.videorecording.screen.recorder.media.decoder.video.VideoDecoder;
import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 获取视频缩略图
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ThumbnailGrabber {

    private DrawWrapper drawWrapper;
    private VideoDecoder decoder;
    private String path;
    private FileDescriptor fileDescriptor;
    private Size videoSize;

    /**
     * Sync-frame timestamps from the analyzer, or all frame timestamps when the track has no sync
     * list; stays null when frame scanning is skipped or neither list exists, which makes every
     * accurate seek flush.
     */
    private long[] frameTimes;

    /**
     * Pending size requests, where -1 (or null for grabSize) means unset. They hold a value only
     * while the video size is unknown, and updateVideoSize replays whichever one is set.
     */
    private float grabScale = -1.0f;

    private int maxSmallWidth = -1;
    private int maxSize = -1;

    private Size grabSize = null;
    private ScaleTypeUtils.ScaleType scaleMode = ScaleTypeUtils.ScaleType.UNKNOWN;

    /**
     * Output size of the drawing surface; -1 until updateVideoSize defaults it to the video size,
     * and rounded up to a multiple of 16 whenever it is computed from a size request.
     */
    private int grabWidth = -1;
    private int grabHeight = -1;

    /**
     * Guards decoder, drawWrapper and the size fields. setupDecoder holds it while the setters
     * reached through updateVideoSize take it again, which reentrant Java monitors allow.
     */
    private final Object lock = new Object();

    // -1: waiting, 0: end of stream, 1: frame ready, 2: released, 3: error
    private int state = -1;
    /**
     * Guards state; waitForFrame waits on it and setState notifies it. Once state is 2, setState
     * ignores further changes, so only setupDecoder can bring it back to -1.
     */
    private final Object stateLock = new Object();

    private boolean skipFrameScan = false;
    private final Object thumbnailLock = new Object();

    /**
     * Timestamp of the last buffer the decoder delivered; seekDecoder uses it to decide whether an
     * accurate seek can continue without a flush.
     */
    private long lastSampleTime = -1L;

    public void setSkipFrameScan(boolean skip) {
        skipFrameScan = skip;
    }

    /**
     * 设置视频文件地址
     */
    public void setDataSource(String path) {
        synchronized (lock) {
            this.path = path;
            fileDescriptor = null;
            checkSource();
        }
    }

    /**
     * 设置视频文件
     */
    public void setDataSource(FileDescriptor fd) {
        synchronized (lock) {
            this.fileDescriptor = fd;
            this.path = null;
            checkSource();
        }
    }

    /**
     * Throws when frame-time loading fails (unless it is skipped via setSkipFrameScan) or when
     * setupDecoder fails. A loading failure short-circuits the ||, so the decoder is then not set
     * up at all. The IOException is thrown unchecked through sneakyThrow, so callers are not
     * forced to catch it.
     */
    private void checkSource() {
        boolean success = !skipFrameScan && !loadFrameTimes();
        success = success || !setupDecoder();
        if (success) {
            throw sneakyThrow(new IOException("Video " + (path != null ? path : fileDescriptor) + " cannot be parsed."));
        }
    }

    /**
     * 设置缩放系数
     */
    public void setGrabScale(float scale) {
        if (scale <= 0) {
            return;
        }
        synchronized (lock) {
            if (videoSize == null) {
                this.grabScale = scale;
                this.maxSmallWidth = this.maxSize = -1;
                this.grabWidth = this.grabHeight = -1;
                this.grabSize = null;
                return;
            }

            // The scaled size is rounded up to a multiple of 16 by adding 15 and clearing the low
            // four bits: 1280x720 at 0.3 gives 384x216, stored as 384x224.
            int w = (int) (videoSize.getWidth() * scale);
            int h = (int) (videoSize.getHeight() * scale);
            this.grabWidth = (w + 15) & ~15;
            this.grabHeight = (h + 15) & ~15;

            // With a live decoder, the surface is rebuilt at the new size; a failure there reaches
            // the caller as an IOException.
            if (decoder != null && !updateDrawWrapper()) {
                throw sneakyThrow(new IOException("Scale " + scale + " cannot be set"));
            }
            MediaLog.logInfo("dtgr", "[setGrabScale]: " + this.grabWidth + "x" + this.grabHeight);
        }
    }

    /**
     * 设置视频最小边上的缩略图的最大宽度
     */
    public void setMaxSmallWidth(int maxSmallWidth) {
        if (maxSmallWidth < 0) {
            return;
        }
        synchronized (lock) {
            if (videoSize == null) {
                this.maxSmallWidth = maxSmallWidth;
                this.maxSize = -1;
                this.grabScale = -1.0f;
                this.grabWidth = this.grabHeight = -1;
                this.grabSize = null;
                return;
            }

            int w = videoSize.getWidth();
            int h = videoSize.getHeight();

            // Only shrinks: when the smaller side is already within the limit, the grab size is
            // left as it is. Example: 1920x1080 with a limit of 360 clamps the height (w > h) to
            // 360, the width becomes 640, and the result is stored as 640x368.
            int smallWidth = Math.min(w, h);
            if (smallWidth > maxSmallWidth) {
                computeGrabSize(w, h, maxSmallWidth, w > h);

                if (decoder != null && !updateDrawWrapper()) {
                    throw sneakyThrow(new IOException("Max small width " + maxSmallWidth + " cannot be set"));
                }
            }
            MediaLog.logInfo("dtgr", "[setGrabMaxSmallWidth]: " + this.grabWidth + "x" + this.grabHeight);
        }
    }

    /**
     * 设置视频缩略图的最大边
     */
    public void setMaxSize(int maxSize) {
        if (maxSize < 0) {
            return;
        }
        synchronized (lock) {
            if (videoSize == null) {
                this.maxSize = maxSize;
                this.maxSmallWidth = -1;
                this.grabScale = -1.0f;
                this.grabWidth = this.grabHeight = -1;
                this.grabSize = null;
                return;
            }
            int w = videoSize.getWidth();
            int h = videoSize.getHeight();

            int maxWidth = Math.max(w, h);
            // Only shrinks. Example: a 1080x1920 portrait video with a limit of 640 clamps the
            // height (w < h) to 640, the width becomes 360, and the result is stored as 368x640.
            if (maxWidth > maxSize) {
                computeGrabSize(w, h, maxSize, w < h);

                if (decoder != null && !updateDrawWrapper()) {
                    throw sneakyThrow(new IOException("Max size " + maxSize + " cannot be set"));
                }

            }
            MediaLog.logInfo("dtgr", "[setGrabMaxSize]: " + this.grabWidth + "x" + this.grabHeight);
        }
    }

    /**
     * 设置期望的大小的和，根据 ScaleTypeUtils 计算期望的缩略图大小
     */
    public void grabInto(int w, int h, ScaleTypeUtils.ScaleType mode) {
        if (w <= 0 || h <= 0) {
            return;
        }
        synchronized (lock) {
            if (videoSize == null) {
                this.grabSize = new Size(w, h);
                this.scaleMode = mode;
                this.maxSize = this.maxSmallWidth = -1;
                this.grabScale = -1.0f;
                this.grabWidth = this.grabHeight = -1;
                return;
            }

            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            // Shrinks only when the video exceeds the target on either side; the target itself,
            // rounded up to 16, becomes the grab size, and the scale mode decides how the frame
            // fits it. Otherwise the frame is drawn at the current grab size with the scale mode
            // cleared to UNKNOWN.
            boolean needUpdate = videoWidth > w || videoHeight > h;
            if (needUpdate) {
                this.grabWidth = (w + 15) & ~15;
                this.grabHeight = (h + 15) & ~15;
                this.scaleMode = mode;

                if (decoder != null && !updateDrawWrapper()) {
                    throw sneakyThrow(new IOException("Grab into " + w + "x" + h + " cannot be set"));
                }
            } else {
                this.scaleMode = ScaleTypeUtils.ScaleType.UNKNOWN;
            }
            MediaLog.logInfo("dtgr", "[grabInto]: " + this.grabWidth + "x" + this.grabHeight + " " + w + "x" + h);
        }
    }

    /**
     * 获取指定时间位置的缩略图
     */
    public Bitmap getThumbnailAt(long timeUs, boolean accurate) {
        // thumbnailLock serialises callers, so at most one thread waits on stateLock at a time,
        // which is why setState's single notify suffices. Returns null when the decoder is
        // released, fails, reaches end of stream without a frame, or the surface yields no bitmap.
        long start = System.currentTimeMillis();
        synchronized (thumbnailLock) {
            if (waitForFrame(timeUs, accurate)) {
                Bitmap result = getThumbnailBitmap();
                MediaLog.logInfo("dtgr", "getThumbnailBitmapAt cost " + (System.currentTimeMillis() - start) + "ms");
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Sets state 2 first so that a thread inside waitForFrame wakes and returns false, and so
        // that later decoder callbacks cannot change the state until setupDecoder runs again.
        setState(2);
        synchronized (lock) {
            MediaLog.logInfo("dtgr", "release video decoder and draw wrapper");
            if (decoder != null) {
                decoder.release();

                decoder = null;
            }

            if (drawWrapper != null) {
                drawWrapper.release();
                drawWrapper = null;
            }
        }
    }

    public void releaseThumbGrabber() {
        MediaLog.logInfo("dtgr", "release thumb grabber");
        release();
    }

    /**
     * leftSize makes the height the side to clamp; the other side follows the video's aspect
     * ratio, and both are then rounded up to a multiple of 16.
     */
    private void computeGrabSize(int videoWidth, int videoHeight, int maxSide, boolean leftSize) {
        int w, h;
        if (leftSize) {
            h = videoHeight > maxSide ? maxSide : videoHeight;
            w = (int) (((float) videoWidth / (float) videoHeight) * h);
        } else {
            w = videoWidth > maxSide ? maxSide : videoWidth;
            h = (int) (((float) videoHeight / (float) videoWidth) * w);
        }

        w += 15;
        this.grabWidth = w & ~15;
        h += 15;
        this.grabHeight = h & ~15;
    }

    /**
     * Returns true whenever the analyzer finds a video track, even if it provides no timestamps;
     * an IOException or a missing track returns false.
     */
    private boolean loadFrameTimes() {
        try {
            MediaAnalyzer analyzer = new MediaAnalyzer();
            if (path != null) {
                analyzer.start(path);
            } else {
                analyzer.start(fileDescriptor);
            }
            AnalysisResult result = analyzer.getVideoTrack();
            if (result != null) {
                long[] syncs = result.sampleTable.syncTimestamps;
                long[] frames = result.sampleTable.timestamps;

                if (syncs != null && syncs.length > 0) {
                    this.frameTimes = syncs;
                    MediaLog.logInfo("dtgr", "syncs.length:" + syncs.length + " frames.length:" + (frames != null ? frames.length : 0));
                } else if (frames != null && frames.length > 0) {
                    this.frameTimes = frames;
                    MediaLog.logInfo("dtgr", "frames.length:" + frames.length);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updateVideoSize(int w, int h, int rotationDegrees) {
        // A rotation of 90 or 270 swaps width and height so that sizes refer to the displayed
        // frame; -1 is the default used when the format has no rotation key.
        if (rotationDegrees == 0 || rotationDegrees == 180 || rotationDegrees == -1) {
            this.videoSize = new Size(w, h);
        } else {
            this.videoSize = new Size(h, w);
        }

        MediaLog.logInfo("dtgr", "video size:" + videoSize + " rotationDegree:" + rotationDegrees);
        if (grabWidth == -1) {
            grabWidth = videoSize.getWidth();
        }

        if (grabHeight == -1) {
            grabHeight = videoSize.getHeight();
        }

        // Replays the pending size request now that videoSize is set. decoder is null during
        // setupDecoder, so these calls only compute grabWidth and grabHeight.
        if (grabScale > 0) {
            setGrabScale(grabScale);
        }

        if (maxSmallWidth > 0) {
            setMaxSmallWidth(maxSmallWidth);
        }

        if (maxSize > 0) {
            setMaxSize(maxSize);
        }

        if (grabSize != null) {
            grabInto(grabSize.getWidth(), grabSize.getHeight(), scaleMode);
        }
        MediaLog.logInfo("dtgr", "grab size:" + grabWidth + "x" + grabHeight);
    }

    /**
     * 初始化
     */
    public boolean setupDecoder() {
        // Marks the state as released so that any waiter returns, then replaces both the decoder
        // and the draw surface; state returns to -1 only after the new decoder is configured.
        setState(2);

        synchronized (lock) {
            if (drawWrapper != null) {
                drawWrapper.release();
            }

            MediaLog.logInfo("dtgr", "setupDecoder videoSize:" + videoSize + " grabSize:" + grabWidth + "x" + grabHeight);
            if (decoder != null) {
                decoder.setCallback(null);
                decoder.release();
                decoder = null;
            }

            VideoDecoder newDecoder = new VideoDecoder();
            boolean prepared = path != null ? newDecoder.prepare(path) : newDecoder.prepare(fileDescriptor);
            if (!prepared) {
                newDecoder.release();
                return false;
            }

            MediaFormat trackFormat = newDecoder.getTrackFormat();
            try {
                int width = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                int rotationDegree = MediaFormatUtils.getIntOrDefault(trackFormat, "rotation-degrees", -1);

                // Must run before DrawWrapper.create, because it fixes videoSize and the final
                // grab size that the surface is built with.
                updateVideoSize(width, height, rotationDegree);
            } catch (Exception e) {
                newDecoder.release();
                return false;
            }

            newDecoder.setCallback(callback);
            drawWrapper = DrawWrapper.create(grabWidth, grabHeight, videoSize.getWidth(), videoSize.getHeight(), scaleMode);
            // getSurface blocks until the draw thread has built its surface, and returns null if
            // that step failed.
            newDecoder.setSurface(drawWrapper.getSurface());
            newDecoder.setContinueLoop(false);
            if (!newDecoder.configure()) {
                releaseThumbGrabber();
                return false;
            }
            state = -1;
            decoder = newDecoder;
            return true;
        }
    }

    /**
     * Rebuilds the draw surface at the current grab size and points the live decoder at it;
     * returns false when there is no decoder or reconfigure fails.
     */
    private boolean updateDrawWrapper() {
        synchronized (lock) {
            if (decoder == null) {
                return false;
            }

            if (drawWrapper != null) {
                drawWrapper.release();
            }

            drawWrapper = DrawWrapper.create(grabWidth, grabHeight, videoSize.getWidth(), videoSize.getHeight(), scaleMode);
            decoder.setSurface(drawWrapper.getSurface());
            return decoder.reconfigure();
        }
    }

    private boolean seekDecoder(long timeUs, boolean accurate) {
        boolean isFlush;

        synchronized (lock) {
            if (decoder == null) {
                return false;
            }

            if (accurate) {
                // when the last decoded sample lies between the preceding sync frame and timeUs,
                // keep decoding from there without a flush

                long lastFrame = findSyncFrameBefore(timeUs);
                // Example: with sync times 0, 2000000 and 4000000 µs, a request for 2500000 after
                // a last sample at 2100000 finds sync 2000000, so it takes the seekRange path
                // without a flush.
                if (lastFrame >= 0 && lastSampleTime >= lastFrame && lastSampleTime < timeUs) {
                    decoder.seekRange(timeUs, -1, true, false);
                    isFlush = false;
                } else {
                    decoder.seekWithAccuracy(timeUs, -1, true);
                    isFlush = true;
                }
            } else {
                decoder.seekWithAccuracy(timeUs, -1, false);
                isFlush = true;
            }

            // A paused decoder is flushed only when the seek needs a clean restart, then resumed;
            // otherwise start is called.
            if (decoder.isPaused()) {
                if (isFlush) {
                    decoder.flush();
                }
                decoder.resume();
            } else {
                decoder.start();
            }
            return true;
        }

    }

    private MediaDecoder.Callback callback = new MediaDecoder.Callback() {

        @Override
        public void onStarted(MediaDecoder codec, boolean nvidia) {

        }

        @Override
        public void onStopped(MediaDecoder codec, boolean nvidia) {
        }

        @Override
        public void onInputFormatReceived(MediaDecoder codec, boolean nvidia, MediaFormat format) {
        }

        @Override
        public void onOutputFormatChanged(MediaDecoder codec, boolean nvidia, MediaFormat format) {
        }

        @Override
        public void onError(MediaDecoder decoder, boolean nvidia, Exception e) {
            // Pausing and setting state 3 makes waitForFrame tear down and rebuild the decoder.
            decoder.pause();
            setState(3);
        }

        @Override
        public void onBuffer(MediaDecoder decoder, boolean nvidia, MediaBuffer buffer) {
            // Pausing after every buffer makes each seek stop once a frame has been delivered. An
            // end-of-stream buffer with no data is not reported as a frame, which leaves the
            // outcome to onEos.
            lastSampleTime = buffer.timestampUs;

            buffer.release(true);

            decoder.pause();
            boolean eos = (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (!eos || buffer.bufferInfo.size > 0) {
                setState(1);
            }
        }

        @Override
        public void onEos(MediaDecoder decoder, boolean nvidia) {
            // Does not overwrite a frame already reported with state 1, so a last frame followed
            // by end of stream still counts as success.
            decoder.flush();

            if (state != 1) {
                setState(0);
            }
        }
    };

    /**
     * Returns true only when state reaches 1; an interrupt ends the wait early, and the result
     * then depends on whatever state had been set.
     */
    private boolean waitForFrame(long timeUs, boolean accurate) {
        synchronized (stateLock) {
            if (state == 2) {
                return false;
            }
            // Resets while holding stateLock and before the seek starts, so a frame reported by
            // the callback during the seek is kept.
            state = -1;
        }
        if (!seekDecoder(timeUs, accurate)) {
            return false;
        }
        synchronized (stateLock) {
            if (state == 2) {
                return false;
            }
            try {
                while (state == -1) {
                    stateLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // After an error, the decoder is rebuilt, which leaves state at 2 or -1, so this
            // request still returns false while later ones can succeed.
            if (state == 3) {
                release();
                setupDecoder();
            }
            return state == 1;
        }
    }

    /**
     * Assumes ascending timestamps and returns the last one not after timeUs, or -1 if there is
     * none. Example: {0, 2000000, 4000000} with 3000000 gives 2000000; a time earlier than every
     * entry gives -1.
     */
    private long findSyncFrameBefore(long timeUs) {
        if (frameTimes == null || frameTimes.length <= 0) {
            return -1;
        }
        long result = -1;
        for (long t : frameTimes) {
            if (t > timeUs) {
                break;
            } else {
                result = t;
            }
        }
        return result;
    }

    private void setState(int state) {
        synchronized (stateLock) {
            if (this.state != 2) {
                this.state = state;
                stateLock.notify();
            }
        }
    }

    /**
     * Copies the wrapper reference under lock and waits outside it, so release can still take lock
     * and wake the waiting awaitFrame.
     */
    private Bitmap getThumbnailBitmap() {
        DrawWrapper wrapper;
        synchronized (lock) {
            wrapper = drawWrapper;
            if (wrapper == null) {
                return null;
            }
        }

        return wrapper.awaitFrame();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Owns a worker thread that creates a BaseSurface, exposes its Surface to the decoder, and
     * reads the drawn frame into a Bitmap when asked. The handshake runs on lock with three flags:
     * ready once setup finishes, requested set by awaitFrame, and resultReady set by the worker
     * once frameBitmap holds the answer.
     */
    private static class DrawWrapper implements Runnable {

        private final Object lock = new Object();

        boolean running = true;
        private boolean ready = false;
        private boolean requested = false;

        private Bitmap frameBitmap = null;
        private boolean resultReady = false;
        private int grabWidth;
        private int grabHeight;
        private int videoWidth;
        private int videoHeight;
        private ScaleTypeUtils.ScaleType scaleMode;

        private BaseSurface drawSurface;

        private DrawWrapper(int width, int height, int videoWidth, int videoHeight, ScaleTypeUtils.ScaleType scaleMode) {
            this.grabWidth = width;
            this.grabHeight = height;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.scaleMode = scaleMode;
        }

        public static DrawWrapper create(int width, int height, int videoWidth, int videoHeight, ScaleTypeUtils.ScaleType scaleMode) {
            DrawWrapper wrapper = new DrawWrapper(width, height, videoWidth, videoHeight, scaleMode);
            Thread thread = new Thread(wrapper, "draw wrapper");
            thread.start();
            return wrapper;
        }

        /**
         * Blocks until the worker is ready, raises requested, then blocks until resultReady is
         * set; returns null if the wrapper is released in the meantime or setup failed.
         */
        public Bitmap awaitFrame() {
            try {
                synchronized (lock) {
                    while (running && !ready) {
                        lock.wait();
                    }

                    if (!running || !ready || drawSurface == null) {
                        return null;
                    }

                    frameBitmap = null;
                    resultReady = false;

                    requested = true;
                    lock.notifyAll();

                    while (running && !resultReady) {
                        lock.wait();
                    }
                    requested = false;
                    if (!running || !resultReady) {
                        return null;
                    }

                    return frameBitmap;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Stops the surface and clears running under lock. Every wait loop checks running, so all
         * waiters and the worker thread return, and the worker releases the surface on its way
         * out.
         */
        public void release() {
            synchronized (lock) {
                if (drawSurface != null) {
                    drawSurface.stop();
                }

                running = false;
                lock.notifyAll();
            }
        }

        public Surface getSurface() {
            synchronized (lock) {
                while (running && !ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!running || !ready || drawSurface == null) {
                    return null;
                }

                return drawSurface.getSurface();
            }
        }

        @Override
        public void run() {
            try {
                // Built on the worker thread, which also performs every read of the surface and
                // its final release.
                drawSurface = new BaseSurface(grabWidth, grabHeight);
                drawSurface.setEnabled(true);
                drawSurface.configure(videoWidth, videoHeight, scaleMode);
            } catch (Exception e) {
                if (drawSurface != null) {
                    drawSurface.release();
                    drawSurface = null;
                }
            }

            synchronized (lock) {
                // Signalled even when setup failed, so that waiters wake and see drawSurface as
                // null.
                ready = true;
                lock.notify();
            }

            if (drawSurface == null) {
                return;
            }

            while (running) {
                try {
                    synchronized (lock) {
                        while (running && !requested) {
                            lock.wait();
                        }

                        if (!running) {
                            break;
                        }
                    }

                    if (running && requested) {
                        // Written outside lock, but the synchronized block below that sets
                        // resultReady publishes it to awaitFrame. An exception leaves it null, so
                        // the request still completes, with a null result.
                        frameBitmap = drawSurface.getFrameBitmap();
                    }
                } catch (Exception e) {
                    frameBitmap = null;
                }
                synchronized (lock) {
                    requested = false;
                    resultReady = true;
                    lock.notifyAll();
                }
            }
            MediaLog.logInfo("dtgr", "DrawWrapper break while");
            drawSurface.release();
        }
    }

    /**
     * grabInto runs before the source is set, so the target size and center-crop mode are stored
     * and applied once the video size is read. Frame scanning is skipped and the seek is not
     * accurate. Any failure, including the unchecked IOException from setDataSource, yields null,
     * and the grabber is released in every case.
     */
    public static Bitmap extractThumbnail(FileDescriptor fileDescriptor, long timeUs, int thumbWidth, int thumbHeight) {
        Bitmap result = null;
        ThumbnailGrabber grabber = null;
        try {
            grabber = new ThumbnailGrabber();
            grabber.setSkipFrameScan(true);
            grabber.grabInto(thumbWidth, thumbHeight, ScaleTypeUtils.ScaleType.CENTER_CROP);
            grabber.setDataSource(fileDescriptor);
            result = grabber.getThumbnailAt(timeUs, false);
        } catch (Exception e) {
        } finally {
            if (grabber != null) {
                grabber.releaseThumbGrabber();
            }
        }

        return result;
    }
}
