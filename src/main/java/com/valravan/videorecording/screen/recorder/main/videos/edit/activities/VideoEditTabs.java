/*
 * Builds the fixed list of edit tabs, in display order, as maps that VideoEditTabAdapter binds.
 * Each map holds an "id" that the tab click listener receives, plus drawable and string resource
 * ids under "icon" and "title".
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoEditTabs {

    /**
     * Keys for pending tips, read from an item's "new_func_id" entry; the enum declares no
     * constants.
     */
    public enum TabFunction {
        ;
    }

    /**
     * Returns a new list of ten tabs on each call, whose display order is not id order: 1009 sits
     * fifth, 1008 sixth, and 1007 comes before 1006 at the end. No map sets "new_func_id", so none
     * of these tabs shows a red dot.
     */
    public static List<Map<String, Object>> createTabs() {
        List<Map<String, Object>> tabs = new ArrayList<>();

        // A fresh map is made for each tab, so no two tabs share entries.
        Map<String, Object> tab = new HashMap<>(3);
        tab.put("id", 1000);
        tab.put("icon", R.drawable.durec_edit_video_trim_selector);
        tab.put("title", R.string.durec_common_trim);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1001);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_remove_middle_selector);
        tab.put("title", R.string.durec_remove_middle);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1002);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_music_selector);
        tab.put("title", R.string.durec_add_music);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1003);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_subtitle_selector);
        tab.put("title", R.string.durec_add_subtitle);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1009);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_image_selector);
        tab.put("title", R.string.durec_add_image);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1008);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_intro_outro_selector);
        tab.put("title", R.string.durec_edit_intro_and_outro);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1004);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_background_selector);
        tab.put("title", R.string.durec_background_image);
        tabs.add(tab);


        tab = new HashMap<>(3);
        tab.put("id", 1005);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_crop_selector);
        tab.put("title", R.string.durec_common_crop);
        tabs.add(tab);

        tab = new HashMap<>(3);
        tab.put("id", 1007);
        tab.put("icon", R.drawable.durec_edit_video_speed_selector);
        tab.put("title", R.string.durec_edit_speed);
        tabs.add(tab);


        tab = new HashMap<>(3);
        tab.put("id", 1006);
        tab.put("icon", com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_video_rotate_selector);
        tab.put("title", R.string.durec_common_rotate);
        tabs.add(tab);
        return tabs;
    }
}
