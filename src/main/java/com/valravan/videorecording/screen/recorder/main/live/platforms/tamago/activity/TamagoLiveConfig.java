/*
 * Backs the Tamago live setup screen with the resolution option list and saved values.
 * getStreamKey returns the stored resolution, getRtmpUrl returns the stored live link and
 * getDeviceId returns the value of AppPrefs.getTgoAdName. selectCategory turns a list position
 * into an option and saves it as the resolution.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;

import java.util.List;

/**
 * Reads and writes live settings through TamagoLiveSettings.getInstance() on each call, so
 * nothing is cached here except the option list.
 */
public class TamagoLiveConfig {
	
	private List<String> categories;
	
	public List<String> getCategories() {
		if (categories == null) {
			categories = ResolutionHelper.getResolutionOptions(true);
		}
		return categories;
	}

	public String getStreamKey() {
		TamagoLiveSettings settings = TamagoLiveSettings.getInstance();
		return settings.getResolution();
	}
	
	/**
	 * Call getCategories first, because categories is filled only there. position must lie in
	 * 0..size-1 of that list.
	 */
	public void selectCategory(int position) {
		String categoryName = categories.get(position);
		TamagoLiveSettings settings = TamagoLiveSettings.getInstance();
		settings.setResolution(categoryName);
	}
	
	public String getDeviceId() {
		return AppPrefs.getTgoAdName();
	}
	
	public String getRtmpUrl() {
		TamagoLiveSettings settings = TamagoLiveSettings.getInstance();
		return settings.getLiveLink();
	}
}
