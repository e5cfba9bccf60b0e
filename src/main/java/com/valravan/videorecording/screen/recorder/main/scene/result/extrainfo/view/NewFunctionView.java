/*
 * Shows a new-feature card with an icon, a title and a short description. It registers no click
 * listener, so this class never calls notifyHandled.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class NewFunctionView extends ExtraInfoView {

    private ImageView icon;
    private TextView title;
    private TextView desc;

    public NewFunctionView(Context context) {
        super(context);
        // The layout must be inflated before initViews looks up its child views.
        setContentView(R.layout.durec_record_result_dialog_new_funtion);
        initViews();
    }

    private void initViews() {
        icon = findViewById(R.id.icon_view);
        title = findViewById(R.id.title_tv);
        desc = findViewById(R.id.desc_tv);
    }

    @Override
    protected void bindData(ExtraInfoData extraInfo) {
        title.setText(extraInfo.title);
        desc.setText(extraInfo.shortDesc);

        // The smile drawable fills the icon slot while loading and when the load fails.
        RecorderGlide.with(getContext()).load(extraInfo.icon)
                .placeholder(R.drawable.durec_emoji_smile)
                .error(R.drawable.durec_emoji_smile)
                .into(icon);
    }
}
