/*
 * Heads-up floating window that shows one scene-guide message using the shared notification layout
 * and dismisses itself after 5 seconds. A click on the whole view or on its small button starts
 * the floating recorder window, cancels the scene-guide notification, dismisses the window and
 * reports the click by guide type. SceneGuideChecker creates it and shows it at the top.
 */
package com.valravan.videorecording.screen.recorder.main.scene.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.appcompat.R;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.ui.HeadsUpFloatingWindow;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class SceneGuideDialog extends HeadsUpFloatingWindow implements View.OnClickListener{
    private TextView contentText;
    private String content;
    private String type;

    /**
     * content is the text to display; type is passed back to SceneGuideChecker.reportGuideClick to
     * choose the click event.
     */
    public SceneGuideDialog(Context context, String content,String type) {
        super(context);
        this.content = content;
        this.type = type;
        // 5 * 1000 gives 5000 ms before automatic dismissal.
        setAutoDismissDelay(5 * 1000);
        setContentView(createContentView());
    }

    @Override
    protected String getTag() {
        return "进入三方app的场景化弹窗";
    }

    private View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the view becomes the window's content view.
        @SuppressLint("InflateParams") final View contentView = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_notification_layout, null);

        View layout = contentView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_cn_normal_layout);
        // Adds top padding of half the status bar height so the text clears the bar.
        layout.setPadding(0, SystemUtils.getStatusBarHeight(context) / 2, 0, 0);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setOnClickListener(this);

        bindContentViews(contentView);

        return contentView;
    }

    private void bindContentViews(final View contentView) {
        contentText = (TextView) contentView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_cn_content);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        contentText.setText(content);
        // The title is hidden so only the content line shows.
        contentView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_cn_title).setVisibility(View.GONE);

        final TextView smallButton = (TextView) contentView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_cn_small_button);
        smallButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        //开启悬浮窗
        ((DuRecorderApplication)DuRecorderApplication.getAppContext()).startFloatingWindow(true,"scene_guide");
        //取消场景化引导通知
        NotificationHelper.cancelByTag(context.getApplicationContext(),"SCENE_GUIDE");
        dismiss();
        // Reported after dismissal; a type other than game, live or call sends no event.
        SceneGuideChecker.reportGuideClick(type);
    }
}
