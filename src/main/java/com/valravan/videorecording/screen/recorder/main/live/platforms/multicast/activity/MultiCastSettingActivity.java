/*
 * Shows and applies the multicast live settings on a shared MulticastState. start() parks the
 * state in a static field, and onCreate() reads it from there. onCreate() builds a
 * MulticastSettingsBuilder over that state and wraps it in an adapter. The adapter sends every
 * item tap back to onAction(). onAction() then either changes the builder and refreshes the item's
 * summary, starts a YouTube web login, or logs a platform out and drops its rows from the list.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter.LogoutSettingItem.PlatformAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter.MulticastSettingsAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter.MulticastSettingsBuilder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Settings of the multicast live, opened from the create screen: the resolution, the YouTube
 * channel, and logging out of each linked platform. The items and their order come from
 * {@link MulticastSettingsBuilder}.
 */
public class MultiCastSettingActivity extends QuitBroadcastActivity {

    /**
     * Handed over by {@link #start}, as the editors receive the create screen's state.
     */
    private static MulticastState sSharedConfig;

    /**
     * Owns the resolution list and the current choice. The picker callback writes into it and then
     * reads back from it.
     */
    private MulticastSettingsBuilder builder;
    private MulticastSettingsAdapter adapter;

    /**
     * The state goes through a static field rather than the Intent. The caller must therefore call
     * start() and not launch the activity on its own, or onCreate() finds null and closes.
     */
    public static void start(Context context, MulticastState state) {
        sSharedConfig = state;
        context.startActivity(new Intent(context, MultiCastSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static field is null whenever this process never ran start(), for example when the
        // activity is recreated after the process was killed. The screen then closes at once
        // instead of building items from no state.
        if (sSharedConfig == null) {
            finish();
            return;
        }
        setContentView(R.layout.durec_live_settings_activity_layout);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_common_setting);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
        builder = new MulticastSettingsBuilder(this, sSharedConfig);
        // The adapter gets the builder to draw the items and onAction as the tap callback. It
        // calls back with the item's view id and that item's payload.
        adapter = new MulticastSettingsAdapter(this, builder, this::onAction);
        RecyclerView recyclerView = findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        MulticastEventReporter.reportSettings();
    }

    /**
     * id picks the action. data is only read for a logout, where it must be a PlatformAccount or
     * the cast fails.
     */
    private void onAction(int id, Object data) {
        switch (id) {
            case R.id.multicast_live_setting_item_video_resolution:
                ResolutionHelper.showResolutionPicker(this, builder.getResolutions(),
                        builder.getCurrentResolution(), (view, position, item) -> {
                            // Stores the picked index first, so that the summary shown next is the
                            // newly current resolution, read back from the builder.
                            builder.selectResolution(position);
                            adapter.setSummary(id, builder.getCurrentResolution());
                        });
                break;
            case R.id.multicast_live_setting_choose_ytb_channel:
                // Starts the web login with no callback. Any change of channel reaches the screens
                // through the login manager's own listeners.
                YouTubeLoginManager.getInstance(this).loginViaWeb(null);
                break;
            case R.id.multicast_live_setting_logout:
                logout((PlatformAccount) data);
                break;
            default:
                break;
        }
    }

    /**
     * Logs the platform out and takes it off the list; the create screen sees the change through
     * its account observers.
     */
    private void logout(PlatformAccount account) {
        switch (account.type) {
            case YOUTUBE:
                YouTubeLoginManager.getInstance(this).logout();
                // The channel item only makes sense while signed in to YouTube, so it goes with
                // the YouTube account.
                adapter.removeItem(R.id.multicast_live_setting_choose_ytb_channel);
                break;
            case FACEBOOK:
                FacebookLoginManager.getInstance().logout(true);
                break;
            case TWITCH:
                TwitchAccountManager.getInstance().logout(true);
                break;
            default:
                break;
        }
        // Runs for every type, the default included, so the row always disappears even when no
        // manager was called.
        adapter.removeLogoutPlatform(account);
        // Reports the enum name in lower case, so YOUTUBE is sent as "youtube".
        MulticastEventReporter.reportLogoutAccount(account.type.name().toLowerCase());
    }

    @Override
    protected String getQuitAffinity() {
        return "multicast";
    }

    @Override
    public String getActivityAlias() {
        return "multicast_live_setting";
    }
}
