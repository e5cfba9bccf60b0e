/*
 * Presents the end-of-live summary as a CustomDialog over an otherwise empty activity. start packs
 * the values into extras and reports a gift-shown event when a gift total is present. onCreate
 * reads the extras back, loads the thumbnail through Glide with no memory or disk cache, and ties
 * the dialog's dismissal to finish. onDestroy dismisses the dialog if the activity ends first, so
 * it is not left on a destroyed window.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Shows a dialog with the ended YouTube live's video link, thumbnail, viewer and like counts and,
 * when gifts were on, their total; the activity closes when the dialog goes away.
 */
public class YoutubeLiveResultActivity extends QuitBroadcastActivity {
    private CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        View root = LayoutInflater.from(this).inflate(R.layout.durec_live_ytb_result_dialog, null);
        String videoUrl = intent.getStringExtra("videoUrl");
        // Opens the video and then dismisses the dialog, which finishes the activity through the
        // dismiss listener.
        root.findViewById(R.id.play_btn).setOnClickListener(v -> {
            openUrl(videoUrl);
            dialog.dismiss();
        });
        ImageView thumbView = root.findViewById(R.id.thumb);
        // Caching is skipped, so each showing fetches the thumbnail fresh.
        RecorderGlide.with(this)
                .load(intent.getStringExtra("thumbUrl"))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(thumbView);
        ((TextView) root.findViewById(R.id.watch_count)).setText(intent.getStringExtra("viewerCount"));
        ((TextView) root.findViewById(R.id.like_count)).setText(intent.getStringExtra("likeCount"));
        // Null when gifts were off for this live: the total is not shown.
        String giftTotal = intent.getStringExtra("giftTotal");
        TextView giftView = root.findViewById(R.id.gift_total);
        // GONE rather than INVISIBLE, so a hidden gift row takes no space.
        giftView.setVisibility(giftTotal == null ? View.GONE : View.VISIBLE);
        giftView.setText(giftTotal);

        dialog = new CustomDialog(this);
        dialog.setTitleText(getString(R.string.durec_live_ended));
        dialog.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCustomView(root);
        dialog.setCloseVisible(true);
        dialog.setCanceledOnTouchOutside(true);
        // Any dismissal, including a tap outside, ends the activity, so it never stays open
        // without its dialog.
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }

    private void openUrl(String url) {
        // A null or empty link opens nothing, but the play handler still dismisses the dialog.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.error("ytbresult", "view url error " + url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Viewer and like counts come as text, "0" when no source was available; giftTotal is null
     * when gifts were off.
     */
    public static void start(Context context, String thumbUrl, String videoUrl, String viewerCount,
                             String likeCount, String giftTotal) {
        Intent intent = new Intent(context, YoutubeLiveResultActivity.class);
        intent.putExtra("thumbUrl", thumbUrl);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("viewerCount", viewerCount);
        intent.putExtra("likeCount", likeCount);
        intent.putExtra("giftTotal", giftTotal);
        // NEW_TASK lets a non-Activity context start the screen; CLEAR_TOP removes any activities
        // above an existing instance in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (giftTotal != null) {
            // Reported when the screen is requested, before the dialog shows.
            LiveEventReporter.reportResultGiftShow("YouTube", giftTotal);
        }
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveResultActivity";
    }
}
