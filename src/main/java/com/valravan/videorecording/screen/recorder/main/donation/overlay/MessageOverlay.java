/*
 * Shows pushed goal events one at a time as a timed message. Events from the goal source are added
 * to a static queue, and the first event starts a single consumer thread. For each message the
 * consumer binds and lays out the view, reports it visible, sleeps for the configured display
 * duration, then hides it and reports it hidden. draw paints the view only while it is visible,
 * and all view changes and drawing lock on the view.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoListener;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageOverlay extends Overlay {


    /**
     * Static, so every instance feeds and drains the same queue, and release on one clears
     * messages queued for all.
     */
    private static final BlockingQueue<LiveGoalInfo> messageQueue = new LinkedBlockingDeque<>();
    /**
     * Ensures only the first event starts a consumer; later events just join the queue.
     */
    private final AtomicBoolean consuming = new AtomicBoolean(false);
    private final int width;
    private final int height;
    private final int widthSpec;
    private final int heightSpec;
    private MessageRemindView view;
    private QueueConsumer<LiveGoalInfo> consumer;
    /**
     * Horizontal position of the current message, computed by the consumer and used by draw to
     * translate the canvas.
     */
    private int offset;
    /**
     * Stored placement rect from prefs, with left read as a fraction of the width.
     */
    private RectF position;
    private final LiveGoalInfoListener feedListener = new LiveGoalInfoListener() {
        @Override
        public void onGoalInfo(LiveGoalInfo info) {
            messageQueue.add(info);
            if (consuming.compareAndSet(false, true)) {
                consumer = new QueueConsumer<>(new QueueConsumer.MessageConsumer<LiveGoalInfo>() {
                    @Override
                    public void accept(LiveGoalInfo message) {
                        // Runs on the consumer thread, so it locks the view against a concurrent
                        // draw.
                        synchronized (view) {
                            view.setVisibility(View.VISIBLE);
                            view.bindMessage(message);
                            view.measure(widthSpec, heightSpec);
                            int right = view.getMeasuredWidth();
                            int bottom = view.getMeasuredHeight();
                            // A message at least as wide as the area is pinned to the left edge.
                            if (right >= width) {
                                offset = 0;
                            } else {
                                offset = (int) (position.left * width);
                                // An all -1 rect means no stored position: center horizontally.
                                if (position.left == -1 && position.top == -1 &&
                                        position.right == -1 && position.bottom == -1) {
                                    offset = (width - right) / 2;
                                } else if (position.right != -1 && position.top != -1) {
                                    offset = width - right;
                                }
                                // Pulls the message back inside the area: with width 1000,
                                // measured width 300 and left 0.8, offset 800 overflows by 100 and
                                // becomes 700, so right is 1000.
                                int overflow = (offset + right) - width;
                                if (overflow > 0) {
                                    offset -= overflow;
                                    right += offset;
                                } else {
                                    right += offset;
                                }
                            }
                            view.layout(offset, 0, right, bottom);
                        }
                        if (listener != null) {
                            listener.onStateChanged(MessageOverlay.this, true);
                        }
                        try {
                            // Blocks the consumer thread for the display duration in seconds, so
                            // messages follow one another and never overlap.
                            Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsPrefs.getDisplayDuration()));
                        } catch (InterruptedException e) {
                            throw sneakyThrow(e);
                        }
                        synchronized (view) {
                            // Hiding makes draw skip the view until the next message.
                            view.setVisibility(View.GONE);
                        }
                        if (listener != null) {
                            listener.onStateChanged(MessageOverlay.this, false);
                        }
                    }

                    // Rethrows unchecked so the interrupt reaches the consumer thread and stops it.
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                });
                consumer.start(messageQueue);
            }
        }
    };

    public MessageOverlay(Context context, int width, int height, boolean isLandscape) {
        this.width = width;
        this.height = height;
        view = new MessageRemindView(context);
        if (isLandscape) {
            view.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            view.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // An AT_MOST width lets short messages stay narrow, while the height is fixed to the
        // overlay height.
        widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        int right = view.getMeasuredWidth();
        int bottom = view.getMeasuredHeight();
        if (isLandscape) {
            position = LiveToolsPrefs.getRewardInfoRect(true);
        } else {
            position = LiveToolsPrefs.getRewardInfoPortraitRect(true);
        }
        // Initial placement uses only the stored left fraction; the consumer recomputes the offset
        // for each message.
        int offset = (int) (position.left * width);
        view.layout(offset, 0, right + offset, bottom);
        // Stays hidden until the first message arrives.
        view.setVisibility(View.GONE);
        LiveGoalInfoSource.getInstance().addListener(feedListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            // The visibility check and the drawing happen under the same lock the consumer holds
            // while it changes the view.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            canvas.save();
            // Shifts drawing by the last offset the consumer computed.
            canvas.translate(offset, 0);
            view.invalidate();
            view.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void release() {
        LiveGoalInfoSource.getInstance().removeListener(feedListener);
        // consumer is null when no event ever arrived.
        if (consumer != null) {
            consumer.stop();
        }
        messageQueue.clear();
    }
}
