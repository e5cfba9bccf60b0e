/*
 * Binds a switch-style settings row: bind reads a SwitchItemBuilder and sets the title, optional
 * subtitle and summary, icon, switch state and listeners, lock arrow and divider alignment. Views
 * are looked up once in the constructor and reused each time the recycled holder is rebound.
 * Because of that reuse, bind sets both the shown and the hidden state of every optional view.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.settings.item.SettingItemBuilder;
import com.valravan.videorecording.screen.recorder.main.settings.item.SwitchItemBuilder;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SwitchSettingViewHolder extends BaseSettingViewHolder {
    ImageView arrowView;
    ImageView iconView;
    View dividerView;
    TextView subtitleView;
    TextView summaryView;
    DuSwitchButton switchButton;

    public SwitchSettingViewHolder(View v) {
        super(v);
        subtitleView = (TextView) v.findViewById(R.id.setting_item_subtitle);
        summaryView = (TextView) v.findViewById(R.id.setting_item_summary);
        iconView = (ImageView) v.findViewById(R.id.setting_item_icon);
        switchButton = (DuSwitchButton) v.findViewById(R.id.setting_item_switch);
        // The divider may be absent from a layout, so bind checks it for null before touching its
        // layout params.
        dividerView = v.findViewById(R.id.setting_item_line);
        arrowView = (ImageView) v.findViewById(R.id.setting_item_right_arrow);
    }

    @Override
    public void bind(SettingItemBuilder b) {
        // The builder must be a SwitchItemBuilder; any other type makes this cast throw.
        final SwitchItemBuilder sib = (SwitchItemBuilder) b;
        title.setText(sib.text);

        // A null subtitle hides the view; setting GONE as well as VISIBLE keeps a recycled row
        // from showing the previous item's text.
        if (sib.subtitle == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(sib.subtitle);
        }

        if (sib.hint == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(sib.hint);
        }

        iconView.setImageResource(sib.iconRes);
        // When hasSwitch is false the switch is hidden and the row click goes straight to
        // clickListener.
        if (sib.hasSwitch) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(sib.switchOn);
            switchButton.setOnCheckedChangeListener(sib.switchListener);
            switchButton.setClickInterceptor(sib.switchChangeListener);
            // With a switch, a tap anywhere on the row goes to the switch through performClick
            // first, then to the optional clickListener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchButton.performClick();
                    if (sib.clickListener != null) {
                        sib.clickListener.onClick(view);
                    }
                }
            });
        } else {
            switchButton.setVisibility(View.GONE);
            itemView.setOnClickListener(sib.clickListener);
        }
        if (sib.locked) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
        if (dividerView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dividerView.getLayoutParams();
            // Hidden items lose their alignment to the title's left edge, and other items get it
            // back. The rule is set both ways because the same params object survives recycling.
            if (sib.hidden) {
                lp.removeRule(RelativeLayout.ALIGN_LEFT);
            } else {
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.setting_item_title);
            }
        }
    }
}
