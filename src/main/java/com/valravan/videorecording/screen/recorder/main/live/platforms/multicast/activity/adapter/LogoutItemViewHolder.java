/*
 * Shows a logout row whose child rows each display one account from a LogoutSettingItem, using a
 * pool of per-account row holders that grows on demand. bind reuses pooled rows in order. It
 * inflates and attaches new ones when the item has more accounts than the pool, and hides the
 * surplus instead of removing their views. Each pooled row keeps the account it last showed, and a
 * click on it sends that account to the account's listener.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder.BaseLiveSettingHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter.LogoutSettingItem.PlatformAccount;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LogoutItemViewHolder extends BaseLiveSettingHolder {

    /**
     * Child-row holders in the same order as their views in container; the pool only grows, so its
     * size is the largest account count bound so far.
     */
    private final List<PlatformItemHolder> platformHolders = new ArrayList<>();
    private LinearLayout container;
    private View divider;
    private int itemLayoutId;

    class PlatformItemHolder {
        View rootView;
        ImageView icon;
        TextView accountName;
        PlatformAccount account;

        PlatformItemHolder(View rootView) {
            this.rootView = rootView;

            icon = rootView.findViewById(R.id.multicast_logout_platform_icon);
            accountName = rootView.findViewById(R.id.multicast_logout_platform_account);

            // The account is read at click time, not when the listener is set, so a rebound row
            // reports its current account and a row hidden with bind(null) ignores clicks.
            rootView.setOnClickListener(v -> {
                if (account != null && account.listener != null) {
                    account.listener.onPlatformClick(account);
                }
            });
        }

        void bind(PlatformAccount platform) {
            this.account = platform;

            if (platform != null) {
                rootView.setVisibility(View.VISIBLE);

                this.icon.setImageResource(platform.iconRes);
                this.accountName.setText(platform.label);
            } else {
                // GONE rather than INVISIBLE, so hidden surplus rows take no space in the
                // container.
                rootView.setVisibility(View.GONE);
            }
        }
    }

    public LogoutItemViewHolder(View itemView, int itemLayoutId) {
        super(itemView);
        this.itemLayoutId = itemLayoutId;

        container = itemView.findViewById(R.id.multicast_logout_item_container);
        divider = itemView.findViewById(R.id.multicast_logout_item_line);
    }

    @Override
    public void bind(OptionItem data) {
        LogoutSettingItem logoutItem = (LogoutSettingItem) data;
        // INVISIBLE keeps the divider's space, so the row height does not change with the flag.
        divider.setVisibility(logoutItem.visible ? View.VISIBLE : View.INVISIBLE);

        final List<PlatformAccount> platforms = logoutItem.platforms;

        PlatformItemHolder holder;
        int platformIndex = 0;
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());

        // Reuse existing platform rows, inflate new ones when needed
        for (; platformIndex < platforms.size(); platformIndex++) {
            if (platformIndex < platformHolders.size()) {
                holder = platformHolders.get(platformIndex);
            } else {
                // The container only supplies layout params here; addView on the next line does
                // the attaching.
                View rootView = inflater.inflate(itemLayoutId, container, false);
                container.addView(rootView);

                holder = new PlatformItemHolder(rootView);
                platformHolders.add(holder);
            }
            holder.bind(platforms.get(platformIndex));
        }
        // Hide leftover rows
        for (; platformIndex < platformHolders.size(); platformIndex++) {
            platformHolders.get(platformIndex).bind(null);
        }
    }
}
