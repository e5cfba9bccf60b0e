/*
 * Shows a SettingItem as a settings-list row with a title, icon, summary and an optional text
 * button, plus a dot, line and dividers. The constructor looks up each child view once, and bind
 * copies the item's state onto those views each time RecyclerView reuses the holder for another
 * item.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ButtonSettingViewHolder extends SettingViewHolder<SettingItem> {
    private TextView titleView;
    private ImageView iconView;
    private View dotView;
    private View lineView;
    private TextView buttonView;
    private View dividerStartView;
    private View dividerEndView;
    private TextView summaryView;

    public ButtonSettingViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.live_setting_item_title);
        iconView = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        summaryView = (TextView) itemView.findViewById(R.id.live_setting_item_summary);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        buttonView = (TextView) itemView.findViewById(R.id.live_setting_btn);
        dividerStartView = itemView.findViewById(R.id.live_setting_item_divide_start);
        dividerEndView = itemView.findViewById(R.id.live_setting_item_devide_end);
    }

    @Override
    public void bind(SettingItem item) {
        // Using itemId as the view id means View.getId() on the clicked row returns the id of the
        // item bound to it.
        itemView.setId(item.itemId);
        itemView.setOnClickListener(item.getOnClickListener());
        titleView.setText(item.title);
        // Every visibility is set on each bind because holders are reused; leaving one out would
        // carry the previous item's state into this row.
        dotView.setVisibility(item.isDotVisible() ? View.VISIBLE : View.GONE);
        iconView.setImageResource(item.getIconRes());
        summaryView.setText(item.getSummary());
        // INVISIBLE hides the line but keeps the space it takes in the layout, unlike the GONE
        // used for the other optional views.
        lineView.setVisibility(item.isShowLine() ? View.VISIBLE : View.INVISIBLE);
        buttonView.setVisibility(item.isShowButton() ? View.VISIBLE : View.GONE);
        // The text is written only when the button shows, so a hidden button may still hold an
        // earlier item's text, out of sight while it is GONE.
        if (item.isShowButton()) {
            buttonView.setText(item.getButtonText());
        }
        dividerStartView.setVisibility(item.isShowDividerStart() ? View.VISIBLE : View.GONE);
        dividerEndView.setVisibility(item.isShowDividerEnd() ? View.VISIBLE : View.GONE);
    }
}
