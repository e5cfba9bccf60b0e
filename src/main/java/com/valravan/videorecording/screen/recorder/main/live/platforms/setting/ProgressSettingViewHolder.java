/*
 * Binds a ProgressSettingItem to a settings row holding a title, icon, progress bar and right
 * arrow, with an optional dot, line and dividers. The constructor finds the child views once, and
 * bind resets every one of them from the item so that a recycled row shows nothing left over from
 * the item it held before.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ProgressSettingViewHolder extends SettingViewHolder<ProgressSettingItem> {
    private TextView titleView;
    private ImageView iconView;
    private View dotView;
    private View lineView;
    private View arrowView;
    private ProgressBar progressBar;
    private View dividerStartView;
    private View dividerEndView;

    public ProgressSettingViewHolder(View itemView) {
        super(itemView);
        progressBar = (ProgressBar) itemView.findViewById(R.id.live_setting_item_pb);
        titleView = (TextView) itemView.findViewById(R.id.live_setting_item_title);
        iconView = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        arrowView = itemView.findViewById(R.id.live_setting_right_arrow);
        dividerStartView = itemView.findViewById(R.id.live_setting_item_divide_start);
        dividerEndView = itemView.findViewById(R.id.live_setting_item_devide_end);
    }

    @Override
    public void bind(ProgressSettingItem item) {
        // The row's view id becomes itemId, so View.getId() on a clicked row tells which item it
        // was bound to.
        itemView.setId(item.itemId);
        itemView.setOnClickListener(item.getOnClickListener());
        titleView.setText(item.title);
        dotView.setVisibility(item.isDotVisible() ? View.VISIBLE : View.GONE);
        iconView.setImageResource(item.getIconRes());
        // The progress and arrow flags are independent; for example, showProgress true with
        // showArrow false shows the bar without the arrow.
        progressBar.setVisibility(item.isShowProgress() ? View.VISIBLE : View.GONE);
        // INVISIBLE hides the line but keeps its layout space, unlike the GONE used for the dot,
        // bar, arrow and dividers.
        lineView.setVisibility(item.isShowLine() ? View.VISIBLE : View.INVISIBLE);
        arrowView.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
        dividerStartView.setVisibility(item.isShowDividerStart() ? View.VISIBLE : View.GONE);
        dividerEndView.setVisibility(item.isShowDividerEnd() ? View.VISIBLE : View.GONE);
    }
}
