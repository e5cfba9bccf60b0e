/*
 * Tabbed feed screen. onCreate binds views, adjusts the title bar and asks VideoFeedManager for a
 * label list. Each FeedVideo in that list becomes a VideoFeedFragment tab, given the behavior, id
 * and name as arguments. The pager adapter also listens for page changes, telling the selected
 * fragment to record a tag visit. The "form" launch extra sets the entry report value and, for
 * shortcut launches, triggers a Glide memory clear in onDestroy, where use duration is also
 * reported. A back press shows an exit prompt once per AppPrefs flag, and createShortcut adds a
 * home shortcut that launches with form "shortcut".
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ShortcutReceiver;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuReTryView;
import com.valravan.videorecording.screen.recorder.ui.DuTabLayout;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.ShortcutUtils;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen Videos
 */
public class VideoFeedActivity extends BaseActivity {

    private ViewPager pager;
    private DuTabLayout tabLayout;
    private FeedEmptyView emptyView;
    private FeedPagerAdapter pagerAdapter;
    /**
     * Set at the end of onCreate; while still 0, onDestroy skips the duration report.
     */
    private long startTime;
    /**
     * Launch origin taken from the "form" extra in trackEnter; it stays null when the extra is
     * absent.
     */
    private String form = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_video_feed_layout);

        // Listeners and views must be bound before loadLabels() starts loading,
        // because its callback uses emptyView and pager.
        bindViews();
        setupTitleBar();
        loadLabels();

        trackEnter();
        startTime = System.currentTimeMillis();
    }

    private void bindViews() {
        pager = (ViewPager) findViewById(R.id.feed_view_pager);
        tabLayout = (DuTabLayout) findViewById(R.id.feed_tab_layout);
        emptyView = (FeedEmptyView) findViewById(R.id.feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshClickListener() {
            @Override
            public void onRefresh() {
                // Retry reloads the label list and reports one retry event each time it is
                // pressed.
                loadLabels();
                trackRetry();
            }
        });
    }

    private void setupTitleBar() {
        TextView titleTxt = (TextView) findViewById(R.id.durec_title);
        titleTxt.setText(R.string.durec_screen_vids);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTxt.getLayoutParams();
        // The params object is changed in place before the first layout pass, so the new margin
        // applies without calling setLayoutParams.
        params.leftMargin = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_video_feed_title_margin_left);

        findViewById(R.id.durec_back).setVisibility(View.GONE);
    }

    private void loadLabels() {
        // The empty view is made visible again on every call, so a retry shows loading even after
        // it was hidden.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading();
        VideoFeedManager.loadLabels(new VideoFeedManager.LabelListCallback() {
            @Override
            public void onLoaded(ArrayList<FeedVideo> feeds) {
                // A null or empty list shows the empty view instead of building a pager.
                if (feeds != null && !feeds.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    // Behavior is read at the moment labels arrive and passed to every fragment.
                    setupPager(feeds, getBehavior());
                } else {
                    emptyView.showEmpty();
                }
            }

            @Override
            public void onError(String msg) {
                emptyView.showRetry();
            }
        });
    }

    private int getBehavior() {
        return VideoFeedManager.getBehavior();
    }

    private void setupPager(ArrayList<FeedVideo> feeds, int behavior) {
        // The two lists are parallel: titles at index i names the fragment at index i.
        List<Fragment> fragments = new ArrayList<>(feeds.size());
        List<String> titles = new ArrayList<>(feeds.size());
        for (FeedVideo f : feeds) {
            VideoFeedFragment fragment = new VideoFeedFragment();
            Bundle args = new Bundle();
            args.putInt("behavior", behavior);
            args.putInt("id", f.id);
            args.putString("name", f.name);
            fragment.setArguments(args);
            fragments.add(fragment);
            titles.add(f.name);
        }

        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        // The adapter is registered as the page listener here and removed again in onDestroy.
        pager.addOnPageChangeListener(pagerAdapter);
        // ViewPager reports only page changes, not the first shown page, so the visit for tab 0 is
        // recorded by hand; the caller guarantees feeds is non-empty, so index 0 exists.
        pagerAdapter.onPageSelected(0);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);

        // Tab labels come from getPageTitle, that is, from the titles list.
        tabLayout.setupWithViewPager(pager);
    }

    private class FeedPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private List<Fragment> fragments;
        private List<String> titles;

        public FeedPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may return a fragment it already holds under its tag, for
            // example after recreation, instead of calling getItem. Writing it back keeps the list
            // pointing at the fragment actually shown, which onPageSelected relies on.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * The cast holds because setupPager fills the list only with VideoFeedFragment, and
         * instantiateItem writes back the fragments this adapter manages.
         */
        @Override
        public void onPageSelected(int position) {
            ((VideoFeedFragment) fragments.get(position)).trackTagVisit();
        }


        /**
         * Required by the listener interface; scroll state is not used.
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    }

    /**
     * Quit dismisses the dialog and finishes the activity; cancel or a touch outside only closes
     * the dialog.
     */
    private void showExitDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleVisible(false);
        customDialog.setCloseVisible(false);
        View customView = LayoutInflater.from(this).inflate(
                com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView imageView = (ImageView) customView.findViewById(R.id.emoji_icon);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = (TextView) customView.findViewById(R.id.emoji_message);

        imageView.setImageResource(R.drawable.durec_video_feed_exit_icon);
        messageView.setText(getString(R.string.durec_exit_featured_videos_prompt));
        customDialog.setCustomView(customView);

        customDialog.setPositiveButton(R.string.durec_common_quit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        customDialog.setNegativeButton(R.string.durec_common_cancel, null);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before the dialog is shown, so the prompt appears at most once;
        // later back presses take the default path.
        if (AppPrefs.isFirstEnterVideoFolder()) {
            AppPrefs.setFirstEnterVideoFolder(false);
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers onCreate ending before the pager was bound.
        if (pager != null) {
            pager.removeOnPageChangeListener(pagerAdapter);
        }

        // Duration is in milliseconds, measured from the end of onCreate.
        if (startTime != 0) {
            trackDuration(System.currentTimeMillis() - startTime);
        }

        // Only shortcut launches clear Glide's memory cache when the screen closes.
        if (TextUtils.equals(form, "shortcut")) {
            com.bumptech.glide.Glide.get((Context) this).clearMemory();
        }
    }

    private void trackEnter() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The extra is read here, so form is still null until onCreate calls this method.
                form = extras.getString("form");
            }
        }
        String from = null;
        // Only "homePage" and "shortcut" map to a report value; any other form, including null,
        // reports null.
        if (TextUtils.equals(form, "homePage")) {
            from = "homepage";
        } else if (TextUtils.equals(form, "shortcut")) {
            from = "shortcut";
        }
        ReportUtils.reportKeyValue("feed_details", "feed_enter", from);
    }

    private void trackDuration(long duration) {
        ReportUtils.reportDuration("feed_details", "feed_use_duration", null, duration);
    }

    private void trackRetry() {
        ReportUtils.reportKeyValue("feed_details", "feed_load_retry", null);
    }

    /**
     * The form value given here is what trackEnter later reads as the launch origin.
     */
    public static void start(Context context, String form) {
        Intent intent = new Intent(context, VideoFeedActivity.class);
        intent.putExtra("form", form);
        context.startActivity(intent);
    }

    public static void createShortcut(final Context context) {
        // The title is read on the calling thread; the shortcut itself is added on a background
        // thread using the application context.
        final String title = context.getResources().getString(R.string.durec_screen_vids);
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                Bundle extras = new Bundle();
                // Marks shortcut launches so trackEnter reports "shortcut" and onDestroy clears
                // the Glide cache.
                extras.putString("form", "shortcut");
                ShortcutUtils.addShortcut(context.getApplicationContext(),
                        title,
                        com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_video_feed_shortcut_icon,
                        VideoFeedActivity.class.getName(),
                        ShortcutReceiver.class.getName(),
                        extras);
            }
        });

        // The toast is shown at once, without waiting for the background work to finish.
        ToastUtil.showLongToastText(context.getResources().getString(R.string.durec_created_screen_videos_shortcut, title));
    }

    @Override
    public String getActivityAlias() {
        return "Featured Videos页";
    }
}
