/*
 * A brush settings panel that inflates a layout holding a ColorView, a ColorfulSeekBar and a close
 * button, then wires them together. While the user drags over colors, each one is previewed on the
 * seek bar thumb. The final color and size are saved to BrushSettings and passed to the
 * ConfigChangeListener. About 100 ms after construction, the seek bar is loaded with the saved
 * size and color.
 */
package com.valravan.videorecording.screen.recorder.main.brush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ConfigView extends FrameLayout {
    private ColorView colorView;
    private ColorfulSeekBar seekBar;
    private View closeButton;
    private ConfigChangeListener listener;

    interface ConfigChangeListener {
        void onSizeChange(int size);

        void onColorChange(int color);
    }

    public ConfigView(Context context) {
        super(context);
        init(context);
    }

    public ConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConfigView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout's children inside this FrameLayout.
        ViewGroup self = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.durec_brush_config, this);
        colorView = (ColorView) self.findViewById(R.id.durec_brush_config_colorview);
        seekBar = (ColorfulSeekBar) self.findViewById(R.id.durec_brush_config_seekbar);
        closeButton = self.findViewById(R.id.durec_brush_config_close);
        colorView.setOnColorPickListener(new ColorView.OnColorPickListener() {
            @Override
            public void onColorChanged(int color) {
                // This is a preview only, and nothing is saved until onColorPicked.
                seekBar.setColor(color);
            }

            @Override
            public void onColorPicked(int color) {
                BrushSettings.setColor(color);
                if (listener != null) {
                    listener.onColorChange(color);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onRadiusChanged(ColorfulSeekBar seekBar, int radius) {
                // The value received is the thumb diameter in pixels, and it is stored as the
                // brush size.
                BrushSettings.setSize(radius);
                if (listener != null) {
                    listener.onSizeChange(radius);
                }
            }
        });
        // Posted to the seek bar's queue and run 100 ms later on the UI thread. setSize clamps the
        // stored size to the bar's radius range.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setSize(BrushSettings.getSize());
                seekBar.setColor(BrushSettings.getColor());
            }
        }, 100);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        // If the layout has no close button, the listener is silently ignored.
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    public void setConfigChangeListener(ConfigChangeListener listener) {
        this.listener = listener;
    }
}
