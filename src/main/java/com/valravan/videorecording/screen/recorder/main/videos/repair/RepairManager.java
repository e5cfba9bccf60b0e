/*
 * Queues repairs of broken videos by file path and runs them one at a time through
 * BrokenVideoRepairer. A repair request either adds a task or reuses the one already queued for
 * that path, then starts it only when nothing is running; otherwise the task waits, and any
 * progress it already has is replayed to the new listener. Each task checks its input file and
 * output folder on a background thread, then hands the work to a repairer whose RepairCallback
 * reports back. Every outcome removes the task, clears the repairing flag and starts the head of
 * the queue. Listener callbacks are always posted to the main thread.
 */
package com.valravan.videorecording.screen.recorder.main.videos.repair;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * An center manager for managing broken video repair.
 * <ul>
 *     <li>Using {@link #getInstance(Context) } to get an Global instance.</li>
 *     <li>Using {@link #repair(String, boolean, BrokenVideoRepairer.Orientation, RepairListener)} to request repair.</li>
 *     <li>Using {@link #cancel(String) } to cancel repair.</li>
 *     <li>Using {@link #isRepairing(String)} to query repair state.</li>
 *     <li>Using {@link #clearAll()} to clear all requests waiting or broken video.</li>
 * </ul>
 */
public class RepairManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RepairManager instance;

    private Context context;
    /**
     * Waiting and running tasks in request order; the head is the one repairNext starts.
     */
    private LinkedList<RepairTask> tasks = new LinkedList<>();
    /**
     * True while a task is running, so repair only queues a new task instead of starting it.
     */
    private boolean repairing = false;
    /**
     * Time in milliseconds of the last output name, used to keep names from colliding.
     */
    private long lastTime = 0;

    private RepairManager(Context context) {
        // The application context is kept because the instance lives on as a static singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * The context is only used on the first call; later calls return the existing instance
     * unchanged.
     */
    public static RepairManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RepairManager.class) {
                if (instance == null) {
                    instance = new RepairManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Repair the broken video.
     * @param path The broken video path.
     * @param autoRepair Is Auto repair the video.
     * @param options The orientation of the video.
     * @param listener The process listener.
     */
    public void repair(String path, boolean autoRepair, BrokenVideoRepairer.Orientation options,
            RepairListener listener) {
        Logger.info("vdrm", "repair:" + path);
        // A repeated request for the same path keeps the first autoRepair and orientation and only
        // swaps in the new listener.
        RepairTask task = findTask(path);
        if (task == null) {
            task = new RepairTask();
            task.path = path;
            task.autoRepair = autoRepair;
            task.options = options;
            tasks.add(task);
        }
        task.setListener(listener);

        if (repairing) {
            Logger.info("vdrm", "Repairing: return");
            // Progress stays at -1 until the first update arrives, so the last value is replayed
            // only when one exists.
            if (task.progress >= 0) {
                task.notifyCurrentProgress();
            }
        } else {
            repairing = true;
            // Starts this task directly rather than the queue head.
            task.start();
        }
    }

    /**
     * Cancel the broken video repair. No matter the task is waiting or repairing.
     * @param path The broken video path.
     */
    public void cancel(String path) {
        Logger.info("vdrm", "cancel:" + path);
        RepairTask task = findTask(path);
        if (task != null) {
            // A waiting task is cancelled and dropped here; a running one is stopped, and its
            // removal and notification are left to RepairCallback.
            task.stop();
        }
    }

    /**
     * Judge whether the broken video <code>path</code> is waiting or repairing.
     * @param path The broken video path.
     * @return True if the broken video <code>path</code> is waiting or repairing.
     */
    public boolean isRepairing(String path) {
        // True for both waiting and running tasks.
        return findTask(path) != null;
    }

    private RepairTask findTask(String path) {
        RepairTask result = null;
        // repair never adds a second task for the same path, so at most one task matches.
        for (RepairTask task : tasks) {
            if (TextUtils.equals(task.path, path)) {
                result = task;
            }
        }
        return result;
    }

    private void repairNext() {
        // peekFirst leaves the task queued; it is removed only when it finishes, fails, is
        // cancelled or fails its own checks.
        RepairTask task = tasks.peekFirst();
        if (task == null) {
            Logger.info("vdrm", "next is null");
            return;
        }

        Logger.info("vdrm", "repairNext:" + task.path);
        task.start();
    }

    private String newOutputPath() {
        String videoFolder = AppStoragePaths.RecorderRootPaths.getRepairedDir();
        if (videoFolder == null) {
            return null;
        }

        // keep names unique when two outputs are created within the same second
        long currentMs = System.currentTimeMillis();
        // Example: if the last name was made at 12:00:05.300 and now is 12:00:05.800, both fall in
        // the same second, so the time moves to 12:00:06.800 and the name ends in 120006.
        if (currentMs / 1000 == lastTime / 1000) {
            currentMs += 1000;
        }
        lastTime = currentMs;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date(currentMs);
        // The name carries only date and time to the second, which is why the one-second bump
        // above is needed.
        String videoName = "Repaired_" + dateFormat.format(date) + ".mp4";
        String path = videoFolder + File.separator + videoName;
        Logger.info("vdrm", "newVideoName:" + path);
        return path;
    }

    /**
     * Each repairer's listener is detached before it is stopped, so no RepairCallback fires and no
     * listener hears of the cleared tasks.
     */
    public static void clearAll() {
        if (instance == null) {
            return;
        }

        synchronized (RepairManager.class) {
            LinkedList<RepairTask> tasks = instance.tasks;
            for (RepairTask task : tasks) {
                BrokenVideoRepairer repairer = task.recorder;
                if (repairer != null) {
                    repairer.setListener(null);
                    repairer.stop();
                }
            }
            tasks.clear();
        }
        // Cleared so the next repair call starts at once.
        instance.repairing = false;
    }

    private class RepairTask {
        private String path;
        private boolean autoRepair;
        private BrokenVideoRepairer.Orientation options;
        private RepairListener listener;
        private BrokenVideoRepairer recorder;
        /**
         * -1 means no progress has been reported yet; it is written only on the main thread.
         */
        private int progress = -1;

        /**
         * Two tasks are equal when they share the same non-null path; tasks.remove relies on this.
         */
        @Override
        public boolean equals(Object o) {
            if (path == null) {
                return false;
            }
            if (!(o instanceof RepairTask)) {
                return false;
            }
            return path.equals(((RepairTask) o).path);
        }

        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }

        private void setListener(RepairListener listener) {
            this.listener = listener;
        }

        private void notifyStart() {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("vdrm", "notifyListenerOnStart:" + path);
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
        }

        private void notifyProgress(int progressInt) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Stored on the main thread before forwarding, so notifyCurrentProgress
                    // replays the latest posted value.
                    progress = progressInt;
                    if (listener != null) {
                        listener.onProgress(progressInt);
                    }
                }
            });
        }

        private void notifyCurrentProgress() {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });
        }

        private void notifySuccess(final String outputPath) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("vdrm", "notifyListenerOnStop:" + outputPath);
                    if (listener != null) {
                        listener.onSuccess(outputPath);
                    }
                }
            });
        }

        private void notifyError(final Exception exception) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("vdrm", "notifyListenerOnError:" + path);
                    if (listener != null) {
                        listener.onError(exception);
                    }
                }
            });
        }

        private void notifyCancel() {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("vdrm", "notifyListenerOnCancel:" + path);
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }

        private void start() {
            // Runs the file checks and the repairer setup off the calling thread.
            ThreadUtils.runInBackground(() -> {
                repairNow();
            });
        }

        private void repairNow() {
            // A missing or empty input path drops the task, reports FileNotFoundException and
            // moves on to the next task.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                tasks.remove(this);
                notifyError(new FileNotFoundException("The broken video <" + path + "> is not exists"));
                repairing = false;
                repairNext();
                return;
            }

            String newPath = newOutputPath();
            if (newPath == null) {
                tasks.remove(this);
                // No repaired-videos folder is available, so the listener receives an error with a
                // null exception.
                notifyError(null);
                repairing = false;
                repairNext();
                return;
            }

            Logger.info("vdrm", "repairer start.");
            repairing = true;

            // At most one repairer is created per task, so starting the same task again does not
            // begin a second repair.
            if (this.recorder == null) {
                BrokenVideoRepairer repairer = new BrokenVideoRepairer(context);
                repairer.setListener(new RepairCallback(this));
                repairer.setBrokenPath(this.path);
                repairer.setRepairedPath(newPath);
                repairer.setOrientation(options);
                repairer.start(this.autoRepair);
                this.recorder = repairer;
            }
        }

        private void stop() {
            if (recorder != null) {
                recorder.stop();
            } else {
                notifyCancel();
                tasks.remove(RepairTask.this);
            }
        }
    }

    /**
     * Reports one task's repairer events; each final event removes the task, clears the repairing
     * flag and starts the next task.
     */
    private class RepairCallback implements BrokenVideoRepairer.Listener {

        RepairTask task;

        RepairCallback(RepairTask task) {
            this.task = task;
        }

        @Override
        public void onStart(BrokenVideoRepairer recorder) {
            repairing = true;
            task.notifyStart();
        }

        @Override
        public void onProgressUpdate(BrokenVideoRepairer recorder, int percent) {
            task.notifyProgress(percent);
        }

        @Override
        public void onFinished(BrokenVideoRepairer recorder, String outputPath) {
            // On success the broken source file is deleted before success is reported.
            FileHelper.deleteFile(new File(task.path));
            task.notifySuccess(outputPath);
            tasks.remove(task);
            repairing = false;
            repairNext();
        }

        @Override
        public void onFailed(BrokenVideoRepairer recorder, Exception e) {
            task.notifyError(e);
            tasks.remove(task);
            repairing = false;
            repairNext();
        }

        @Override
        public void onDone(BrokenVideoRepairer recorder) {
            // onDone is reported to the listener as a cancel.
            task.notifyCancel();
            tasks.remove(task);
            repairing = false;
            repairNext();
        }
    }

    /**
     * Every callback is delivered on the main thread.
     */
    public interface RepairListener {
        void onStart();
        void onProgress(int percent);
        void onError(Exception exception);
        void onSuccess(String path);
        void onCancel();
    }
}
