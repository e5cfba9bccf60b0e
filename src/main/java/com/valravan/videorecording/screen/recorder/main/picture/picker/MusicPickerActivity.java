/*
 * Hosts a two-tab pager for choosing one music track and returns the choice to its caller, with
 * local music on tab 0 and online music on tab 1. Both fragments report a pick through
 * onItemSelected, which packs the item into the result and finishes. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, lets other components toggle the online tab's
 * shadow around a download and change the title. Switching tabs, pausing and stopping each stop or
 * release the shared AudioPlayer, so preview audio ends at those points.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter.MusicViewHolder;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.LocalMusicFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.OnlineMusicFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.widget.AudioPlayer;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuTabLayout;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerActivity extends BaseActivity implements MusicViewHolder.OnMusicSelectedListener {

    /**
     * Static, so it outlives this activity and is readable from other classes. It starts as online
     * and changes only when a page is selected.
     */
    public static String selectedTab = "online";
    private ViewPager viewPager;
    private LocalMusicFragment localMusicFragment;
    private OnlineMusicFragment onlineMusicFragment;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Logger.info("MusicPickerActivity", "action:" + intent.getAction());
                if (TextUtils.equals(intent.getAction(), "com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_START")) {
                    onlineMusicFragment.setShadowVisible(true);
                } else if (TextUtils.equals(intent.getAction(), "com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_END")) {
                    onlineMusicFragment.setShadowVisible(false);
                } else if (TextUtils.equals(intent.getAction(), "com.screenshot.REC.screen.recorder.free.durecorder.action.SET_TITLE")) {
                    // A missing EXTRA_TITLE gives null, which setText shows as empty text.
                    String title = intent.getStringExtra(Intent.EXTRA_TITLE);
                    titleView.setText(title);
                }
            }
        }
    };
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_music_picker_layout);
        // The order matters: the receiver uses onlineMusicFragment and titleView, which these two
        // setup calls assign before registration.
        setupViews();
        setupTabs();
        registerDownloadReceiver();
    }

    private void setupViews() {
        findViewById(R.id.durec_back).setOnClickListener(view -> {
            finish();
        });
        titleView = (TextView) findViewById(R.id.durec_title);
    }

    private void setupTabs() {
        viewPager = (ViewPager) findViewById(R.id.durec_view_pager);
        final DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_music_tab_bar);

        localMusicFragment = LocalMusicFragment.newInstance((Bundle) null);
        localMusicFragment.setListener(this);
        // Only the online fragment gets this activity's intent extras; the local one is created
        // with none.
        onlineMusicFragment = (OnlineMusicFragment) OnlineMusicFragment.instantiate(this, OnlineMusicFragment.class.getName(), getIntent().getExtras());
        onlineMusicFragment.setListener(this);

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(localMusicFragment);
        fragmentList.add(onlineMusicFragment);
        viewPager.setAdapter(new MusicPagerAdapter(getSupportFragmentManager(), fragmentList));
        // A limit of 2 keeps both pages attached while off screen, so the fragments the receiver
        // and the listeners call into keep their views.
        viewPager.setOffscreenPageLimit(2);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the order of fragmentList: 1 is online and 0 is local. Each
                // switch records the tab, asks the new page to send its title, and logs an event.
                if (position == 1) {
                    selectedTab = "online";
                    onlineMusicFragment.sendTitleBroadcast();
                    reportTrack("online_music");
                } else if (position == 0) {
                    selectedTab = "local";
                    localMusicFragment.broadcastTitle();
                    reportTrack("local_music");
                }
                // Stopping here means a preview started on one tab does not keep playing after a
                // switch.
                AudioPlayer.getInstance().stop();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(R.string.durec_local_music);
        tabLayout.getTabAt(1).setText(R.string.durec_online_music);
        reportTrack("online_music");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released in onPause and again in onStop, so playback ends as soon as the
        // screen is covered.
        AudioPlayer.getInstance().release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioPlayer.getInstance().release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    private void reportTrack(String content) {
        ReportUtils.reportKeyValue("trim_details", content, null);
    }

    @Override
    public void onItemSelected(int position, AudioItem item) {
        // The result always carries a list under SELECTED_MEDIAS, with RESULT_OK in every case:
        // one item normally, or an empty list when item is null. The position argument is not
        // used.
        ArrayList<AudioItem> medias = new ArrayList<>();
        if (item != null) {
            medias.add(item);
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SELECTED_MEDIAS", medias);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_END");
        intentFilter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.MUSIC_DOWNLOAD_START");
        intentFilter.addAction("com.screenshot.REC.screen.recorder.free.durecorder.action.SET_TITLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    @Override
    public String getActivityAlias() {
        return "音频选择页面";
    }

    private class MusicPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds the caller's list; the page count and page order come straight from it.
         */
        private List<Fragment> fragments;

        public MusicPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
