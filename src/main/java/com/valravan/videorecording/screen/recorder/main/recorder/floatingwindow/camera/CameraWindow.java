/*
 * Shows a rounded card holding a camera preview TextureView driven by CameraController, plus a
 * flip card used for the camera-switch animation. It also holds an overlay of scale, close and
 * switch handles that is built the first time it is shown. Tapping the card toggles the handles,
 * which hide themselves after three seconds. Dragging the scale handle resizes the card and
 * reports each size through Listener. start and stop open and release the camera and turn on or
 * off an orientation listener that sends device rotation to the controller. Controller state
 * callbacks re-enable the switch handle once the camera has opened, started its preview or failed.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Debouncer;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CameraWindow extends CardView implements CameraController.StateListener {

    private CameraController cameraRecorder;

    private boolean handleVisible = false;

    private View switchHandle;

    private boolean frontCamera = true;

    private boolean running;

    private Listener listener;

    private FrameLayout handleLayout;

    private CardView flipCard;

    private TextureView preview;

    /**
     * Static, so it is shared by every instance. It is set when handles are hidden or a resize
     * touch begins, which makes an auto-hide task that is already posted do nothing.
     */
    private static boolean hideLocked;

    private OrientationListener orientationListener;

    public CameraWindow(@NonNull Context context) {
        this(context, null);
    }

    public CameraWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        orientationListener = new OrientationListener(context.getApplicationContext());
        setRadius(getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_radius));
        setCardElevation(0f);
        setCardBackgroundColor(Color.TRANSPARENT);

        preview = new TextureView(context);

        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // If the preferred camera is missing, frontCamera keeps its default of true. For example,
        // if front is preferred but only a back camera exists, neither branch matches.
        boolean prefFront = AppPrefs.isFaceCamEnabled();
        if (CameraController.hasFrontCamera() && prefFront) {
            frontCamera = true;
        } else if (CameraController.hasBackCamera() && !prefFront) {
            frontCamera = false;
        }

        cameraRecorder = new CameraController(context, preview, frontCamera);

        cameraRecorder.setListener(this);

        // Added after the preview so it is drawn above it; the handle overlay is added later still
        // and sits on top of both.
        initFlipCard(context);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setHandleVisibility(!handleVisible);
            }
        });
    }

    private void cancelAutoHide() {
        if (handleLayout != null) {
            handleLayout.removeCallbacks(hideHandleTask);
            hideLocked = true;
        }
    }

    /**
     * Removes any pending task first, so only one hide is queued, and it fires 3000 ms after the
     * latest show.
     */
    private void scheduleAutoHide(View handleLayout) {
        hideLocked = false;
        handleLayout.removeCallbacks(hideHandleTask);
        handleLayout.postDelayed(hideHandleTask, 3000);
    }

    private Runnable hideHandleTask = new Runnable() {
        @Override
        public void run() {
            if (hideLocked) {
                return;
            }
            if (handleLayout != null) {
                handleLayout.setVisibility(View.INVISIBLE);
                handleVisible = false;
            }
        }
    };

    public void setHandleVisibility(boolean visible) {
        handleVisible = visible;
        if (visible) {
            // The overlay is inflated on first use and then reused.
            if (handleLayout == null) {
                handleLayout = createHandleLayout();
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(handleLayout, layoutParams);
            }
            handleLayout.setVisibility(View.VISIBLE);
            scheduleAutoHide(handleLayout);
        } else {
            if (handleLayout != null) {
                handleLayout.setVisibility(View.INVISIBLE);
            }
            cancelAutoHide();
        }
    }

    private FrameLayout createHandleLayout() {
        FrameLayout handleLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.durec_camera_view_handle_layout, null);


        View scaleHandle = handleLayout.findViewById(R.id.scale_handle);
        scaleHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from taking over the drag, and returning true keeps the rest of
                // the gesture coming to this handle.
                requestDisallowInterceptTouchEvent(true);
                onHandleTouch(v, event);
                return true;
            }
        });

        View closeHandle = handleLayout.findViewById(R.id.close_handle);
        closeHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // The switch handle exists only when both cameras are present; otherwise switchHandle
        // stays null and every later use checks for that.
        if (CameraController.hasFrontCamera() && CameraController.hasBackCamera()) {
            switchHandle = handleLayout.findViewById(R.id.switch_handle);
            switchHandle.setVisibility(View.VISIBLE);
            switchHandle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until the controller reports that the camera has opened,
                    // started its preview or failed, which blocks repeated switches mid-change.
                    switchHandle.setEnabled(false);
                    frontCamera = !frontCamera;
                    AppPrefs.setFaceCamEnabled(frontCamera);
                    // The current frame is captured before switching, so the flip card can show
                    // the old image while the camera reopens off the main thread.
                    final Bitmap bitmap = preview.getBitmap();
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            cameraRecorder.switchCamera();
                        }
                    });
                    setHandleVisibility(false);
                    if (bitmap != null) {
                        flipCard.getChildAt(0).setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                    playFlipAnimation();
                    ReportUtils.reportKeyValue("record_details", "camera_turn", "");
                }
            });
        }
        return handleLayout;
    }


    /**
     * Plays the three animations in sequence: shrink to 0.8 for 100 ms, turn 180 degrees about Y
     * for 600 ms, then grow back for 100 ms, 800 ms in all. The preview is transparent while the
     * flip card is shown, and the end listener restores the preview and resets the card.
     */
    private void playFlipAnimation() {
        PropertyValuesHolder pvhXDown = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.8f);
        PropertyValuesHolder pvhYDown = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.8f);
        PropertyValuesHolder pvhXUp = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f);
        PropertyValuesHolder pvhYUp = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f);
        PropertyValuesHolder pvhRotationY = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0, 180);
        ObjectAnimator downAnimator = ObjectAnimator.ofPropertyValuesHolder(flipCard, pvhXDown, pvhYDown);
        downAnimator.setDuration(100);
        ObjectAnimator upAnimator = ObjectAnimator.ofPropertyValuesHolder(flipCard, pvhXUp, pvhYUp);
        upAnimator.setDuration(100);
        ObjectAnimator rotationAnimator = ObjectAnimator.ofPropertyValuesHolder(flipCard, pvhRotationY);
        rotationAnimator.setDuration(600);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(downAnimator, rotationAnimator, upAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Disables this card during the animation so taps cannot toggle the handles.
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabled(true);
                preview.setAlpha(1f);
                flipCard.setRotationY(0);
                flipCard.setAlpha(0.9f);
                flipCard.setVisibility(INVISIBLE);
                flipCard.animate().alpha(1f).start();
            }
        });
        animatorSet.start();
        flipCard.setVisibility(VISIBLE);
        preview.setAlpha(0f);
    }

    /**
     * Touch state for the scale gesture, kept across events; downX and downY are relative to the
     * handle view.
     */
    float downX = 0;
    float downY = 0;
    float touchX = 0;
    float touchY = 0;
    float touchSlop = 0;

    float ratioX = 0;
    float ratioY = 0;
    float ratio = 0;
    float viewX = 0;
    float viewY = 0;
    float newWidth = 0;
    float newHeight = 0;
    /**
     * True until the first move past the touch slop, and set back to true on release.
     */
    boolean resizeReady = true;

    /**
     * The first event that passes the slop check only syncs the size and arms the resize; each
     * later event scales the card. Release actions skip the slop test, so they always reach the
     * resize step once it is armed.
     */
    private void onHandleTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        // The slop is looked up once, on the first touch.
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                cancelAutoHide();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_MOVE:

                // Moves within the touch slop are ignored until resizing has begun
                if (!isReleaseAction(event.getActionMasked())) {
                    if (resizeReady && Math.abs(touchX - downX) <= touchSlop
                            && Math.abs(touchY - downY) <= touchSlop) {
                        break;
                    }
                }

                // The event that arms the resize is consumed without resizing.
                if (resizeReady) {
                    syncWindowSize();
                    resizeReady = false;
                    break;
                }

                viewX = v.getX();
                viewY = v.getY();

                // Scale by the larger of the horizontal and vertical drag ratios
                ratioX = (touchX + viewX) / (downX + viewX);
                ratioY = (touchY + viewY) / (downY + viewY);
                // The larger ratio wins, and ratioY is used when the two are equal.
                ratio = ratioX - ratioY > 0 ? ratioX : ratioY;
                newWidth = ratio * getWidth();
                newHeight = ratio * getHeight();

                boolean release = isReleaseAction(event.getActionMasked());
                resizeWindow(newWidth, newHeight, release);

                if (release) {
                    setHandleVisibility(false);
                    resizeReady = true;

                    // After the first completed resize, start no longer opens the handles
                    // automatically.
                    AppPrefs.enableKeepCameraSetup();

                    reportCameraAdjust();
                }
                break;
        }
    }

    private void reportCameraAdjust() {
        ReportUtils.reportKeyValue("record_details", "camera_adjust", "");
    }

    /**
     * Copies the measured size into the layout params before scaling, then asks the listener to
     * reset.
     */
    private void syncWindowSize() {
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.width = getWidth();
        layoutParams.height = getHeight();
        setLayoutParams(layoutParams);

        if (listener != null) {
            listener.onResetSize();
        }
    }

    private void resizeWindow(float width, float height, boolean release) {
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size_max);
        int minWidth = getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size_min);

        // Both sides are clamped to the same range using the max and min dimensions. For example,
        // with min 100 and max 400, a width of 450 becomes 400 and 60 becomes 100.
        int newWidth = (int) Math.max(Math.min(width, maxWidth), minWidth);
        int newHeight = (int) Math.max(Math.min(height, maxWidth), minWidth);

        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        setLayoutParams(layoutParams);

        if (listener != null) {
            listener.onResize(newWidth, newHeight, release);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The placeholder child receives the captured preview frame as its background when the camera
     * is switched.
     */
    private void initFlipCard(Context context) {
        flipCard = new CardView(context);
        flipCard.setRadius(getRadius());
        flipCard.setCardElevation(0f);
        flipCard.setVisibility(INVISIBLE);
        View defaultPlaceHolder = new View(context);
        flipCard.addView(defaultPlaceHolder);
        addView(flipCard, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setCurrentScreenOrientation(int orientation) {
        if (cameraRecorder != null) {
            cameraRecorder.applyRotation(orientation);
        }
    }

    /**
     * Marks running before opening so the floating window's check sees it at once. The handles
     * open on each start until a resize has been completed.
     */
    public synchronized void start() {
        running = true;
        cameraRecorder.open();
        if (switchHandle != null) {
            switchHandle.setEnabled(false);
        }
        if (!AppPrefs.isKeepCameraSetup()) {
            setHandleVisibility(true);
        }
        orientationListener.enable();
    }

    public synchronized void stop() {
        running = false;
        cameraRecorder.release();
        orientationListener.disable();
    }

    @Override
    public void onOpened() {
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    @Override
    public void onClosing() {
    }

    @Override
    public void onError() {
        if (listener != null) {
            listener.onError();
        }
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onPreviewStarted() {
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    private boolean isReleaseAction(int action) {
        return action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE;
    }


    /**
     * Converts sensor angles into Surface rotation constants and forwards a rotation to the
     * controller only when it changes.
     */
    class OrientationListener extends OrientationEventListener {

        Display display;
        int lastRotation;
        Debouncer smoother = new Debouncer(6);

        public OrientationListener(Context context) {
            super(context);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }

        @Override
        public void enable() {
            super.enable();
            // Uses the current display rotation as the starting value, so a first reading that
            // matches it is not applied again.
            lastRotation = display.getRotation();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = mapOrientation(orientation);
            if (rotation != -1) {
                // Only valid rotations pass through the debouncer; -1 skips it.
                rotation = smoother.debounce(rotation);
            }

            if (rotation != lastRotation && rotation != -1) {
                setCurrentScreenOrientation(rotation);
                lastRotation = rotation;
            }
        }

        /**
         * Only rotations that fit the current configuration are reported: 270 or 90 in landscape,
         * 180 or 0 in portrait. The range bounds are exclusive, so angles such as 45 or exactly 0,
         * and the listener's unknown value, return -1.
         */
        private int mapOrientation(int orientation) {
            int orient = getResources().getConfiguration().orientation;
            if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                if (orientation > 45 && orientation < 135) {
                    return Surface.ROTATION_270;
                }
                if (orientation > 225 && orientation < 315) {
                    return Surface.ROTATION_90;
                }
            } else if (orient == Configuration.ORIENTATION_PORTRAIT) {
                if (orientation > 135 && orientation < 225) {
                    return Surface.ROTATION_180;
                }
                if ((orientation > 315 && orientation < 360)
                        || (orientation > 0 && orientation < 45)) {
                    return Surface.ROTATION_0;
                }
            }
            return -1;
        }
    }


    interface Listener {
        void onResize(float newWidth, float newHeight, boolean finished);

        void onResetSize();

        void onClose();

        void onError();
    }

}
