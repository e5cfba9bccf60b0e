/*
 * Stacks a WatermarkCanvas, which holds the watermark items, under a WatermarkToggleBar pinned
 * bottom-right. The item methods here pass straight through to the canvas, keyed by raw item ids.
 * Clicks on the toggle bar change state first, then notify the optional ControllerClickListener.
 * The orientation icon resets the canvas orientation and then calls onPrimaryClick. The fullscreen
 * icon flips the global WatermarkConfig enabled flag and then calls onSecondaryClick.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;

import java.util.List;

public class PersonalizedWaterMarkView extends FrameLayout {
	private WatermarkCanvas listView;
	private WatermarkToggleBar toggleBar;

	public PersonalizedWaterMarkView(Context context) {
		this(context, null);
	}

	public PersonalizedWaterMarkView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PersonalizedWaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    initViews(context);
    }

    private void initViews(Context context) {
	    listView = new WatermarkCanvas(context);
	    toggleBar = new WatermarkToggleBar(context);
	    // The bar is added after the canvas, so it is drawn above the items in the bottom-right
	    // corner.
	    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
	    toggleBar.setLayoutParams(layoutParams);
	    toggleBar.setOnItemClickedListener(toggleListener);
	    addView(listView);
	    addView(toggleBar);
    }

	public List<WatermarkItem> getItemInfos() {
		return listView.getItemInfos();
	}

	public void setItems(List<WatermarkItem> items){
		listView.setItemInfos(items);
	}

	/**
	 * Adds a new text item with the given text to the canvas.
	 */
	public TextItemInfo addTextItem(String tag) {
		return listView.addTextItem(tag);
	}

	public void updateTextSize(int selectedRawItem, float p) {
		 listView.setTextSize(selectedRawItem, p);
	}

	public void updateTextColor(int selectedRawItem, int progress) {
		listView.setTextColor(selectedRawItem, progress);
	}

	public void updateTextContent(int selectedRawItem, String stringExtra) {
		listView.setText(selectedRawItem, stringExtra);
	}

	/**
	 * These add image items; null is returned only when the canvas is absent.
	 */
	public ImageItemInfo addImageItem(String path, float widthPercent, float heightPercent, int x, int y) {
		if(listView != null) {
			return listView.addImageItem(path, widthPercent, heightPercent, x, y);
		}
		return null;
	}

	public ImageItemInfo addImageItem(String path, float widthPercent, float heightPercent) {
		if(listView != null) {
			return listView.addImageItem(path, widthPercent, heightPercent);
		}
		return null;
	}

	/**
	 * Forwards the center percents and degree to the canvas's setImageSize; does nothing when the
	 * canvas is null.
	 */
	public void moveItem(float centerXPercent, float centerYPercent, int degree) {
		if(listView != null) {
			listView.setImageSize(centerXPercent, centerYPercent, degree);
		}
	}

	/**
	 * Returns the canvas's isItemMoved result.
	 */
	public boolean isItemChanged(int rawId) {
		return listView.isItemMoved(rawId);
	}

	/**
	 * Removes the item and returns the canvas's result.
	 */
	public int removeItem(int selectedRawID) {
		return listView.removeItem(selectedRawID);
	}

	/**
	 * Selects the item, the only one that can then be dragged.
	 */
	public void selectItem(int selectedRawID) {
		listView.selectItem(selectedRawID);
	}

	public WatermarkItem findItemById(int rawID) {
		return listView.getItemInfo(rawID);
	}

	/**
	 * The item's place in the list, which is also its child's place on the canvas; -1 if absent.
	 */
	public int findItemIndex(int rawID) {
		return listView.getItemInfos().indexOf(listView.getItemInfo(rawID));
	}

	/**
	 * True when the canvas's lookup by raw id returns a non-null item.
	 */
	public boolean containsItem(int rawID) {
		return listView.getItemInfo(rawID) != null;
	}

	public interface ControllerClickListener {
		void onPrimaryClick();
		void onSecondaryClick();
	}

	private ControllerClickListener controllerListener;
	/**
	 * This field initializer runs after the super constructor but before initViews, so the
	 * listener is non-null when it is passed to the toggle bar.
	 */
	private WatermarkToggleBar.ItemClickListener toggleListener = new WatermarkToggleBar.ItemClickListener() {
		@Override
		public void onOrientationClicked(View v) {
			listView.resetOrientation();
			if(controllerListener != null){
				controllerListener.onPrimaryClick();
			}
		}

		@Override
		public void onFullscreenClicked(View v) {
			// The config is flipped before the callback, so the listener reads the new enabled
			// state.
			WatermarkConfig.toggleEnabled();
			if(controllerListener != null){
				controllerListener.onSecondaryClick();
			}
		}
	};

	public void setOnControllerClickedListener(ControllerClickListener listener){
		controllerListener = listener;
	}

	/**
	 * Has the same effect as the fullscreen icon, but without the report event that
	 * WatermarkToggleBar sends.
	 */
	public void onEditClicked() {
		WatermarkConfig.toggleEnabled();
		if(controllerListener != null){
			controllerListener.onSecondaryClick();
		}
	}

	/**
	 * Only swaps the icon; it does not change WatermarkConfig.
	 */
	public void setFullscreen(boolean fullscreen) {
		toggleBar.setFullscreenIcon(fullscreen);
	}
}
