/*
 * Shows short messages in a toast-type window, one at a time, all sharing one static queue,
 * Handler and counter. show() queues the toast and, if no dispatch cycle is running, posts the
 * static dispatch runnable. Each tick peeks the head of the queue, posts that toast's add, and
 * after its duration posts both its removal, which polls the head, and the next tick. When a tick
 * finds the queue empty, the cycle ends by decrementing showingCount.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daldato.notify.ui.util.BitmapUtils;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomToast {
    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that loads the
     * class; every add, remove and dispatch tick runs there.
     */
    private static Handler handler = new Handler();
    private static BlockingQueue<CustomToast> toastQueue = new LinkedBlockingQueue<CustomToast>();

    /**
     * 0 means no dispatch cycle is pending; show() raises it to 1 before posting the first tick,
     * and showNextToast lowers it again when the queue runs dry.
     */
    protected static AtomicInteger showingCount = new AtomicInteger(0);

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private long duration;
    private View view;
    private Context context;

    /**
     * Private, so instances come from makeText; the window takes no focus or touches, wraps its
     * content and sits at the bottom centre until setPosition changes it.
     */
    private CustomToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.setTitle("Toast");
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
    }

    /**
     * Duration 0 resolves to 2000 ms in setDuration; the vertical offset is 64 dp converted to
     * pixels, measured up from the bottom edge.
     */
    public static CustomToast makeText(String text) {
        return new CustomToast(DuRecorderApplication.getAppContext()).setText(text)
                .setDuration(0)
                .setPosition(Gravity.BOTTOM,
                        0,
                        BitmapUtils.dpToPx(DuRecorderApplication.getAppContext(), 64.0f));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CustomToast setPosition(int gravity, int x, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Resolves relative START/END gravity to LEFT/RIGHT for the current layout direction;
            // before API 17 the gravity is stored as given.
            gravity = Gravity.getAbsoluteGravity(gravity, context.getResources().getConfiguration().getLayoutDirection());
        }
        layoutParams.gravity = gravity;
        // A FILL gravity only stretches the window if that axis also has a weight, so weight 1 is
        // set for each filled axis.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }
        layoutParams.y = y;
        layoutParams.x = x;
        return this;
    }

    /**
     * Sets how long the toast stays visible
     * @param duration  0:LENGTH_SHORT (2000 ms);1:LENGTH_LONG (3500 ms);
     * otherwise:the given value in milliseconds
     * @return CustomToast
     */
    public CustomToast setDuration(long duration) {
        if (duration < 0) {
            this.duration = 0L;
        }
        if(duration == 0) {
            this.duration = 2000L;
        } else if(duration == 1) {
            this.duration = 3500L;
        } else {
            this.duration = duration;
        }
        return this;
    }

    public CustomToast setView(View view) {
        this.view = view;
        return this;
    }

    public CustomToast setText(String s) {
        // Borrows the platform toast's default view and writes the text into its
        // android.R.id.message TextView; if the platform gives no view, the current view is left
        // unchanged.
        View v = Toast.makeText(context, s, Toast.LENGTH_SHORT).getView();
        if (v != null) {
            ((TextView) v.findViewById(android.R.id.message)).setText(s);
            setView(v);
        }
        return this;
    }

    public void show() {
        // queue the message
        toastQueue.offer(this);

        // The toast is offered before this check, so a cycle that is already running picks it up
        // at a later tick.
        if (showingCount.get() == 0) {
            showingCount.incrementAndGet();

            handler.post(dispatchRunnable);
        }
    }

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            addToWindow();
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            removeFromWindow();
        }
    };

    private void addToWindow() {
        if (view == null) {
            return;
        }

        // A view that still has a parent is removed first, because WindowManager.addView rejects a
        // view that is already attached.
        if (view.getParent() != null) {
            windowManager.removeView(view);
        }
        windowManager.addView(view, layoutParams);
    }

    private void removeFromWindow() {
        if (view == null) {
            toastQueue.poll();
            return;
        }

        if (view.getParent() != null) {
            windowManager.removeView(view);
            // The head is removed from the queue when the view was attached or was never set, so a
            // toast whose add failed stays at the head and is peeked again.
            toastQueue.poll();
        }

        // Clearing the view makes any later add or remove of this instance do nothing to the
        // window.
        view = null;
    }

    private static final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            onDispatchTick();
        }
    };

    /* package */
    static void onDispatchTick() {
        // dispatch next
        showNextToast();
    }

    private static void showNextToast() {

        // Peek, not poll: the head leaves the queue only in removeFromWindow. Hide and the next
        // tick are posted with the same delay, hide first, so for a 2000 ms toast the view is
        // added at once, removed and polled at 2000 ms, and only then does the next tick peek.
        CustomToast t = toastQueue.peek();

        if (t == null) {
            showingCount.decrementAndGet();
            return;
        }

        handler.post(t.showRunnable);

        // schedule hide
        handler.postDelayed(t.hideRunnable, t.duration);

        // schedule dispatch
        handler.postDelayed(dispatchRunnable, t.duration);
    }
}
