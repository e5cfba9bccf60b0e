/*
 * Shows the share-video settings row: title, icon, summary, a progress bar and an arrow, plus a
 * dot, line and dividers. The holder is declared for SettingItem, but bind casts the item to
 * ShareVideoItem to read the progress and arrow flags, so it must only be given ShareVideoItem
 * instances, which carry viewType 3. Like the other holders, bind sets every view state each time
 * because the holder is reused.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ShareVideoItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ShareVideoViewHolder extends SettingViewHolder<SettingItem> {
    private TextView titleView;
    private ImageView iconView;
    private View dotView;
    private View lineView;
    private View arrowView;
    private ProgressBar shareProgressBar;
    private View dividerStartView;
    private View dividerEndView;
    private TextView summaryView;

    public ShareVideoViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.live_setting_item_title);
        iconView = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        summaryView = (TextView) itemView.findViewById(R.id.live_setting_item_summary);
        dotView = itemView.findViewById(R.id.live_setting_dot);
        shareProgressBar = (ProgressBar) itemView.findViewById(R.id.live_setting_item_share_video_pb);
        arrowView = itemView.findViewById(R.id.live_setting_right_arrow);
        dividerStartView = itemView.findViewById(R.id.live_setting_item_divide_start);
        dividerEndView = itemView.findViewById(R.id.live_setting_item_devide_end);
    }

    @Override
    public void bind(SettingItem item) {
        // Using itemId as the view id lets View.getId() on the clicked row name its item.
        itemView.setId(item.itemId);
        // Android's setOnClickListener also marks the view clickable, so setClickable must stay
        // after this call or an item with clickable false would still respond to taps.
        itemView.setOnClickListener(item.getOnClickListener());
        titleView.setText(item.title);
        dotView.setVisibility(item.isDotVisible() ? View.VISIBLE : View.GONE);
        iconView.setImageResource(item.getIconRes());
        summaryView.setText(item.getSummary());
        // INVISIBLE hides the line but keeps its layout space, unlike the GONE used for the other
        // optional views.
        lineView.setVisibility(item.isShowLine() ? View.VISIBLE : View.INVISIBLE);
        // Any SettingItem that is not a ShareVideoItem throws ClassCastException here.
        shareProgressBar.setVisibility((((ShareVideoItem) item).isShowProgress()) ? View.VISIBLE : View.GONE);
        arrowView.setVisibility(((ShareVideoItem) item).isShowArrow() ? View.VISIBLE : View.GONE);
        itemView.setClickable(item.isClickable());
        dividerStartView.setVisibility(item.isShowDividerStart() ? View.VISIBLE : View.GONE);
        dividerEndView.setVisibility(item.isShowDividerEnd() ? View.VISIBLE : View.GONE);
    }
}
