/*
 * Shows the live tools settings as a vertical RecyclerView; its rows come from ToolItemFactory and
 * their clicks come back here through onItemClick. The activity owns the row list and its id
 * index, builds them once in onCreate, and the inner adapter reads the list directly by position.
 * Each click opens the matching settings screen and reports an analytics event. The list is
 * redrawn on every resume, and also whenever a local broadcast reports that message robot settings
 * failed; that receiver lives from onCreate to onDestroy.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.donation.ui.activity.GoalSettingActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder.IconSettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder.SettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder.SwitchSettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class YoutubeLiveToolActivity extends QuitBroadcastActivity implements ToolItemFactory.ToolClickListener {

    private final String TAG = "ytblvtlctvty";

    private ToolItemAdapter adapter;

    /**
     * The redraw is posted through runOnUiThread and skipped once the activity is finishing or
     * destroyed, so a late broadcast does not touch the adapter of a closed screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_message_robot_settings_failed".equals(intent.getAction())) {
                runOnUiThread(() -> {
                    Logger.info(TAG, "ACTION_MESSAGE_ROBOT_SETTINGS_FAILED");
                    if (!isFinishing() && !isDestroyed()) {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Both collections are filled by ToolItemFactory. The adapter indexes items by position, while
     * itemsById keys the same objects by R.id.
     */
    private SparseArray<SettingItem> itemsById = new SparseArray<>();
    private List<SettingItem> items = new ArrayList<>();

    public static void start(Context context) {
        context.startActivity(new Intent(context, YoutubeLiveToolActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_live_tool_activity_layout);

        // Must run before setupRecyclerView so the adapter's first item count sees the full list.
        // The activity passes itself as the click listener.
        ToolItemFactory.buildToolItems(this, items, itemsById, this);
        initTitleBar();
        setupRecyclerView();
        // Registered here and removed in onDestroy, so the receiver stays active for the whole
        // lifetime, including while other screens cover this one.
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_live_tools);
        findViewById(R.id.durec_back).setOnClickListener(view -> finish());
    }

    private void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter("action_message_robot_settings_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created in onCreate, which always runs before onResume, so it is non-null
        // here. Rebinding every row lets each holder show the current item state after returning
        // from a settings screen.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(int itemId) {
        // Ids come from the rows built in ToolItemFactory; any unknown id falls to default and
        // does nothing.
        switch (itemId) {
            case R.id.live_tool_item_msg_robot:
                MessageRobotActivity.start(this);
                LiveToolsEvents.reportMessageRobotClick();
                break;

            case R.id.live_tool_item_donate_info:
                openDonationPage();
                LiveToolsEvents.reportDonationClick();
                break;

            case R.id.live_tool_item_news_noti:
                NewsNotificationActivity.start(this);
                LiveToolsEvents.reportNewMessageClick();
                break;

            case R.id.live_tool_item_donate_rank:
                DonationListActivity.start(this);
                LiveToolsEvents.reportRewardListClick();
                break;

            case R.id.live_tool_item_goal:
                GoalSettingActivity.start(this);
                LiveToolsEvents.reportLiveGoalClick();
                break;

            // Both location cases build the same layer list 4, 2, 1. They differ only in
            // setBroadcasterState and in the event they report.
            case R.id.live_tool_item_location_broadcaster: {
                ArrayList<Integer> layers = new ArrayList<>();
                layers.add(4);
                layers.add(2);
                layers.add(1);

                LiveComponentLocationActivity.Builder builder = new LiveComponentLocationActivity.Builder()
                        .setViewIdList(layers)
                        .setScreenRotate(false)
                        .setLandscape(false)
                        .setShowToUser(true)
                        .setTransparentBackground(false)
                        .setBroadcasterState(true)
                        .setLiveState(false);
                builder.launch(this);
                LiveToolsEvents.reportBroadcasterLocationClick();
            }
            // This break sits outside the braced block but ends the case just as the viewers
            // case's inner break does.
            break;

            case R.id.live_tool_item_location_viewers: {
                ArrayList<Integer> layers = new ArrayList<>();
                layers.add(4);
                layers.add(2);
                layers.add(1);

                LiveComponentLocationActivity.Builder builder = new LiveComponentLocationActivity.Builder()
                        .setViewIdList(layers)
                        .setScreenRotate(false)
                        .setLandscape(false)
                        .setShowToUser(true)
                        .setTransparentBackground(false)
                        .setBroadcasterState(false)
                        .setLiveState(false);
                builder.launch(this);
                LiveToolsEvents.reportViewersLocationClick();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Uses the same emptiness test on getPea as ToolItemFactory's isLiveConfigured. A null or
     * empty value opens the reward guide, and anything else opens the donation settings.
     */
    private void openDonationPage() {
        if (TextUtils.isEmpty(LiveToolsPrefs.getPea())) {
            YoutubeLiveRewardGuideActivity.start(this);
        } else {
            DonationSettingActivity.start(this);
        }
    }

    /**
     * Creates the adapter that onResume and the receiver later notify; the list is laid out
     * vertically and not reversed.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        adapter = new ToolItemAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
    }


    /**
     * Reads the activity's items field directly, so any change to that list must be followed by a
     * notify call before it reaches the screen.
     */
    private class ToolItemAdapter extends RecyclerView.Adapter<SettingViewHolder> {

        private LayoutInflater inflater;

        ToolItemAdapter() {
            inflater = LayoutInflater.from(YoutubeLiveToolActivity.this);
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * Only types 1 and 2 are accepted; any other SettingItem.type throws. A new item type
         * therefore needs a holder here.
         */
        public SettingViewHolder createItemHolder(ViewGroup parent, int viewType) {
            SettingViewHolder holder;

            // 1: regular tool item, 2: component location item
            if (viewType == 1) {
                View contentView = inflater.inflate(R.layout.durec_live_tool_item_layout, parent, false);
                holder = new SwitchSettingViewHolder(contentView);

            } else if (viewType == 2) {
                View contentView = inflater.inflate(R.layout.durec_live_tool_item_location_display_layout, parent, false);
                holder = new IconSettingViewHolder(contentView);

            } else {
                throw new IllegalArgumentException("Unknown type: " + viewType);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the item's own type field, which routes each row to the matching
            // holder in createItemHolder.
            SettingItem settingItem = items.get(position);
            return settingItem.type;
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            bindItemHolder(holder, position);
        }

        /**
         * The holder receives the shared SettingItem itself. Position indexes items in the same
         * order the factory appended them.
         */
        public void bindItemHolder(SettingViewHolder holder, int position) {
            SettingItem item = items.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }


    /**
     * Returns a fixed string to a hook overridden from QuitBroadcastActivity.
     */
    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveToolActivity";
    }

}
