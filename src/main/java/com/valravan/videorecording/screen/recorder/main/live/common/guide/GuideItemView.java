/*
 * Custom view for one intermediate guide page. It inflates a layout holding an image, a title, a
 * description and a next button into itself, then lets the owner fill the content and attach the
 * next handler. All constructors funnel into the three-argument one, so the child views are looked
 * up once, before any setter can run.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GuideItemView extends FrameLayout {

  private ImageView imageView;
  private TextView nextView;
  private TextView titleView;
  private TextView descView;

  public GuideItemView(Context context) {
    this(context, null);
  }

  public GuideItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.durec_live_guide_view_layout, this);
    imageView = (ImageView) findViewById(R.id.live_guide_image);
    titleView = (TextView) findViewById(R.id.live_guide_title);
    descView = (TextView) findViewById(R.id.live_guide_desc);
    nextView = (TextView) findViewById(R.id.live_guide_next);
  }

  public void setContent(int assetImageId, String title, String desc) {
    // The image is loaded by Glide from a drawable resource id and may appear later, while both
    // texts are set at once.
    RecorderGlide.with(getContext()).load(assetImageId).into(imageView);
    titleView.setText(title);
    descView.setText(desc);
  }

  public void setOnNextBtnClickListener(View.OnClickListener listener) {
    // A null listener is ignored, so any handler set earlier stays in place.
    if (listener != null) {
      nextView.setOnClickListener(listener);
    }
  }
}
