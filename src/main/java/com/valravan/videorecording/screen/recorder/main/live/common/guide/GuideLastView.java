/*
 * Custom view for the closing guide page. It inflates a layout with an icon, an arrow, a title, a
 * description and a start button, and exposes setters for the two texts and the start handler. Its
 * setContent sets text only and takes no image.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GuideLastView extends FrameLayout {

  private ImageView iconView;
  private ImageView arrowView;
  private TextView startView;
  private TextView titleView;
  private TextView descView;

  public GuideLastView(Context context) {
    this(context, null);
  }

  public GuideLastView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GuideLastView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * Constructors chain into the three-argument one, so these lookups run once, before setContent
   * or the listener setter can be called.
   */
  private void initViews() {
    inflate(getContext(), R.layout.durec_live_guide_last_view_layout, this);
    titleView = (TextView) findViewById(R.id.live_guide_title);
    descView = (TextView) findViewById(R.id.live_guide_desc);
    startView = (TextView) findViewById(R.id.live_guide_start);
    iconView = (ImageView) findViewById(R.id.live_guide_icon);
    arrowView = (ImageView) findViewById(R.id.live_guide_arrow);
  }

  public void setContent(String title, String desc) {
    titleView.setText(title);
    descView.setText(desc);
  }

  public void setOnStartBtnClickListener(View.OnClickListener listener) {
    // Passing null leaves any earlier start handler unchanged.
    if (listener != null) {
      startView.setOnClickListener(listener);
    }
  }
}
