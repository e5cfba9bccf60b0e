/*
 * One process-wide instance runs each screenshot across three threads. takeScreenshot sets busy on
 * the caller's thread, and the permission callback posts capture to the main thread after a pause.
 * Frames then arrive through a HandlerThread made for that capture, where the first one is written
 * to disk, and finish moves back to the main thread to clear busy and run the animation and the
 * listeners. Listeners sit in a list with its own lock and are always called on copies of it.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifRecorder;
import com.valravan.videorecording.screen.recorder.main.gif.SurfaceImageReader;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Takes one screenshot through the screen-capture grant: listeners hide their windows
 * (onStart), one frame of the screen is saved as a PNG in the screenshot folder, the capture
 * animation and the screenshot notification (unless the settings turned it off) follow, and
 * listeners show their windows again (onEnd).
 */
public class ScreenshotSaver {
    private static final String TAG = "ScreenshotSaver";
    /** Returned by takeScreenshot while an earlier screenshot is still being taken. */
    public static final int RESULT_BUSY = 5;
    /**
     * Returned as soon as the request is under way; whether a file was written shows only through
     * onEnd and the notification, not through this value.
     */
    public static final int RESULT_STARTED = 0;
    /** Time for the windows hidden by onStart to leave the screen before the frame is taken. */
    private static final long HIDE_DELAY_MS = 300L;

    private static volatile ScreenshotSaver instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SaveListener> listeners = new ArrayList<>();
    /**
     * Keeps screenshots from overlapping; it is read and written only while holding this object's
     * monitor.
     */
    private boolean busy;
    /**
     * Cleared at the start of every takeScreenshot, so only a value set after that call reaches
     * the log in save.
     */
    private String source;

    private ScreenshotSaver(Context context) {
        this.context = context;
    }

    /**
     * The application context of the first caller is kept for the life of the process; the context
     * passed on later calls is ignored.
     */
    public static ScreenshotSaver getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenshotSaver.class) {
                if (instance == null) {
                    instance = new ScreenshotSaver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void addListener(SaveListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(SaveListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Where the request came from ("window", "brush", ...), for the log of the saved file. */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Starts a screenshot and returns RESULT_STARTED, or RESULT_BUSY while another one runs.
     */
    public synchronized int takeScreenshot() {
        if (busy) {
            return RESULT_BUSY;
        }
        busy = true;
        source = null;
        // Listeners are told before the permission request, so their windows are already hiding
        // while it runs.
        notifyStart();
        ScreenRecordPermissionManager.requestProjection(context, holder -> {
            // A refused or missing projection still ends through finish, which clears busy and
            // calls onEnd.
            if (holder == null || holder.projection == null) {
                Logger.warn(TAG, "no screen capture permission");
                finish(null, null);
            } else {
                mainHandler.postDelayed(this::capture, HIDE_DELAY_MS);
            }
        });
        return RESULT_STARTED;
    }

    /**
     * Runs on the main thread through mainHandler. Each call makes its own HandlerThread, hands it
     * to the capturer through the handler below, and ends it with quitSafely once a frame or an
     * out-of-memory report arrives.
     */
    private void capture() {
        HandlerThread thread = new HandlerThread("screenshot");
        thread.start();
        final GifRecorder capturer = new GifRecorder(context);
        capturer.setSize(SystemUtils.getRealScreenWidth(context), SystemUtils.getRealScreenHeight(context));
        capturer.setEncodeListener(new SurfaceImageReader.ImageFrameListener() {
            private boolean taken;

            @Override
            public void onFrame(Bitmap bitmap) {
                // Only the first frame is wanted; the capture ends with it.
                if (taken) {
                    return;
                }
                taken = true;
                // The capturer is stopped before the slow PNG write; any frame still delivered
                // afterwards is dropped by the flag above.
                capturer.stop();
                thread.quitSafely();
                String path = save(bitmap);
                finish(bitmap, path);
            }

            @Override
            public void onOutOfMemory() {
                // With no picture, finish gets nulls and takes the failure path, so listeners
                // still get onEnd.
                capturer.stop();
                thread.quitSafely();
                finish(null, null);
            }
        }, new Handler(thread.getLooper()));
        capturer.startRecording();
    }

    /** Writes the PNG and adds it to the gallery; null when it could not be written. */
    String save(Bitmap bitmap) {
        // A null folder means there is nowhere to write. The toast is posted so that it shows on
        // the main thread, whichever thread save runs on.
        String dir = AppStoragePaths.ScreenRecorderPaths.getScreenShotDir();
        if (dir == null) {
            mainHandler.post(() -> ToastUtil.showLongToastRes(R.string.durec_cut_video_no_space));
            return null;
        }
        // Uses local time to the second, with Locale.US so the digits are ASCII whatever the
        // device language.
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png";
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.error(TAG, "save failed: " + e.getMessage());
            file.delete();
            return null;
        }
        FileHelper.insertImage(file.getAbsolutePath());
        FileManager.addImage(context, file.getAbsolutePath(), false);
        Logger.info(TAG, "screenshot from " + source + " saved: " + file);
        return file.getAbsolutePath();
    }

    /**
     * Everything after the save runs on the main thread. busy is cleared before the animation, so
     * a new takeScreenshot can start while the previous animation is still playing and before its
     * onEnd.
     */
    private void finish(final Bitmap bitmap, final String path) {
        mainHandler.post(() -> {
            synchronized (ScreenshotSaver.this) {
                busy = false;
            }
            // Needs both a frame and a saved path. A frame that failed to save takes the else
            // branch, with no animation or notification.
            if (bitmap != null && path != null) {
                // The animation plays over the screen before the windows come back, then the
                // notification offers view, share, edit and delete, unless the settings turned it
                // off ("no notification after a screenshot" stores false here).
                ScreenshotAnimationWindow.show(context, bitmap, () -> {
                    notifyEnd();
                    if (AppPrefs.isScreenshotNotificationEnabled()) {
                        ScreenshotNotificationManager.showScreenshotNotification(context, bitmap, path);
                    }
                });
            } else {
                notifyEnd();
            }
        });
    }

    private void notifyStart() {
        for (SaveListener listener : snapshot()) {
            listener.onStart();
        }
    }

    private void notifyEnd() {
        for (SaveListener listener : snapshot()) {
            listener.onEnd();
        }
    }

    /**
     * A copy taken under the lock lets callbacks add or remove listeners without a
     * ConcurrentModificationException, and the callbacks then run without holding the lock.
     */
    private List<SaveListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Every ending path (no permission, frame saved or not, out of memory) goes through finish,
     * which calls onEnd once on the main thread.
     */
    public interface SaveListener {
        /** Before the frame is taken: hide what should not be in the screenshot. */
        void onStart();

        /** After the screenshot is saved or has failed. */
        void onEnd();
    }
}
