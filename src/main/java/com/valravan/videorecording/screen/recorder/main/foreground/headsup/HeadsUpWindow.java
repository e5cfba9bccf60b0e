/*
 * Builds a floating, notification-style window from a builder. The constructor checks that at
 * least one action exists, takes its notification id from the builder's windowId, and inflates the
 * content view once. bindViews fills the icon, title, content, small button and badges, and
 * bindActions adds one equally weighted image button per action to the buttons row. The builder's
 * click listener serves both the whole view and the small button. When overlayMode is set, show
 * applies overlay flags first and then defers to the base window.
 */
package com.valravan.videorecording.screen.recorder.main.foreground.headsup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.HeadsUpFloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * 以悬浮窗形式显示的通知。
 */
public class HeadsUpWindow extends HeadsUpFloatingWindow {

    private HeadsUpWindowBuilder builder;

    public HeadsUpWindow(HeadsUpWindowBuilder builder, Context context) {
        super(context);

        // Null and empty action arrays are rejected here, before any view is inflated.
        if (builder.actions == null) {
            throw new IllegalArgumentException("you must set actions!");
        }

        if (builder.actions.length < 1) {
            throw new IllegalArgumentException("you must set one action at least!");
        }

        this.builder = builder;
        // Copies the builder id into the inherited notificationId before the content view is set.
        notificationId = this.builder.windowId;
        setContentView(createContentView());
    }

    @Override
    public void show() {
        // With overlayMode the window becomes an ordinary application window that neither takes
        // focus nor blocks touches outside it; these params are set before super.show adds the
        // window.
        if (builder.overlayMode) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        super.show();
    }

    private View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_recorder_noti_layout, null);
        view.setBackgroundColor(Color.WHITE);
        view.setOnClickListener(builder.clickListener);

        bindViews(view);
        bindActions(view, builder.actions);
        return view;
    }

    private void bindViews(View view) {
        // Without a large icon, or if rounding returns null, the icon view keeps whatever the
        // layout defines.
        if (builder.largeIcon != null) {
            Resources resources = context.getResources();
            // Requests a square of the icon size dimension with the corner radius dimension; the
            // pixel offsets round down to whole pixels.
            Bitmap formattedBitmap = ImageUtils.roundCorners(builder.largeIcon,
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimension(R.dimen.durec_cn_icon_corner_radius));
            if (formattedBitmap != null) {
                ((ImageView) view.findViewById(R.id.durec_cn_icon)).setImageBitmap(formattedBitmap);
            }
        }

        TextView titleTv = view.findViewById(R.id.durec_cn_title);
        // Alpha 222 of 255 gives about 87% opaque black for the title, and 138 gives about 54% for
        // the content text below.
        titleTv.setTextColor(Color.argb(222, 0, 0, 0));
        titleTv.setText(builder.titleRes);

        TextView contentTv = view.findViewById(R.id.durec_cn_content);
        contentTv.setTextColor(Color.argb(138, 0, 0, 0));
        contentTv.setText(builder.contentRes);

        // Half the status bar height goes above and half below the main row; for example a 48 px
        // status bar gives 24 px on each side, and integer division drops any odd pixel.
        int statusBarHeight = SystemUtils.getStatusBarHeight(context);
        View normalLayout = view.findViewById(R.id.durec_cn_normal_layout);
        normalLayout.setPadding(0, statusBarHeight / 2, 0, statusBarHeight / 2);

        TextView smallBtn = view.findViewById(R.id.durec_cn_small_button);
        smallBtn.setText(builder.smallButtonRes);
        // Uses the same listener as the whole view, so tapping the small button and tapping the
        // body act alike.
        smallBtn.setOnClickListener(builder.clickListener);

        // GONE rather than INVISIBLE, so hidden badges take no space.
        view.findViewById(R.id.durec_cn_play).setVisibility(builder.showPlayButton ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.durec_cn_corner_mark).setVisibility(
                builder.showCornerMark ? View.VISIBLE : View.GONE);
    }

    private void bindActions(View view, HeadsUpAction[] actions) {
        if (actions == null) {
            return;
        }
        // Parallel arrays of each action's iconRes and click listener, both sized to the action
        // count.
        int[] strIDs = new int[actions.length];
        View.OnClickListener[] listeners = new View.OnClickListener[actions.length];
        for (int i = 0; i < actions.length; i++) {
            strIDs[i] = actions[i].iconRes;
            listeners[i] = actions[i].clickListener;
        }

        if (strIDs.length != listeners.length) {
            throw new IllegalArgumentException("The length of action string resource array isn't equal to the lenght of listeners array");
        }

        LinearLayout layout = view.findViewById(R.id.buttons);
        LinearLayout.LayoutParams params;
        // One params object is shared by all buttons: zero width with weight 1 splits the row
        // equally, so five actions each get a fifth.
        params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        for (int i = 0; i < actions.length; i++) {
            ImageView actionbtn = (ImageView) LayoutInflater.from(context).inflate(R.layout.durec_noti_action_btn_layout, null);
            actionbtn.setImageResource(strIDs[i]);
            actionbtn.setLayoutParams(params);
            actionbtn.setOnClickListener(listeners[i]);
            layout.addView(actionbtn);
        }
    }

    @Override
    protected String getTag() {
        return "DuHeadsUpFloatingWindow";
    }

    /**
     * Mutable fields with chained setters; unset ints stay 0 and unset flags stay false, and only
     * actions is checked at build time.
     */
    public static class HeadsUpWindowBuilder {
        public int windowId;
        public Bitmap largeIcon;
        public int titleRes;
        public int contentRes;
        public View.OnClickListener clickListener;
        public int smallButtonRes;
        public boolean showPlayButton;
        public boolean showCornerMark;
        public boolean overlayMode;
        public HeadsUpAction[] actions;

        public HeadsUpWindowBuilder setWindowId(int windowId) {
            this.windowId = windowId;
            return this;
        }

        public HeadsUpWindowBuilder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public HeadsUpWindowBuilder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public HeadsUpWindowBuilder setContentRes(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public HeadsUpWindowBuilder setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public HeadsUpWindowBuilder setSmallButtonRes(int smallButtonRes) {
            this.smallButtonRes = smallButtonRes;
            return this;
        }

        public HeadsUpWindowBuilder setShowPlayButton(boolean showPlayButton) {
            this.showPlayButton = showPlayButton;
            return this;
        }

        public HeadsUpWindowBuilder setShowCornerMark(boolean showCornerMark) {
            this.showCornerMark = showCornerMark;
            return this;
        }

        /**
         * 为 true 时，显示前修改 window 的类型和标志位
         */
        public HeadsUpWindowBuilder setOverlayMode(boolean overlayMode) {
            this.overlayMode = overlayMode;
            return this;
        }

        public HeadsUpWindowBuilder setActions(HeadsUpAction[] actions) {
            this.actions = actions;
            return this;
        }

        /**
         * Each call creates a new window from the builder's current values, and the window keeps a
         * reference to this builder.
         */
        public HeadsUpWindow build(Context context) {
            return new HeadsUpWindow(this, context);
        }

    }

    public static class HeadsUpAction {
        public int iconRes;
        public View.OnClickListener clickListener;
    }


}
