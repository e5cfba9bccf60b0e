/*
 * Shows a dialog of on/off rows for the live tools: new-message notification, sound alert,
 * donation leaderboard, subscription goal and donation goal. Each row is a map with title, switch,
 * checkedListener and optional clickListener entries that SwitchAdapter binds onto a row view.
 * Toggling a row updates LiveSetting or LiveToolsPrefs, reports an analytics event and, for
 * on-screen components, sends a local broadcast with the component id and its visibility. Every
 * tap first passes isClickIntercepted, which opens the overlay request when the channel check
 * fails and otherwise runs the row's ClickGuard.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveRewardGuideActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSetting;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveToolsSwitchDialog {
    /**
     * Built on the first show and reused afterwards, so its views keep the context and values of
     * that first call.
     */
    private CustomDialog dialog;
    private LiveSetting setting;

    public LiveToolsSwitchDialog(LiveSetting setting) {
        this.setting = setting;
    }

    /**
     * Result of ChannelManager's checkOverlayOp; while false every switch starts off and every tap
     * is redirected to the overlay request.
     */
    private boolean hasChannel(Context context) {
        return ChannelManager.getHandler().checkOverlayOp(context);
    }

    private View buildSwitchView(final Context context) {
        List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> subscriptionInfo = new HashMap<String, Object>();
        subscriptionInfo.put("title", context.getString(R.string.new_info_notification));
        // The starting state is ANDed with hasChannel, so a saved true still shows as off until
        // the check passes.
        subscriptionInfo.put("switch", hasChannel(context) && setting.isPrimaryEnabled());
        subscriptionInfo.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "News notification checked:"+isChecked);
                setting.setPrimaryEnabled(isChecked);
                LiveEventReporter.reportNewsNotiToggle(isChecked);
                // Broadcast id 1 carries this row's new state; the last report argument is
                // !isForced(), the same flag that hides the sound row and picks the hint text.
                sendViewVisibilityBroadcast(context, 1, isChecked);
                LiveToolsEvents.reportNewMessageSettingClick("youtube_live_pos_adjust", isChecked, !setting.isForced());
            }
        });
        dataList.add(subscriptionInfo);

        // The sound alert row exists only when the setting is not forced; it has no ClickGuard and
        // sends no visibility broadcast, only a pref write and an event.
        if(!setting.isForced()) {
            HashMap<String, Object> soundNotification = new HashMap<String, Object>();
            soundNotification.put("title", context.getString(R.string.durec_audio_sound_alert_title));
            soundNotification.put("switch", LiveToolsPrefs.isNewMsgAudioEnabled());
            soundNotification.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                    LiveToolsPrefs.setNewMsgAudioEnabled(isChecked);
                    LiveToolsEvents.reportSoundNotificationClick("youtube_live_pos_adjust", isChecked, !setting.isForced(), setting.isPrimaryEnabled());
                }
            });
            dataList.add(soundNotification);
        }

        HashMap<String, Object> leaderboard = new HashMap<String, Object>();
        leaderboard.put("title", context.getString(R.string.durec_donation_leader_board));
        leaderboard.put("switch", hasChannel(context) && setting.isSecondaryEnabled());
        leaderboard.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "donation leaderboard checked:"+isChecked);
                setting.setSecondaryEnabled(isChecked);
                sendViewVisibilityBroadcast(context, 2, isChecked);
                LiveToolsEvents.reportRewardListSettingClick("youtube_live_pos_adjust", isChecked, !setting.isForced());
            }
        });
        // Returning true consumes the tap: without a saved pea value the switch does not toggle
        // and the reward guide opens instead.
        leaderboard.put("clickListener", new ClickGuard() {
            @Override
            public boolean check(View view) {
                if(!hasPea()) {
                    showRewardGuide(context, R.string.durec_enable_donation_list_tip);
                    return true;
                }else {
                    return false;
                }
            }
        });
        dataList.add(leaderboard);

        HashMap<String, Object> subGoal = new HashMap<String, Object>();
        subGoal.put("title", context.getString(R.string.subscrption_goal));
        subGoal.put("switch", hasChannel(context) && setting.isTertiaryEnabled());
        subGoal.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "subscription goal checked:"+isChecked);
                setting.setTertiaryEnabled(isChecked);
                // Both goal rows share id 4, so the goal view stays visible while either goal is
                // on. Example: turning the subscription goal off while the donation goal is on
                // still sends (4, true).
                sendViewVisibilityBroadcast(context, 4, isChecked || setting.isQuaternaryEnabled());
                LiveToolsEvents.reportGoalSubscribeClick("youtube_live_pos_adjust", isChecked, !setting.isForced());
            }
        });
        dataList.add(subGoal);

        HashMap<String, Object> donationGoal = new HashMap<String, Object>();
        donationGoal.put("title", context.getString(R.string.donation_goal));
        donationGoal.put("switch", hasChannel(context) && setting.isQuaternaryEnabled());
        donationGoal.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "donation goal checked:"+isChecked);
                setting.setQuaternaryEnabled(isChecked);
                sendViewVisibilityBroadcast(context, 4, isChecked || setting.isTertiaryEnabled());
                LiveToolsEvents.reportGoalDonationClick("youtube_live_pos_adjust", isChecked, !setting.isForced());
            }
        });
        donationGoal.put("clickListener", new ClickGuard() {
            @Override
            public boolean check(View view) {
                if(!hasPea()) {
                    showRewardGuide(context, R.string.durec_enable_donation_goal_tip);
                    return true;
                }

                return false;
            }
        });
        dataList.add(donationGoal);

        // Inflates the dialog body, lists the rows vertically in the order added above, and sets
        // the hint text by whether the setting is forced.
        View content = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_tools_switch_dialog, null);
        RecyclerView recyclerView = (RecyclerView) content.findViewById(R.id.live_switch_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        SwitchAdapter adapter = new SwitchAdapter(dataList);
        recyclerView.setAdapter(adapter);

        TextView textView = (TextView)content.findViewById(R.id.text);
        textView.setText(setting.isForced() ? R.string.durec_change_tools_on_viewers_screen_hint : R.string.durec_change_tools_on_anchor_screen_hint);
        return content;
    }

    /**
     * Holds the row's title and switch, found by the text and switchbtn ids in the item layout.
     */
    private class SwitchViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public DuSwitchButton switchButton;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.text);
            this.switchButton = (DuSwitchButton) itemView.findViewById(R.id.switchbtn);
        }
    }

    private class SwitchAdapter extends RecyclerView.Adapter {
        private List<HashMap<String, Object>> items;

        public SwitchAdapter(List<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SwitchViewHolder) holder, position);
        }


        public SwitchViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view;
            view = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_tools_switch_item, parent, false);
            return new SwitchViewHolder(view);
        }

        /**
         * The switch entry is cast to Boolean, so every row map must contain it; clickListener may
         * be absent, leaving only the channel check. Listeners are set again on every bind, so a
         * recycled holder acts for its current position.
         */
        public void bindItem(final SwitchViewHolder holder, int position) {
            holder.title.setText((String) items.get(position).get("title"));
            holder.switchButton.setChecked((Boolean) items.get(position).get("switch"));
            holder.switchButton.setOnCheckedChangeListener((DuSwitchButton.OnCheckedChangeListener) items.get(position).get("checkedListener"));
            final ClickGuard clickListener = (ClickGuard)items.get(position).get("clickListener");
            // A tap on the row body that is not intercepted is forwarded to the switch with
            // performClick, so row and switch share one toggle path.
            holder.itemView.setOnClickListener(view -> {
                boolean intercept = isClickIntercepted(view.getContext(), view, clickListener);
                Logger.info("LiveComponentSwitchDialog", "item view click intercept:"+intercept);
                if(!intercept){
                    holder.switchButton.performClick();
                }
            });

            // A direct tap on the switch goes through the same check; returning true stops it from
            // toggling.
            holder.switchButton.setClickInterceptor(checked -> {
                boolean intercept = isClickIntercepted(holder.switchButton.getContext(), holder.switchButton, clickListener);
                Logger.info("LiveComponentSwitchDialog", "switch button click intercept:"+intercept);
                return intercept;
            });
        }

        /**
         * The channel check runs first and, when it fails, the ClickGuard is never asked. Returns
         * true to block the toggle.
         */
        private boolean isClickIntercepted(Context context, View view, ClickGuard clickListener){
            if(!hasChannel(context)){
                openChannelDialog(context);
                return true;
            }else if(clickListener != null){
                return clickListener.check(view);
            }
            return false;
        }

        private void openChannelDialog(Context context){
            ChannelManager.getHandler().openOverlayRequest(context, "liveToolsSwitchDialog");
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows.
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Shows a warning dialog with resId as its message and no title; the positive button opens
     * YoutubeLiveRewardGuideActivity, closes this guide and the switch dialog, and reports the
     * event.
     */
    private void showRewardGuide(Context context, int resId) {
        View contentView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView icon = (ImageView) contentView.findViewById(R.id.emoji_icon);
        icon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = (TextView)contentView.findViewById(R.id.emoji_message);
        textView.setText(resId);
        new CustomDialog.CustomDialogBuilder(context)
                .setTitle((String)null)
                .setCustomView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_go_set, (dlg, which) -> {
                    YoutubeLiveRewardGuideActivity.start(context);
                    dlg.dismiss();
                    dismiss();
                    LiveToolsEvents.reportOpenDonationSettingClick("youtube_live_pos_adjust");
                })
                .create()
                .show();
    }

    /**
     * Builds the content only on the first call; later calls show the same dialog.
     */
    public void show(Context context) {
        if (dialog == null) {
            View contentView = buildSwitchView(context);
            dialog = new CustomDialog.CustomDialogBuilder(context)
                    .setTitle(context.getString(R.string.durec_live_tools))
                    .setCloseVisible(true)
                    .setCancelable(true)
                    .setCustomView(contentView)
                    .setOnDismissListener((DialogInterface.OnDismissListener) dialog -> Logger.info("LiveComponentSwitchDialog", "dialog dismiss"))
                    .create();
        }
        dialog.show();
    }

    /**
     * Does nothing if show was never called.
     */
    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * True when the pea string in LiveToolsPrefs is non-empty; it gates the leaderboard and
     * donation goal rows.
     */
    private boolean hasPea() {
        return !TextUtils.isEmpty(LiveToolsPrefs.getPea());
    }

    /**
     * Sends the action action_update_live_component_location with the component id under view_id
     * and the visibility under view_visible; only receivers registered with LocalBroadcastManager
     * in this app get it.
     */
    private void sendViewVisibilityBroadcast(Context context, int viewId, boolean visible){
        Intent intent = new Intent("action_update_live_component_location");
        intent.putExtra("view_id", viewId);
        intent.putExtra("view_visible", visible);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Row-specific gate run after the channel check; true means the tap was handled and the switch
     * must not toggle.
     */
    interface ClickGuard{
        boolean check(View view);
    }
}
