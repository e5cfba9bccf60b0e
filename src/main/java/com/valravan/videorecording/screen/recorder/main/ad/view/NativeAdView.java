/*
 * RelativeLayout that inflates the shared native ad layout into itself when constructed and keeps
 * references to seven of its child views.
 */
package com.valravan.videorecording.screen.recorder.main.ad.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.ad.DuNativeAd;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class NativeAdView extends RelativeLayout {

    private View emptyView;
    private View adFlagView;
    private ImageView imageView;
    private ImageView iconView;
    private TextView ctaView;
    private TextView titleView;
    private TextView descView;

    public NativeAdView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout to this view, and inflate then
        // returns this, so the lookups search the whole hierarchy.
        View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_native_ad_layout, this);
        bindViews(view);
    }

    private void bindViews(View view) {
        // findViewById returns null for an id that is not in the layout, which leaves that field
        // null.
        emptyView = view.findViewById(R.id.iv_nativead_empty);
        adFlagView = view.findViewById(R.id.iv_nativead_adflag);
        imageView = (ImageView) view.findViewById(R.id.iv_nativead_image);
        iconView = (ImageView) view.findViewById(R.id.iv_nativead_icon);
        ctaView = (TextView) view.findViewById(R.id.tv_nativead_cta);
        titleView = (TextView) view.findViewById(R.id.tv_nativead_title);
        descView = (TextView) view.findViewById(R.id.tv_nativead_desc);
    }

    public void bindNativeAd(DuNativeAd nativeAd) {

    }

}
