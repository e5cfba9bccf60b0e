/*
 * Creates a YouTube live broadcast from a BroadcastSettings object and reports the outcome to a
 * Listener on the main thread. start launches a worker thread that submits CreateBroadcastTask to
 * LiveTaskExecutor and waits up to 20 seconds. On success it posts onLiveCreated and then, on the
 * same worker, applies the cover and tags, each with its own 20-second wait. Timeouts and
 * authorization failures get their own callbacks; other failures are sorted by
 * YoutubeErrorClassifier. cancel stops the pending create task and drops the listener, and restart
 * cancels before pushing the current title through UpdateInfoTask.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeSessionState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorClassifier;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BroadcastController {
    public interface Listener {
        void onLiveCreated();

        void onTimeout();

        void onUnauthorized();

        void onLiveNotEnabled();

        void onInvalidTitle(String str);

        void onInvalidDescription(String str);

        void onInvalidTags(String str);

        void onAuthIntent(Intent intent);

        void onServerError();

        void onErrorMessage(Exception exception, String str);

        void onQuotaExceeded();

        void onRetryRequired();
    }

    /**
     * Every listener callback is posted here, so the listener runs on the main thread even though
     * the work runs on background threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private BroadcastSettings settings;
    /**
     * Future of the create task, kept so cancel can interrupt it; only createBroadcast sets it.
     */
    private Future<?> pendingTask;

    public BroadcastController(BroadcastSettings settings) {
        this.settings = settings;
    }

    public void start(final Listener listener) {
        this.listener = listener;
        new Thread() {
            public void run() {
                BroadcastController.this.createBroadcast();
            }
        }.start();
    }

    /**
     * Runs on the thread made by start and blocks it. The isCancelled check covers a cancel that
     * lands between submit and the wait. A CancellationException or InterruptedException ends the
     * attempt without any callback.
     */
    private void createBroadcast() {
        try {
            CreateBroadcastTask createBroadcastTask = new CreateBroadcastTask(settings);
            Future<?> future = LiveTaskExecutor.submit(createBroadcastTask);
            pendingTask = future;
            if (future.isCancelled()) {
                return;
            }
            future.get(20L, TimeUnit.SECONDS);
            mainHandler.post(new Runnable() {
                public void run() {
                    // Checked when the runnable runs, not before posting, because cancel may clear
                    // the listener while the runnable waits in the queue.
                    if (listener != null) {
                        listener.onLiveCreated();
                    }
                }
            });
            applyCover();
            applyTags();
        } catch (TimeoutException e) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                }
            });
        } catch (ExecutionException e) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener == null) {
                        return;
                    }
                    // A cause that is not an Exception, including a null cause, gets no callback.
                    Throwable cause = e.getCause();
                    if (!(cause instanceof Exception)) {
                        return;
                    }

                    Exception exception = (Exception) cause;
                    if (exception instanceof CreateBroadcastTask.NotAuthorizedException) {
                        listener.onUnauthorized();
                    } else {
                        handleError(exception);
                    }
                }
            });
        } catch (CancellationException e) {

        } catch (InterruptedException e) {

        }
    }

    /**
     * Maps the classifier's action code to one callback: 2001 quota, 2002 live not enabled, 2003
     * server error, 2004 title, 2005 description, 2006 auth intent, 2007 retry, 2008 generic
     * message, 2009 tags. Any other code falls through the switch and nothing is reported.
     */
    private void handleError(Exception exception) {
        if (listener == null) {
            return;
        }
        YoutubeErrorClassifier.ErrorAction errorAction = YoutubeErrorClassifier.getErrorAction(exception);
        switch (errorAction.getCode()) {
            case 2001:
                Logger.info("LiveLife", " live start : quotaExceeded.");
                listener.onQuotaExceeded();
                return;
            case 2002:
                Logger.info("LiveLife", "onUserEnableLive");
                listener.onLiveNotEnabled();
                return;
            case 2003:
                Logger.info("LiveLife", "onServerError");
                listener.onServerError();
                return;
            case 2004:
                Logger.info("LiveLife", "onInvalidTitle");
                String title = errorAction.getMessage();
                listener.onInvalidTitle(title);
                return;
            case 2005:
                String description = errorAction.getMessage();
                listener.onInvalidDescription(description);
                return;
            case 2006:
                Intent authIntent = errorAction.getIntent();
                listener.onAuthIntent(authIntent);
                return;
            case 2008:
                // Unlike the other cases, this text comes from the classifier's getErrorMessage
                // for the exception, not from the action.
                String errorMessage = YoutubeErrorClassifier.getErrorMessage(exception);
                listener.onErrorMessage(exception, errorMessage);
                return;
            case 2007:
                listener.onRetryRequired();
                return;
            case 2009:
                String message = errorAction.getMessage();
                listener.onInvalidTags(message);
                return;
        }
    }

    private void applyCover() {
        if (LiveSettings.getInstance().isSceneChangeEnabled()) {
            Logger.info("LiveLife", "set cover");

            String videoId = settings.getCover();
            if (TextUtils.isEmpty(videoId)) {
                return;
            }
            setCover(videoId);
        }
    }

    /**
     * The flag ends as the inverse of the result. True clears it, while false, a timeout or any
     * thrown exception (including unboxing a null result) leaves it set, so applyCover tries again
     * on a later call.
     */
    private void setCover(String videoId) {
        Future future = LiveTaskExecutor.submit(new SetCoverTask(videoId));
        boolean success = false;
        try {
            success = (boolean) future.get(20, TimeUnit.SECONDS);
            Logger.info("LiveLife", "setCover success:" + success);
        } catch (Exception e) {
            Logger.info("LiveLife", "setCover Failure", e);
        }
        LiveSettings.getInstance().setSceneChangeEnabled(!success);
    }

    /**
     * Passes the cover value from settings to SetTagsTask; a null or empty value skips the call.
     */
    private void applyTags() {
        if (LiveSettings.getInstance().isLiveTimeoutEnabled()) {
            Logger.info("LiveLife", "tags in video.");
            String str = this.settings.getCover();
            if (TextUtils.isEmpty(str)) {
                return;
            }
            setTags(str);
        }
    }

    /**
     * Only logs the outcome; no listener is told.
     */
    private void setTags(String str) {
        Future future = LiveTaskExecutor.submit(new SetTagsTask(str));
        try {
            Logger.info("LiveLife", "tagSuccess:" + ((Boolean) future.get(20, TimeUnit.SECONDS)).booleanValue());
        } catch (Exception e) {
            Logger.info("LiveLife", "tag Failure", e);
        }
    }

    /**
     * Cancelling first also clears the listener, so the title update reports nothing. The update
     * is skipped when the session token is expired.
     */
    public void restart() {
        cancel();
        if (!YouTubeSessionState.getInstance().isTokenExpired()) {
            new Thread() {
                public void run() {
                    String title = settings.getTitle();
                    updateInfo(title);
                }
            }.start();
        }
    }

    private void updateInfo(String title) {
        Future future = LiveTaskExecutor.submit(new UpdateInfoTask(title));
        try {
            future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {

        }
    }

    /**
     * Interrupts the create task only while it is still running; clearing the listener turns any
     * callbacks already posted into no-ops.
     */
    public void cancel() {
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(true);
        }
        listener = null;
    }
}
