/*
 * Draws one watermark text item as a StaticLayout, styled by the shared TextItemInfo. Each setter
 * first writes the new value into that info object, then rebuilds the layout. This keeps draw(),
 * getTextWidth() and getTextHeight() in step with the current text, size and color.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;

public class WatermarkTextRenderer {
	private final TextPaint paint;
	private StaticLayout layout;

	private final TextItemInfo style;
	private final Context context;

	public WatermarkTextRenderer(Context context, TextItemInfo info){
		this.context = context;
		style = info;
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// The constructor uses info.size directly as pixels; setTextSize converts sp to pixels and
		// stores the pixel value back into style.size.
		paint.setTextSize(info.size);
		paint.setColor(info.color);
		paint.setShadowLayer(DensityUtil.dpToPx(this.context, 2), 0, 0, 0xFF000000);
		rebuildLayout();
	}

	public void setText(String text){
		style.text = text;
		rebuildLayout();
	}

	public void setTextSize(float sp){
		float px = DensityUtil.spToPx(context, sp);
		style.size = px;
		paint.setTextSize(px);
		rebuildLayout();
	}

	public void setTextColor(int color){
		style.color = color;
		paint.setColor(color);
		rebuildLayout();
	}

	public void draw(Canvas canvas){
		layout.draw(canvas);
	}

	private void rebuildLayout(){
		// The layout width is the text's desired width, so lines break only at explicit line
		// breaks and getTextWidth matches the widest line.
		layout = new StaticLayout(style.text, paint, (int)Layout.getDesiredWidth(style.text, paint), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	}

	public int getTextWidth(){
		return layout.getWidth();
	}

	public int getTextHeight(){
		return layout.getHeight();
	}
}
