/*
 * Shows the end-of-live summary for a Facebook broadcast as a dialog, hosted by an activity that
 * has no layout of its own. The static start method puts the play link, thumbnail link, watch
 * count and comment count into intent extras. It then launches the activity and reports the
 * finish, link, visitors and comments to LiveEventReporter. onCreate reads those extras back,
 * builds the dialog content through buildDialogView and shows it. Closing the dialog by any route
 * finishes the activity, and onDestroy dismisses the dialog so it does not outlive its window.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;
import android.content.DialogInterface;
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

public class FacebookLiveResultActivity extends QuitBroadcastActivity{

    /**
     * Summary dialog, created in onCreate after the intent check and also used by the play button
     * handler and by onDestroy.
     */
    private CustomDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the launching intent there is nothing to show, so the activity closes before any
        // dialog is built.
        if(intent==null){
            finish();
            return;
        }
        final String playUrl = intent.getStringExtra("playUrl");
        final String thumbUrl = intent.getStringExtra("thumbUrl");
        // Missing counts fall back to 0, so the dialog then shows "0" for them.
        final int watchCount = intent.getIntExtra("watchCount",0);
        final int commentCount = intent.getIntExtra("commentCount",0);

        dialog = new CustomDialog(this);
        dialog.setTitleText(getString(R.string.durec_live_ended));
        dialog.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        View contentView = buildDialogView(this, playUrl,thumbUrl, watchCount, commentCount);
        dialog.setCustomView(contentView);
        dialog.setCloseVisible(true);
        dialog.setCanceledOnTouchOutside(true);
        // The close button, a touch outside and the play button all end in a dismissal, so this
        // one listener is what finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setWindowAnimations(0);
        dialog.show();
    }

    private View buildDialogView(Context context, final String playUrl, String thumbUrl, int watchCount, int commentCount){
        View root = LayoutInflater.from(context).inflate(R.layout.durec_live_fb_result_dialog,null);
        View playBtn = root.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is opened first; the dismissal that follows finishes this activity
                // through the dismiss listener.
                openUrl(context,playUrl);
                dialog.dismiss();
            }
        });
        ImageView thumbView = (ImageView) root.findViewById(R.id.thumb);
        // The thumbnail skips both the memory cache and the disk cache, so it is fetched again
        // each time it is shown; the placeholder also covers a failed load.
        RecorderGlide.with(context)
                .load(thumbUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.durec_live_video_feed_placeholder)
                .placeholder(R.drawable.durec_live_video_feed_placeholder)
                .into(thumbView);
        TextView watchCountView = (TextView) root.findViewById(R.id.watch_count);
        // Adding "" turns the int into text, because passing an int to setText would be read as a
        // string resource id.
        watchCountView.setText(watchCount+"");

        TextView commentCountView = (TextView) root.findViewById(R.id.comment_count);
        commentCountView.setText(commentCount+"");

        return root;
    }

    private void openUrl(Context context,String url){
        // A null or empty link does nothing, so the play button just closes the dialog.
        if(TextUtils.isEmpty(url)){
            return;
        }
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
        }catch (Exception e){
            Logger.error("fblresult","view url error "+url);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
    }

    public static void start(Context context,String playUrl,String thumbUrl,int watchCount,int commentCount){

        Intent intent = new Intent(context,FacebookLiveResultActivity.class);
        intent.putExtra("playUrl",playUrl);
        intent.putExtra("thumbUrl",thumbUrl);
        intent.putExtra("watchCount",watchCount);
        intent.putExtra("commentCount",commentCount);
        // NEW_TASK lets a context that is not an activity start this screen; CLEAR_TOP brings back
        // an existing instance and clears the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // These reports go out right after the launch request, whatever the activity does next.
        LiveEventReporter.reportFinish("Facebook");
        LiveEventReporter.reportLink("Facebook",playUrl);
        LiveEventReporter.reportVisitors("Facebook",Integer.toString(watchCount));
        LiveEventReporter.reportComments("Facebook",Integer.toString(commentCount));

    }

    @Override
    protected String getQuitAffinity() {
        return "facebook";
    }

    @Override
    public String getActivityAlias() {
        return "FacebookLiveResultActivity";
    }

}
