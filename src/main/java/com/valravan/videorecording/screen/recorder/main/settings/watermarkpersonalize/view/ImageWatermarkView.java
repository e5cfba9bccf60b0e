/*
 * Shows an image file as a watermark item on the watermark canvas. The image is decoded through
 * Glide and set as the view's background. Before loading, its size is shrunk so that its longer
 * side fits 60% of the screen width. The view's own size comes from the item's width and height
 * fractions applied to the parent canvas's measured size. Which parent side each fraction uses
 * depends on landscape and live mode.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;

import java.io.File;

public class ImageWatermarkView extends WatermarkItemView<ImageItemInfo>{
	/**
	 * Screen width in pixels; fitToBounds caps the image's longer side at 60% of it.
	 */
	private int maxDimension;

	public ImageWatermarkView(Context context, ImageItemInfo info, WatermarkCanvas parent) {
		super(context, info, parent);
		maxDimension = SystemUtils.getRealScreenWidth(context);
		loadImage(info.path);
	}

	private void loadImage(String path) {
		// An empty or missing path only logs; no size fitting or loading happens, so the
		// background stays unset.
		if(!TextUtils.isEmpty(path) && new File(path).exists()){
			Dimension dimension = ImageUtils.decodeSize(path, false);
			fitToBounds(dimension);
			SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
				@Override
				public void onResourceReady(Drawable resource, Transition<? super Drawable> animation) {
					Drawable drawable = resource;
					setBackground(drawable);
				}
			};

			RecorderGlide.with(getContext())
					.load(path)
					.format(DecodeFormat.PREFER_ARGB_8888)
					.override(dimension.getWidth(), dimension.getHeight())
					.into(target);
		}else{
			Logger.info("mgwtrmrk", "the file you load is not exist!!");
		}
	}

	/**
	 * Scales the dimension in place, keeping the aspect ratio. Example: width 1080 gives maxSize
	 * 648, so 2000x1000 becomes 648x324 and 1000x2000 becomes 324x648. A square image takes the
	 * height branch. Images within the cap are left unchanged.
	 */
	private void fitToBounds(Dimension dimension) {
		// restrict its size, no exceed 60%
		int maxSize = (int) ( (float)maxDimension * 0.6f + 0.5f);
		int bigger;
		boolean isLandscape = false;
		if(dimension.getWidth() > dimension.getHeight()){
			isLandscape = true;
			bigger = dimension.getWidth();
		}else{
			bigger = dimension.getHeight();
		}
		if(bigger > maxSize){
			if(isLandscape){
				float wRatio = 1.0f * dimension.getHeight() / dimension.getWidth();
				int width = maxSize;
				int height = (int) ( (maxSize * wRatio) + 0.5f);
				dimension.setWidth(width);
				dimension.setHeight(height);
			}else{
				float hRatio = 1.0f * dimension.getWidth() / dimension.getHeight();
				int height = maxSize;
				int width = (int) ( (height * hRatio) + 0.5f);
				dimension.setWidth(width);
				dimension.setHeight(height);
			}
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pWidth = parentCanvas.getMeasuredWidth();
		int pHeight = parentCanvas.getMeasuredHeight();
		Logger.info("mgwtrmrk", "pWidth = "+ pWidth+" , pHeight = " + pHeight);
		Dimension size = measureSize(pWidth, pHeight);
		int widthSize = size.getWidth();
		int heightSize = size.getHeight();
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The center is clamped only when the watermark is disabled and not in live mode.
		if(!WatermarkConfig.isEnabled() && !WatermarkConfig.isLiveMode()) {
			clampCenterPercent();
		}
	}

	/**
	 * Example with a 1080x1920 parent and width fraction 0.2: in landscape mode outside live mode
	 * the width is 0.2*1080=216; otherwise it is 0.2*1920=384.
	 */
	private Dimension measureSize(int pWidth, int pHeight) {
		int widthSize;
		int heightSize;
		if(isLandscapeMode() && !WatermarkConfig.isLiveMode()) {
			widthSize = (int)(info.width * pWidth);
			heightSize = (int)(info.height * pHeight);
		}else{
			// percentages are applied to the swapped parent dimensions
			widthSize = (int)(info.width * pHeight);
			heightSize = (int)(info.height * pWidth);
		}
		return new Dimension(widthSize, heightSize);
	}

	public void refreshLayout() {
		requestLayout();
	}
}
