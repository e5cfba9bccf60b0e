/*
 * Image view that switches its background between an enabled and a disabled color. The enabled
 * color comes from the background present at construction, and the disabled color from a panel
 * color resource. Either can be replaced later from a color resource id, and applyState paints one
 * of them.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

@SuppressLint("AppCompatCustomView")
public class EnableImageView extends ImageView {

    /**
     * Kept so later setter calls can resolve color resource ids.
     */
    private Context context;

    private int enableColor;

    private int disableColor;

    public EnableImageView(Context context) {
        this(context, null);
    }

    public EnableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * If the inflated background is not a plain ColorDrawable, the enabled color falls back to the
     * disabled color, so both states look the same until setEnableColor is called.
     */
    public EnableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        Drawable background = getBackground();
        disableColor = context.getResources().getColor(R.color.durec_multi_live_panel_bg_color);
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            enableColor = color;
        } else {
            enableColor = disableColor;
        }
    }


    /**
     * Only sets the background; calling a setter afterwards does not repaint until applyState runs
     * again.
     */
    public void applyState(boolean isEnable) {
        if (isEnable) {
            setBackgroundColor(enableColor);
        } else {
            setBackgroundColor(disableColor);
        }
    }


    /**
     * Takes a color resource id, not a color value, and resolves it right away.
     */
    public void setEnableColor(int color) {
        this.enableColor = context.getResources().getColor(color);
    }

    public void setDisableColor(int disableColor) {
        this.disableColor = context.getResources().getColor(disableColor);
    }
}
