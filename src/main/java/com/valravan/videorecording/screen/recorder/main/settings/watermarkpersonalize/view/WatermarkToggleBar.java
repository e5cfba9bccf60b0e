/*
 * Builds a horizontal bar with two icons, orientation then fullscreen, and routes their clicks to
 * one ItemClickListener. After a click is passed to the listener, it is reported with a "live" or
 * "record" label taken from the current mode. Nothing is reported while no listener is set. The
 * fullscreen icon's image follows the enabled state, starting from WatermarkConfig.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class WatermarkToggleBar extends LinearLayout implements View.OnClickListener {
	public interface ItemClickListener{
		void onOrientationClicked(View v);
		void onFullscreenClicked(View v);
	}
	private ImageView orientationIcon;
	private ImageView fullscreenIcon;
	private ItemClickListener itemClickListener;

	public WatermarkToggleBar(Context context) {
		this(context, null);
	}

	public WatermarkToggleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WatermarkToggleBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupViews(context);
	}

	private void setupViews(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		int padding = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_right);
		int padding2 = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_watermark_toggle_icon_padding_2);
		int padding3 = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_watermark_toggle_icon_padding_3);
		orientationIcon = new ImageView(context);
		LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		orientationIcon.setLayoutParams(lp);
		// The paddings are mirrored: each icon's outer edge uses padding, and the gap between the
		// icons is padding2 on each side.
		orientationIcon.setPadding(padding, padding3, padding2, padding3);
		// Must come after orientationIcon is created, because setToggleIcon writes to it.
		setToggleIcon(R.drawable.durec_watermark_toggle_orientation_selector);
		orientationIcon.setOnClickListener(this);
		fullscreenIcon = new ImageView(context);
		fullscreenIcon.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fullscreenIcon.setPadding(padding2, padding3, padding, padding3);
		// The initial fullscreen icon reflects the current enabled flag.
		setFullscreenIcon(WatermarkConfig.isEnabled());
		fullscreenIcon.setOnClickListener(this);
		addView(orientationIcon);
		addView(fullscreenIcon);
	}

	public void setToggleIcon(int resId){
		// Zero or negative ids are ignored, which keeps the current image.
		if(resId > 0){
			orientationIcon.setImageResource(resId);
		}
	}

	public void setFullscreenIcon(boolean isEnabled){
		// The reverse drawable is shown while enabled, the normal one otherwise.
		fullscreenIcon.setImageResource(isEnabled ? R.drawable.durec_live_player_fullscreen_reverse_selector : R.drawable.durec_live_player_fullscreen_selector);
	}

	@Override
	public void onClick(View v) {
		if(v == orientationIcon) {
			// The report is sent only when a listener exists, and only after it has handled the
			// click.
			if(itemClickListener != null){
				itemClickListener.onOrientationClicked(v);
				WatermarkReporter.reportPreviewSwitch(WatermarkConfig.isLiveMode() ? "live" : "record");
			}
		}else if(v == fullscreenIcon){
			if(itemClickListener != null){
				itemClickListener.onFullscreenClicked(v);
				WatermarkReporter.reportFullscreen(WatermarkConfig.isLiveMode() ? "live" : "record");
			}
		}
	}

	public void setOnItemClickedListener(ItemClickListener l){
		itemClickListener = l;
	}

}
