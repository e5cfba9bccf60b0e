/*
 * Binds the version row of the settings list from a ContentItemBuilder: an icon, an optional title
 * and version text, an update mark and a row click listener.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.settings.item.ContentItemBuilder;
import com.valravan.videorecording.screen.recorder.main.settings.item.SettingItemBuilder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VersionSettingViewHolder extends BaseSettingViewHolder {
    ImageView iconView;
    TextView titleView;
    TextView versionView;
    View updateMarkView;

    public VersionSettingViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.setting_item_icon);
        // This is the same view the base constructor already stored in title; bind uses only this
        // reference and does not call the base bind.
        titleView = (TextView) itemView.findViewById(R.id.setting_item_title);
        versionView = (TextView) itemView.findViewById(R.id.setting_item_version_code);
        updateMarkView = itemView.findViewById(R.id.setting_item_update_mark);
    }

    @Override
    public void bind(SettingItemBuilder b) {
        ContentItemBuilder cib = (ContentItemBuilder) b;
        // Here value is used as the drawable resource id for the icon.
        iconView.setImageResource(cib.value);
        if (cib.text == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(cib.text);
        }
        if (cib.subtitle == null) {
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setVisibility(View.VISIBLE);
            versionView.setText(cib.subtitle);
        }
        // Like the other optional views, the mark is set in both directions so a rebound holder
        // never keeps stale state.
        updateMarkView.setVisibility(cib.showUpdateMark ? View.VISIBLE : View.GONE);
        itemView.setOnClickListener(cib.clickListener);
    }
}
