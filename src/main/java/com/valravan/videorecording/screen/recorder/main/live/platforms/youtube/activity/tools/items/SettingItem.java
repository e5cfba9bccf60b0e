/*
 * Base row model whose fixed type tells rows apart: createItem yields a type-1 SwitchSettingItem
 * and createLocationItem a type-2 IconSettingItem.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items;

public class SettingItem {
    public String subtitle;
    public final int id;
    public final int type;
    protected SettingItem(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public static SwitchSettingItem createItem(int id){
        return new SwitchSettingItem(id);
    }

    public static IconSettingItem createLocationItem(int id){
        return new IconSettingItem(id);
    }

}
