/*
 * A clickable FrameLayout that wraps one non-clickable content view on a background drawable and
 * is assembled through its Builder. The Builder holds the layout params, background and content,
 * and build passes them to the constructor. The constructor applies the params and background and
 * adds the content if there is any.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.container;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class FloatingContainer extends FrameLayout {

    public FloatingContainer(Context context,
            LayoutParams params,
            Drawable background, View contentView, LayoutParams contentParams) {
        super(context);
        setLayoutParams(params);
        // This is the private Drawable overload below, not View's resource-id version.
        setBackgroundResource(background);
        if (contentView != null) {
            addContentView(contentView, contentParams);
        }
        // The container takes the clicks while addContentView makes the content non-clickable, so
        // taps on the content reach the container.
        setClickable(true);
    }

    public void addContentView(View view, LayoutParams params) {
        if (params == null) {
            // Default: wrapped size, centred, with 10-pixel margins on all sides.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            params.setMargins(10, 10, 10, 10);
        }
        view.setClickable(false);
        addView(view, params);
    }

    public void setContentView(View v) {
        addContentView(v, null);
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundResource(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }

    public static class Builder {

        private Context context;
        private LayoutParams layoutParams;
        private Drawable background;
        private View contentView;
        private LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
            // These default params, wrapped and anchored top-left, apply unless setLayoutParams
            // replaces them.
            this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }

        public Builder setLayoutParams(LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setContentView(View contentView, LayoutParams contentParams) {
            this.contentView = contentView;
            this.contentParams = contentParams;
            return this;
        }

        // Each container gets its own copy of the background drawable
        public FloatingContainer build() {
            // background must be set beforehand, since its constant state is read here.
            return new FloatingContainer(context, layoutParams,
                    background.getConstantState().newDrawable(), contentView, contentParams);
        }
    }
}
