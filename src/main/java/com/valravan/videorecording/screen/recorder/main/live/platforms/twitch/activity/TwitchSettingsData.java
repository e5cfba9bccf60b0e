/*
 * Gives the settings screen its values: resolution options from ResolutionHelper, cached after the
 * first call, plus the stored resolution and stream link from TwitchLiveSettings and the saved
 * name from AppPrefs.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;

import java.util.List;

public class TwitchSettingsData {

  private List<String> resolutions;

  public List<String> getResolutions() {
    if (null == resolutions) {
      resolutions = ResolutionHelper.getResolutionOptions(true);
    }
    return resolutions;
  }

  /**
   * Returns the stored resolution, not a name.
   */
  public String getChannelName() {
    return TwitchLiveSettings.getInstance().getResolution();
  }

  /**
   * getResolutions must have run first, because resolutions stays null until then; position
   * indexes that cached list.
   */
  public void selectResolution(int position) {
    String resolution = resolutions.get(position);
    TwitchLiveSettings.getInstance().setResolution(resolution);
  }

  public String getSavedUserInfo(){
    return AppPrefs.getTwitterAdName();
  }

  public String getChannelUrl(){
    return TwitchLiveSettings.getInstance().getStreamLink();
  }
}
