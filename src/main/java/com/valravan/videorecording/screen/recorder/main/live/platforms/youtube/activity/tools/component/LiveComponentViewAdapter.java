/*
 * Builds the preview views for the live overlay components (chat image, donation message, donation
 * rank, donation goal, audience info) from a map of component type to RectF, and keeps one holder
 * per type so visibility can be changed later. A caller constructs it with the locations and a
 * LiveSetting, then calls createViews with a listener that receives each finished view, then may
 * call setHolderVisible by type. The goal, rank and info views scale the RectF left/top as
 * fractions of the real screen size and clamp the pixel result against the layout size, so the
 * view stays within it. The chat view uses its RectF fields directly as pixel margins. Initial
 * visibility comes from LiveSetting flags, and the rank view redraws on a timer only while
 * attached.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.DonationRankView;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSetting;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveComponentViewAdapter {
    private static final String TAG = "LiveComponentViewAdapter";
    private Context context;
    private Resources resources;
    private boolean landscape;
    /**
     * Keyed by component type; createViews walks it in SparseArray key order, which is ascending.
     */
    private SparseArray<RectF> locations;
    private LiveSetting donationInfoProvider;
    private int screenWidth;
    private int screenHeight;
    /**
     * Rebuilt from scratch by each createViews call; setHolderVisible looks types up here.
     */
    final SparseArray<ComponentHolder> holders = new SparseArray<>();
    /**
     * Layout sizes are used for clamping, while screenWidth/screenHeight scale the fractional
     * locations.
     */
    private int layoutWidth;
    private int layoutHeight;
    /**
     * One slot for the redraw timer; it is set when a rank view attaches and cancelled when one
     * detaches.
     */
    private Timer refreshTimer;

    public LiveComponentViewAdapter(Context context, boolean landscape, SparseArray<RectF> locations,
                                    LiveSetting provider) {
        this.context = context;
        this.landscape = landscape;
        this.locations = locations;
        this.donationInfoProvider = provider;
        resources = context.getResources();

        loadScreenSize();
    }

    /**
     * Only stores new inputs and re-reads sizes; views already created keep their old params until
     * createViews runs again.
     */
    public void updateLocations(boolean landscape, SparseArray<RectF> sparseArray) {
        this.landscape = landscape;
        this.locations = sparseArray;

        // reload screen size
        loadScreenSize();
    }

    /**
     * A type with no holder, e.g. before createViews or absent from locations, is silently
     * ignored.
     */
    public void setHolderVisible(int type, boolean visible) {
        ComponentHolder holder = holders.get(type);
        if (holder != null) {
            holder.setContentVisible(visible);
        }
    }

    /**
     * Called from the constructor and from updateLocations so that margins reflect the current
     * orientation's sizes.
     */
    private void loadScreenSize() {
        layoutHeight = SystemUtils.getScreenHeight(context);
        layoutWidth = SystemUtils.getScreenWidth(context);
        screenWidth = SystemUtils.getRealScreenWidth(context);
        screenHeight = SystemUtils.getRealScreenHeight(context);
        Logger.info(TAG, "sw=" + screenWidth + ",sh=" + screenHeight);
    }

    /**
     * Each location yields exactly one holder and one listener call, with the view's layout params
     * already set, so the listener only has to add it to a FrameLayout.
     */
    public void createViews(ViewsCreatedListener listener) {
        holders.clear();
        for (int i = 0; i < locations.size(); i++) {
            int type = locations.keyAt(i);
            ComponentHolder holder = createHolder(type, locations.get(type));
            holders.put(type, holder);
            listener.onViewReady(holder.getView());
        }
    }

    /**
     * Maps type keys to creators: 16 chat, 1 message, 2 rank, 8 info, 4 goal; any other key gets
     * an empty View, so the loop in createViews never skips a location.
     */
    private ComponentHolder createHolder(int type, RectF rectF) {
        Logger.info(TAG, "view : " + type + " , location : " + rectF);

        switch (type) {
            case 16:
                return new VisibleHolder(createChatView(landscape, rectF));
            case 1:
                return new VisibleHolder(createMessageRemindView(landscape, rectF));
            case 2:
                return new RankViewHolder(createDonationRankView(rectF));
            case 8:
                return new VisibleHolder(createInfoLocationView(rectF));
            case 4:
                return new GoalViewHolder(createGoalView(rectF));
            default:
                return new VisibleHolder(new View(context));
        }
    }

    /**
     * In landscape the image is anchored top-right with rect top/right as pixel margins; in
     * portrait it is anchored bottom-left with left/bottom. Values are truncated by the int cast.
     */
    public View createChatView(boolean isLandscape, RectF rectF) {
        ImageView imageView = new ImageView(context);
        imageView.setFocusable(false);
        if (isLandscape) {
            imageView.setImageResource(R.drawable.durec_live_tools_chat_landscape);
        } else {
            imageView.setImageResource(R.drawable.durec_live_tools_chat_portrait);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        if (isLandscape) {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.topMargin = (int) rectF.top;
            params.rightMargin = (int) rectF.right;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.leftMargin = (int) rectF.left;
            params.bottomMargin = (int) rectF.bottom;
        }

        imageView.setLayoutParams(params);

        return imageView;
    }

    // ------------donation goal--------------//
    private void bindGoalData(LiveGoalViewGroup goal) {
        // Slot 0 follows the quaternary flag and slot 1 the tertiary flag; a disabled slot is
        // cleared with nulls and 0. The group is GONE only when both flags are off.
        boolean primary = donationInfoProvider.isQuaternaryEnabled();
        boolean secondary = donationInfoProvider.isTertiaryEnabled();

        goal.setVisibility((primary || secondary) ? View.VISIBLE : View.GONE);
        // set primary goal
        if (primary) {
            goal.updateGoal(0, "$100", "$30", 30);
        } else {
            goal.updateGoal(0, null, null, 0);
        }

        // set secondary goal
        if (secondary) {
            goal.updateGoal(1, "100", "70", 70);
        } else {
            goal.updateGoal(1, null, null, 0);
        }
    }

    public View createGoalView(RectF rectF) {
        LiveGoalViewGroup goal = new LiveGoalViewGroup(context);
        goal.setStyle(LiveSettings.getInstance().getLanguageVersion());
        goal.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);

        // calculate view width,height
        goal.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = goal.getMeasuredWidth();
        int height = goal.getMeasuredHeight();

        // Tag values match the type keys used in createHolder.
        goal.setTag(4);
        // bind goal data
        bindGoalData(goal);
        // build layout params
        int pading = SystemUtils.dipToPx(context, 4);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int left = (int) (screenWidth * rectF.left);
        int top = (int) (screenHeight * rectF.top);
        // Clamp keeps a padding gap from the right and bottom edges: screenWidth 1080, left 0.9
        // gives 972; with layoutWidth 1080, width 200 and padding 12 px, min(972, 868) = 868.
        left = Math.min(left, layoutWidth - (width + pading));
        top = Math.min(top, layoutHeight - (height + pading));
        params.leftMargin = left;
        params.topMargin = top;

        // set layout params
        goal.setLayoutParams(params);
        goal.setFocusable(true);

        return goal;
    }

    // ------------donation remind--------------//
    @SuppressLint("WrongConstant")
    private View createMessageRemindView(boolean landscrape, RectF rectF) {
        // The orientation must be set before measuring, because the measured height is stored per
        // orientation through LiveToolsPrefs for use elsewhere.
        MessageRemindView rtv = new MessageRemindView(context);
        rtv.setTag(1);
        // bind vo
        rtv.bindMessage(createDefaultDonorEntry("streamfan42"));
        rtv.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);

        // set orientation before measuring the view
        if (landscrape) {
            rtv.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            rtv.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // AT_MOST bounds let the view wrap its content but never exceed the real screen size.
        rtv.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int width = rtv.getMeasuredWidth();
        int height = rtv.getMeasuredHeight();

        // sync remind view height
        LiveToolsPrefs.setRivHeight(landscrape, height);

        int left, top;
        // A value of -1 marks an unset coordinate. All four at -1 centers the view: width 400 on a
        // 1080 screen gives left (1080-400)/2 = 340.
        if (rectF.left == -1 || rectF.top == -1) {
            if (rectF.left == -1 && rectF.top == -1
                    && rectF.right == -1 && rectF.bottom == -1) {
                // no location set: center the view
                left = (screenWidth - width) / 2;
                top = (screenHeight - height) / 2;
            } else if (rectF.right == -1 || rectF.top == -1) {
                // Reached when left or top is -1 and either right or top is also -1, so there is
                // no usable anchor and the view goes to 0,0.
                Logger.info(TAG, "no default donation info location:" + rectF);
                left = 0;
                top = 0;
            } else {
                // align relative to the right edge
                left = (int) (screenWidth - width - (rectF.right * screenWidth));
                // Reached when only left is -1. Right is a fraction measured from the right edge:
                // 1080 - 400 - 0.1*1080 = 572.
                top = (int) (rectF.top * screenHeight);
            }
        } else {
            // position from relative left, top
            left = (int) (screenWidth * rectF.left);
            top = (int) (screenHeight * rectF.top);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = left;
        params.topMargin = top;

        rtv.setLayoutParams(params);
        // Visibility follows the primary flag, independent of the other components.
        boolean visible = donationInfoProvider.isPrimaryEnabled();
        Logger.info(TAG, "donation info visible:" + visible);
        rtv.setVisibility(visible ? View.VISIBLE : View.GONE);
        rtv.setFocusable(true);

        return rtv;
    }

    // ------------donation rank--------------//
    private View createDonationRankView(RectF rectF) {
        // Shows a fixed list of three entries with type 0 and amounts, and sizes the panel from
        // stored prefs rather than by measuring.
        DonationRankView drv = new DonationRankView(context);
        drv.setTopDonationAreaVisible(LiveToolsPrefs.isTopMaxDonation());
        drv.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);

        drv.setTag(2);
        drv.setVisibility(View.VISIBLE);

        List<LiveGoalInfo> donors = new ArrayList<>();

        donors.add(createDonorEntry("Jordan Blake", 3925f));
        donors.add(createDonorEntry("Nina", 977.8f));
        donors.add(createDonorEntry("Sophia", 46.3f));

        drv.setDonations(donors);

        int width = LiveToolsPrefs.getPanelWidth(context);
        int height = LiveToolsPrefs.getDonationComponentHeight(context);

        FrameLayout.LayoutParams rankPanelParams = new FrameLayout.LayoutParams(width, height);
        // Example: rectF.left 0.8 on a 1080-wide screen gives 864; with a panel width of 300 and
        // layoutWidth 1080 the margin becomes min(864, 780) = 780.
        rankPanelParams.leftMargin = Math.min((int) (screenWidth * rectF.left), layoutWidth - width);
        rankPanelParams.topMargin = Math.min((int) (screenHeight * rectF.top), layoutHeight - height);
        drv.setLayoutParams(rankPanelParams);
        // Ties the redraw timer to the window lifetime so invalidation happens only while the view
        // is attached.
        drv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View v) {
                Logger.info(TAG, "attached:" + v);
                startInvalidateTimer(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.info(TAG, "detached:" + v);
                stopInvalidateTimer();
            }
        });

        boolean visible = donationInfoProvider.isSecondaryEnabled();
        // Scrolling and visibility are switched together, matching
        // RankViewHolder.setContentVisible.
        drv.setScrolling(visible);
        drv.setVisibility(visible ? View.VISIBLE : View.GONE);
        drv.setFocusable(true);

        return drv;
    }

    /**
     * Runs on a Timer thread, so it uses postInvalidate rather than invalidate. It fires
     * immediately and then every 50 ms.
     */
    private void startInvalidateTimer(final View view) {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            public void run() {
                if (view != null) {
                    view.postInvalidate();
                }
            }
        }, 0L, 50L);
    }

    /**
     * Cancel ends the scheduled task; a cancelled Timer cannot be rescheduled, which is why start
     * creates a new one.
     */
    private void stopInvalidateTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    // ------------multi-platform information--------------//
    private View createInfoLocationView(RectF rectF) {
        // Inflated without a parent, so the layout params assigned below are the only ones the
        // view has.
        View infoLocation = LayoutInflater.from(context).inflate(R.layout.durec_live_info_location_layout, null);
        infoLocation.setTag(8);
        TextView onlineCountText = infoLocation.findViewById(R.id.live_audience_text);
        onlineCountText.setText("189");
        infoLocation.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // These two dimens bound the clamp in place of a measured size.
        int width = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_component_width);
        int height = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_component_padding);
        int left = (int) (screenWidth * rectF.left);
        int top = (int) (screenHeight * rectF.top);
        left = Math.min(left, layoutWidth - width);
        top = Math.min(top, layoutHeight - height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        infoLocation.setLayoutParams(layoutParams);
        infoLocation.setFocusable(true);
        // Visible only when the multicast platform is selected and isPlatformReady, given that
        // result, returns true.
        boolean visibile = LiveManager.isSelected(LiveManager.Platform.MULTICAST);
        visibile = donationInfoProvider.isPlatformReady(visibile);
        infoLocation.setVisibility(visibile ? View.VISIBLE : View.GONE);
        return infoLocation;
    }

    // --------------vo---------------------//
    private LiveGoalInfo createDonorEntry(String name, Float value) {
        // Rank-list entry: type 0 with a name and an amount.
        LiveGoalInfo donor = new LiveGoalInfo();
        donor.setName(name);
        donor.setAmount(value);
        donor.setType(0);
        return donor;
    }

    private LiveGoalInfo createDefaultDonorEntry(String name) {
        // Message entry: type 1 with a name only, no amount.
        LiveGoalInfo donor = new LiveGoalInfo();
        donor.setName(name);
        donor.setType(1);
        return donor;
    }

    /**
     * Called once per created view, in the order of the location keys.
     */
    public interface ViewsCreatedListener {
        void onViewReady(View view);
    }

    /**
     * Wraps a created view so callers can toggle it by type without knowing its concrete class.
     */
    abstract class ComponentHolder {
        private View view;

        public ComponentHolder(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }

        public abstract void setContentVisible(boolean visible);
    }

    /**
     * Plain toggle between VISIBLE and GONE, used for the chat, message, info and fallback views.
     */
    private class VisibleHolder extends ComponentHolder {
        public VisibleHolder(View view) {
            super(view);
        }

        @Override
        public void setContentVisible(boolean visible) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Casts to DonationRankView, which holds because createHolder wraps only the rank view in this
     * holder.
     */
    class RankViewHolder extends ComponentHolder {
        RankViewHolder(View view) {
            super(view);
        }

        @Override
        public void setContentVisible(boolean visible) {
            DonationRankView rankView = (DonationRankView) getView();
            rankView.setScrolling(visible);
            rankView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    class GoalViewHolder extends ComponentHolder {
        GoalViewHolder(View view) {
            super(view);
        }

        @Override
        public void setContentVisible(boolean visible) {
            LiveGoalViewGroup goal = (LiveGoalViewGroup) getView();
            bindGoalData(goal);
        }
    }
}
