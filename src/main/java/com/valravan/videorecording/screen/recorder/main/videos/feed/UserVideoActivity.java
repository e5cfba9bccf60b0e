/*
 * Screen listing videos for one user, opened through start() with the user's details as Intent
 * extras. onCreate reads those extras, fills the header and list views, reads the behavior value
 * from VideoFeedManager, then asks VideoFeedManager.loadAllVideos for videos. The load callback
 * merges results into the shared videos list, which the adapter reads directly, and toggles the
 * empty view between empty, retry and hidden. Each row shares its name and URL as text, and a tap
 * starts playback with an Intent whose action depends on the behavior value.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.BlurTransformation;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.common.RoundedCornersTransform;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuReTryView;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

public class UserVideoActivity extends BaseActivity {

    /**
     * Behavior value from VideoFeedManager. 1 selects the custom view action and adds the user
     * extras; any other value opens the URL with ACTION_VIEW pinned to the YouTube package.
     */
    private int type;
    /**
     * Backing list for the adapter, which reads it without copying, so every change must be
     * followed by a notify before the list is drawn again.
     */
    private ArrayList<VideoFeedItem> videos = new ArrayList<>();
    private UserVideoAdapter adapter;
    private RecyclerView recyclerView;
    private FeedEmptyView emptyView;
    /**
     * Set by initItemSize before any holder exists; each holder sizes its thumbnail from these two
     * values.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Filled by readExtras and passed on again when playing a video under behavior 1.
     */
    private int userId;
    private String userName;
    private String avatarUrl;
    private int videoCount;
    private ImageView avatarBgView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView videoCountView;
    private String labelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_video_feed_user);

        // readExtras() only fails when there is no launch Intent; missing extras fall back to 0
        // or null and the screen still opens.
        if (!readExtras()) {
            finish();
            return;
        }

        // Views must exist before loadVideos, because its callback touches recyclerView and
        // emptyView.
        initViews();

        // Read here, but only used later when a row is tapped.
        type = VideoFeedManager.getBehavior();
        loadVideos();
    }

    private boolean readExtras() {
        Intent intent = getIntent();
        if (intent == null)
            return false;

        // A missing int extra becomes 0 and a missing string extra becomes null.
        userId = intent.getIntExtra("userId", 0);
        userName = intent.getStringExtra("userName");
        avatarUrl = intent.getStringExtra("avatarUrl");
        videoCount = intent.getIntExtra("videoCount", 0);
        labelName = intent.getStringExtra("labelName");

        return true;
    }

    private void initViews() {
        avatarBgView = (ImageView) findViewById(R.id.user_avatar_bg);
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nameView = (TextView) findViewById(R.id.user_name);
        videoCountView = (TextView) findViewById(R.id.user_video_count);

        // The same avatar URL is loaded twice: once blurred for the background and once with
        // rounded corners for the avatar.
        RecorderGlide.with(this).load(avatarUrl)
                .transform(new BlurTransformation(this, 2, 10))
                .into(avatarBgView);

        int corner = getResources().getDimensionPixelSize(R.dimen.durec_avatar_corner);
        RecorderGlide.with(this).load(avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .transform(new RoundedCornersTransform(this, corner))
                .into(avatarView);

        nameView.setText(userName);
        // Concatenating with "" turns the count into a String for the format argument.
        videoCountView.setText(getString(R.string.durec_user_publish_total_video, videoCount + ""));

        recyclerView = (RecyclerView) findViewById(R.id.user_video_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        emptyView = (FeedEmptyView) findViewById(R.id.user_video_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshClickListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes a retry rebuild the list from scratch rather than merge
                // into old items.
                videos.clear();
                loadVideos();
            }
        });

        initItemSize();
    }

    private void initItemSize() {
        itemWidth = SystemUtils.getScreenWidth(this);
        // Uses a 16:9 ratio with integer math, multiplying before dividing to keep precision; for
        // example, width 1080 gives 1080*9/16 = 9720/16 = 607, with the .5 truncated.
        itemHeight = itemWidth * 9 / 16;
    }

    private void loadVideos() {
        VideoFeedManager.loadAllVideos(new VideoFeedManager.VideoListCallback() {
            @Override
            public void onResponse() {
            }

            @Override
            public void onLoaded(ArrayList<VideoFeedItem> feeds, int behavior) {
                if (feeds != null) {
                    // Removing matching items before adding drops any equal entries (by equals)
                    // and appends the new copies at the end, so a repeated load replaces items
                    // rather than duplicating them.
                    videos.removeAll(feeds);
                    videos.addAll(feeds);
                }

                // The adapter is created on the first callback, so the list has no adapter until a
                // response arrives.
                if (adapter == null) {
                    adapter = new UserVideoAdapter();
                    recyclerView.setAdapter(adapter);
                }
                // A new adapter already reads the current list when it is set, so a notify is
                // needed only when this response added items.
                if (feeds != null && feeds.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
                // The empty check uses the accumulated list, not this response, so items from an
                // earlier load keep the empty view hidden.
                if (videos.size() == 0) {
                    emptyView.showEmpty();
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String msg) {
                // An error only shows the retry button; any videos already listed stay as they
                // are.
                emptyView.showRetry();
            }
        });
    }

    class UserVideoAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(UserVideoActivity.this)
                    .inflate(R.layout.durec_video_feed_item_layout, parent, false);
            return new UserVideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This cast holds because onCreateViewHolder only ever creates UserVideoViewHolder.
            UserVideoViewHolder videoHolder = (UserVideoViewHolder) holder;
            videoHolder.bind(videos.get(position));
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    class UserVideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bind. The click listeners are attached once in the constructor and read this
         * field at click time, so a recycled holder always acts on its current item. The null
         * checks cover a click that happens before the first bind.
         */
        private VideoFeedItem video;
        private ImageView thumbView;
        private TextView nameView;
        private ImageView shareView;

        private UserVideoViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.video_feed_image);
            // Each thumbnail is forced to full screen width and 16:9 height, whatever size the
            // layout declares.
            ViewGroup.LayoutParams params = thumbView.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            thumbView.setLayoutParams(params);
            nameView = (TextView) itemView.findViewById(R.id.video_feed_name);
            shareView = (ImageView) itemView.findViewById(R.id.video_feed_share);

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (video != null) {
                        // The shared text is the name, a space, then the URL; for example, name
                        // "Clip" with URL u becomes "Clip u".
                        String shareSuffix = video.name + " " + video.videoUrl;
                        MediaNavigator.shareText(UserVideoActivity.this, shareSuffix, null);
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (video != null) {
                        playVideo(video);
                    }
                }
            });
        }

        public void bind(VideoFeedItem item) {
            video = item;
            RecorderGlide.with(UserVideoActivity.this)
                    .load(video.imgUrl)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(thumbView);
            nameView.setText(video.name);
        }

        private void playVideo(VideoFeedItem item) {
            CommonIntentFactory.ActionData actionData = new CommonIntentFactory.ActionData();
            actionData.data = item.videoUrl;
            // Behavior 1 uses the app's own view action; any other value opens the URL through
            // ACTION_VIEW, limited to the YouTube package.
            if (type == 1) {
                actionData.action = "com.screenshot.REC.screen.recorder.free.durecorder.VIEW_YOUTUBE_VIDEO";
            } else {
                actionData.action = Intent.ACTION_VIEW;
                actionData.packageName = "com.google.android.youtube";
            }

            Bundle extra = new Bundle();
            extra.putString("title", item.name);
            extra.putString("description", item.description);

            // The user fields and the "from" marker are added only on the behavior 1 path.
            if (type == 1) {
                extra.putString("from", "userVideo");
                extra.putInt("userId", userId);
                extra.putString("userName", userName);
                extra.putString("avatarUrl", avatarUrl);
                extra.putInt("videoCount", videoCount);
            }

            actionData.extras = extra;
            actionData.startActivity(UserVideoActivity.this);

            // The report value joins name, label and "_user"; a null labelName becomes the text
            // "null", so "Clip" with no label gives "Clip_null_user".
            ReportUtils.reportKeyValue("feed_details", "feed_video_click",
                    item.name + "_" + labelName + "_user");
        }
    }

    /**
     * Sets every extra that readExtras() reads. The key strings must stay in step with that
     * method.
     */
    public static void start(Context context, int userId, String userName, String avatarUrl, int videoCount, String labelName) {
        Intent intent = new Intent(context, UserVideoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("avatarUrl", avatarUrl);
        intent.putExtra("videoCount", videoCount);
        intent.putExtra("labelName", labelName);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "用户视频界面";
    }
}
