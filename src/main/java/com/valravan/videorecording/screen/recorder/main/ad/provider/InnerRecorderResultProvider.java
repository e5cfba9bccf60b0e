/*
 * Provider for a built-in promotional card. Each createAdView inflates a new layout, and
 * bindAdView fills its image, icon, title, description and button from app resources and sets a
 * click handler that opens a channel page. Because each view is a new object, handleFilled in
 * AdProvider removes the previous one. isReusable returns false.
 */
package com.valravan.videorecording.screen.recorder.main.ad.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.ad.AdReporter;
import com.valravan.videorecording.screen.recorder.main.ad.AdType;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class InnerRecorderResultProvider extends AdProvider {

    private View adView;

    protected InnerRecorderResultProvider(Context context, AdType adType, Placement placement) {
        super(context, adType, placement);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    protected void createAdView() {
        // Inflated with a null root, so the view stays unattached and its root layout params are
        // ignored until a caller adds it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adView = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_native_ad_layout, null);
    }

    @Override
    protected void bindAdView() {
        // Expects createAdView to have run first; if adView were still null, this line would throw
        // a NullPointerException.
        ImageView image = (ImageView) adView.findViewById(R.id.iv_nativead_image);
        image.setImageResource(R.drawable.durec_record_result_ad_img);
        ImageView icon = (ImageView) adView.findViewById(R.id.iv_nativead_icon);
        icon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon);
        TextView title = (TextView) adView.findViewById(R.id.tv_nativead_title);
        title.setText(R.string.durec_record_result_ad_inner_title);
        final TextView desc = (TextView) adView.findViewById(R.id.tv_nativead_desc);
        desc.setText(R.string.durec_subscribe_durecorder_on_ytb);
        TextView cta = (TextView) adView.findViewById(R.id.tv_nativead_cta);
        cta.setText(R.string.durec_common_subscribe);
        // The ad flag is hidden and the call-to-action button is shown.
        adView.findViewById(R.id.iv_nativead_adflag).setVisibility(View.GONE);
        adView.findViewById(R.id.tv_nativead_cta).setVisibility(View.VISIBLE);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID?view_as=subscriber"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Setting the package limits the intent to that one app. If the app is missing,
                // startActivity throws, and the catch below opens the same URL through
                // PackageUtils.
                intent.setPackage("com.google.android.youtube");
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    PackageUtils.openUrlQuietly(context, "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID?view_as=subscriber");
                }
                // The click is reported whether or not either launch worked.
                AdReporter.reportInnerClick();
            }
        });
        // Reported every time bindAdView runs, meaning on each load and show, whether or
        // not the view is on screen.
        AdReporter.reportInnerShow();
    }

    @Override
    protected void removeAdView(final View adView) {
    }

    @Override
    public boolean isReusable() {
        return false;
    }

    @Override
    protected void releaseAdView() {
    }
}
