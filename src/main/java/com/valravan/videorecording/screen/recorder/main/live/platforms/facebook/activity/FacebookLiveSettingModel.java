/*
 * Holds the values the Facebook settings screen reads and writes: option lists built on first use
 * and then cached, plus getters and setters that go to AppPrefs or FacebookPrefs.
 * getSharingOptions has to run before selectPrivacy, which indexes the cached list.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;

import java.util.ArrayList;
import java.util.List;

public class FacebookLiveSettingModel {

    /**
     * Built once in a fixed order of four values; the same list is returned on every call, so any
     * change a caller makes to it shows up later.
     */
    public List<String> getPrivacyOptions() {
        if(privacyOptions == null){
            privacyOptions = new ArrayList<>();
            privacyOptions.add("EVERYONE");
            privacyOptions.add("ALL_FRIENDS");
            privacyOptions.add("FRIENDS_OF_FRIENDS");
            privacyOptions.add("SELF");
        }
        return privacyOptions;
    }

    public List<String> getSharingOptions() {
        if(sharingOptions == null){
            sharingOptions = ResolutionHelper.getResolutionOptions(false);
        }
        return sharingOptions;
    }

    public String getAccessToken() {
        return FacebookPrefs.getInstance().getResolution();
    }

    /**
     * position must be a valid index into the list that getSharingOptions filled.
     */
    public void selectPrivacy(int position) {
        String currentLevel = sharingOptions.get(position);
        FacebookPrefs.getInstance().setResolution(currentLevel);
    }

    public String getLiveTitle(){
        return AppPrefs.getFacebookAdName();
    }

    /**
     * The saved live link; the settings screen builds its share text from it and takes an empty
     * value to mean a request is needed.
     */
    public String getLiveDescription(){
        return FacebookPrefs.getInstance().getLiveSessionLink();
    }


    private List<String> privacyOptions;
    private List<String> sharingOptions;
}
