/*
 * Holds the data for the logout row: an ordered list of platform accounts and a divider flag, with
 * chained setters so the builder can assemble it in one expression. The 1001 passed to the
 * superclass is the view type the adapter maps to LogoutItemViewHolder.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;

import java.util.ArrayList;
import java.util.List;

public class LogoutSettingItem extends OptionItem {

    /**
     * Add order is display order; remove relies on equals, which PlatformAccount does not
     * override, so only the same instance is removed, such as the one handed to onPlatformClick.
     */
    public final List<PlatformAccount> platforms = new ArrayList<>(5);
    /**
     * Read by LogoutItemViewHolder to show or hide the divider.
     */
    public boolean visible;

    public LogoutSettingItem(int id) {
        super(id, 1001);
    }

    public LogoutSettingItem addPlatform(PlatformAccount platformAccount) {
        platforms.add(platformAccount);
        return this;
    }

    public LogoutSettingItem removePlatform(PlatformAccount platformAccount) {
        platforms.remove(platformAccount);
        return this;
    }

    public LogoutSettingItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public static class PlatformAccount {
        public enum PlatformType {
            YOUTUBE, FACEBOOK, TWITCH
        }

        public final PlatformType type;
        int iconRes;
        public String label;
        OnPlatformClickListener listener;

        public PlatformAccount(PlatformType type) {
            this.type = type;
        }

        public PlatformAccount setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public PlatformAccount setLabel(String label) {
            this.label = label;
            return this;
        }

        public PlatformAccount setListener(OnPlatformClickListener listener) {
            this.listener = listener;
            return this;
        }
    }

    interface OnPlatformClickListener {
        void onPlatformClick(PlatformAccount account);
    }
}
