/*
 * Shows a four-page live-streaming guide in a ViewPager with a spring indicator, reports how the
 * user moves through it, and opens the live selection screen whenever it finishes. The activity is
 * the click listener for the skip view and for every page's next or start button; onClick tells
 * them apart by reference and by the current page index. Swipes and button presses share the
 * userNavigated flag, so one advance is not reported twice. Skip, start and the home key all end
 * in finish, which clears the pending-guide preference.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.guide.indicator.SpringIndicator;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.select.LiveSelectLauncher;
import com.valravan.videorecording.screen.recorder.ui.DuRecorderViewPager;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveGuideActivity extends BaseActivity implements View.OnClickListener {

  private DuRecorderViewPager viewPager;
  private SpringIndicator indicator;
  private TextView skipView;
  /**
   * Set once a forward move has been reported, by slide or by button. It is cleared when page 0 is
   * selected again, so the next swipe away from the start is reported.
   */
  private boolean userNavigated;
  /**
   * Page index captured when page 0 is selected. A scroll whose index passes it counts as a
   * forward slide.
   */
  private int lastPosition;

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int index, float percent, int offset) {
      // Passes the fractional scroll position so the indicator animates between dots.
      indicator.updateScroll(index, percent);

      // Example: on page 0, userNavigated is false and lastPosition is 0. Once a scroll reports
      // index 1, "slide" is sent and the flag blocks further slide reports. A button press sets
      // the flag first, so its animated scroll sends nothing extra.
      if (!userNavigated && index > lastPosition) {
        LiveEventReporter.reportGuideNext("slide");
        userNavigated = true;
      }
    }

    @Override
    public void onPageSelected(int page) {
      if (page == 0) {
        userNavigated = false;
        lastPosition = viewPager.getCurrentItem();
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };
  private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Closes the guide only when the "reason" extra equals "homekey"; other reasons are ignored.
      if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
        String reason = intent.getStringExtra("reason");
        if (TextUtils.equals(reason, "homekey")) {
          finish();
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.durec_live_guide_layout);
    initViews();
    registerHomeKeyReceiver();
  }

  private void initViews() {
    skipView = (TextView) findViewById(R.id.live_guide_skip);
    skipView.setOnClickListener(this);

    viewPager = (DuRecorderViewPager) findViewById(R.id.live_guide_view_paper);
    indicator = (SpringIndicator) findViewById(R.id.live_guide_indicator);

    // The page count drives both the adapter and the indicator, which starts on dot 0.
    List<View> views = createGuidePages();
    GuidePagerAdapter adapter = new GuidePagerAdapter(views);
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(pageChangeListener);
    indicator.setup(views.size(), 0);
  }

  /**
   * Builds the four guide pages in order. onClick relies on the last page being index 3.
   */
  private List<View> createGuidePages() {
    List<View> views = new ArrayList<>();
    String appName = getString(R.string.app_name);

    GuideItemView view1 = new GuideItemView(this);
    view1.setContent(R.drawable.durec_live_guide_gameplay,
        getString(R.string.durec_live_guide_title_for_gameplay_live),
        getString(R.string.durec_live_guide_desc_gameplay, appName));
    view1.setOnNextBtnClickListener(this);
    views.add(view1);

    GuideItemView view2 = new GuideItemView(this);
    view2.setContent(R.drawable.durec_live_guide_series_live,
        getString(R.string.durec_live_guide_title_for_series_live),
        getString(R.string.durec_live_guide_desc_series, appName));
    view2.setOnNextBtnClickListener(this);
    views.add(view2);

    GuideItemView view3 = new GuideItemView(this);
    view3.setContent(R.drawable.durec_live_guide_tutorial,
        getString(R.string.durec_live_guide_title_for_tutorial),
        getString(R.string.durec_live_guide_desc_tutorial, appName));
    view3.setOnNextBtnClickListener(this);
    views.add(view3);

    GuideLastView view4 = new GuideLastView(this);
    view4.setContent(getString(R.string.durec_live_guide_title_for_more_fun),
        getString(R.string.durec_live_guide_desc_more_fun));
    view4.setOnStartBtnClickListener(this);
    views.add(view4);

    return views;
  }

  @Override
  public void onClick(View view) {
    if (view == skipView) {
      // Reports the page index at which skip was pressed, before closing.
      LiveEventReporter.reportGuideSkip(viewPager.getCurrentItem());
      finish();
    } else {
      // Set before setCurrentItem so the scroll callbacks it triggers do not add a second,
      // slide-type report.
      userNavigated = true;
      // Pages 0 to 2 advance one page and report "button"; page 3 ends the guide.
      switch (viewPager.getCurrentItem()) {
        case 0:
          viewPager.setCurrentItem(1);
          LiveEventReporter.reportGuideNext("button");
          break;
        case 1:
          viewPager.setCurrentItem(2);
          LiveEventReporter.reportGuideNext("button");
          break;
        case 2:
          viewPager.setCurrentItem(3);
          LiveEventReporter.reportGuideNext("button");
          break;
        case 3:
          LiveEventReporter.reportGuideEnd();
          finish();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Runs on every close, so the guide is no longer marked pending and the select screen opens
    // next with "live_guide".
    AppPrefs.setLiveGuidePending(false);
    overridePendingTransition(com.screenshot.REC.screen.recorder.free.durecorder.R.anim.durec_fade_out,
        com.screenshot.REC.screen.recorder.free.durecorder.R.anim.durec_fade_out);
    LiveSelectLauncher.show(DuRecorderApplication.getAppContext(), "live_guide");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterHomeKeyReceiver();
  }

  private void registerHomeKeyReceiver() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    registerReceiver(homeKeyReceiver, filter);
  }

  private void unregisterHomeKeyReceiver() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // the exception is swallowed so onDestroy continues.
    try {
      unregisterReceiver(homeKeyReceiver);
    } catch (Exception e) {
    }
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, LiveGuideActivity.class);
    // NEW_TASK lets callers pass a non-activity context. The show event is reported right after
    // the launch request.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    LiveEventReporter.reportGuideShow();
  }

  @Override
  public String getActivityAlias() {
    return "直播引导";
  }

  /**
   * Serves the prebuilt page views without creating new ones. instantiateItem attaches the view at
   * that position and returns the view itself as the key, which isViewFromObject compares by
   * identity.
   */
  class GuidePagerAdapter extends PagerAdapter {
    private List<View> views;

    public GuidePagerAdapter(List<View> views) {
      this.views = views;
    }

    /**
     * 获取页数
     */
    @Override
    public int getCount() {
      return views.size();
    }

    /**
     * page是否来自于instantiateItem
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    /**
     * 初始化page
     */
    @Override
    public Object instantiateItem(ViewGroup group, int position) {
      View view = views.get(position);
      group.addView(view);
      return view;
    }

    /**
     * 销毁page
     */
    @Override
    public void destroyItem(ViewGroup group, int position, Object object) {
      // Removes the view from the pager only. It stays in the list and is attached again when the
      // page returns.
      group.removeView((View) object);
    }
  }
}
