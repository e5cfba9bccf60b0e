/*
 * Hosts a full-screen editor where the user drags live overlay components to new places and
 * switches the preview between portrait and landscape. onCreate reads its options from the Intent
 * extras that the nested Builder's launch writes, picks a LiveSetting mode and builds a
 * LayoutPresenter. Through the LayoutListener callbacks the activity sets orientation, background,
 * component views and item visibility. Drags are handled in onTouch and passed to the presenter as
 * fractions of the real screen size. Local broadcasts mark the start (onCreate) and end (onStop)
 * of an adjustment session, and a local receiver, registered between onStart and onStop, lets
 * other code toggle item visibility while the screen is open.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component.LayoutListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component.LayoutPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component.LiveComponentViewAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component.LiveToolsSwitchDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSetting;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

public class LiveComponentLocationActivity extends QuitBroadcastActivity implements View.OnTouchListener, LayoutListener {
    private static final String TAG = "LiveComponentPreviewActivity";
    private FontTextView saveButton;
    private ImageView toolsButton;
    private ImageView rotateButton;
    private FrameLayout container;
    /**
     * Raw screen coordinates of the last touch event, reset after every move so each ACTION_MOVE
     * applies only the delta since the previous event.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * App-usable screen size from SystemUtils.getScreenWidth and getScreenHeight; it bounds
     * dragging in onTouch.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Full physical screen size from the getReal calls; onTouch divides by it to get fractional
     * positions, and onStateChanged scales the portrait background from deviceHeight.
     */
    private int deviceWidth;
    private int deviceHeight;
    /**
     * Created on the first onLocationsChanged call and reused after that; unlike the other fields
     * it is package-private.
     */
    LiveComponentViewAdapter toolsManager;
    private LayoutPresenter componentController;

    /**
     * From the liveState extra; when false the guide bubbles may be shown, and it is passed to the
     * click analytics events.
     */
    private boolean liveState;

    /**
     * Decides between LiveSettingPrimary (true) and LiveSettingSecondary (false) in
     * selectToolMode, and is passed to the presenter and to analytics.
     */
    private boolean broadcasterState = false;

    private LiveSetting toolMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the completion broadcast sent in onStop, so listeners see one start and one
        // completion per session.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_start_adjust_live_component_location"));

        Intent intent = getIntent();

        readScreenSize();
        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        broadcasterState = intent.getBooleanExtra("broadcasterState", false);

        selectToolMode(broadcasterState);

        // Each Intent key here must match what Builder.launch writes; key_screen_rotate defaults
        // to true and the other flags default to false when absent.
        componentController =
            new LayoutPresenter.Builder()
                .setSubGoal(intent.getBooleanExtra("key_screen_rotate", true))
                .setViewerLandscape(intent.getBooleanExtra("key_is_land", false))
                .setAnchorLandscape(intent.getBooleanExtra("transparent_bg", false))
                .setDonationGoal(intent.getBooleanExtra("show_to_user", false))
                .setComponents(intent.getIntegerArrayListExtra("key_view_id_list"))
                .setBroadcaster(broadcasterState)
                .build(this);

        setContentView(R.layout.durec_reward_info_display_activity_layout);
        // container is assigned before setupLayout because onLocationsChanged adds the component
        // views to it.
        container = findViewById(R.id.component_container);
        bindViews();

        componentController.setupLayout();

        liveState = intent.getBooleanExtra("liveState", false);

        // The guide is posted so it runs after the buttons it anchors to are attached; showGuide
        // itself is further gated by an AppPrefs flag.
        if (!liveState)
            toolsButton.post(() -> showGuide());
    }

    private void selectToolMode(boolean state) {
        LiveSetting primary = LiveSettingPrimary.getInstance();
        LiveSettingSecondary secondary = LiveSettingSecondary.getInstance();
        // false selects the secondary settings and true the primary; the chosen instance drives
        // the onResume visibility checks and the dialog opened in onClose.
        toolMode = !state ? secondary : primary;
    }

    /**
     * Called from onCreate and again on every configuration change, because a rotation swaps width
     * and height.
     */
    private void readScreenSize() {
        screenHeight = SystemUtils.getScreenHeight(this);
        screenWidth = SystemUtils.getScreenWidth(this);

        deviceWidth = SystemUtils.getRealScreenWidth(this);
        deviceHeight = SystemUtils.getRealScreenHeight(this);
        Logger.info(TAG, "sw=" + deviceWidth + ",sh=" + deviceHeight);
    }

    private void bindViews() {
        saveButton = findViewById(R.id.btn_save);
        toolsButton = findViewById(R.id.btn_tools);
        rotateButton = findViewById(R.id.btn_screen_rotate);

        // The activity is finished before confirmPosition runs; onStop also saves the current
        // location when the activity stops.
        saveButton.setOnClickListener(v -> {
            finish();
            componentController.confirmPosition();
        });

        // Tools clicks go to the presenter's close and orientation clicks to refreshLayout; each
        // also reports an analytics event with the broadcaster and live flags.
        toolsButton.setOnClickListener(v -> {
            componentController.close();
            LiveToolsEvents.reportLiveToolsPosClick(broadcasterState, liveState);
        });

        rotateButton.setOnClickListener(v -> {
            componentController.refreshLayout();
            LiveToolsEvents.reportOrientationClick(broadcasterState, liveState);
        });

        //自动弹出设置面板
        boolean autoShow = getIntent().getBooleanExtra("autoShowLiveToolsDialog", false);
        // autoShowLiveToolsDialog, set through Builder.setAutoShowTools, triggers the same
        // presenter call as tapping the tools button, right after the views are bound.
        if (autoShow)
            componentController.close();
    }

    private void showGuide() {
        // The preference is cleared after showing, so the two bubbles appear at most once until it
        // is set true again.
        if (!AppPrefs.isLiveTalkAllowed()) return;

        GuideBubbleWindow gbw = new GuideBubbleWindow(this);
        gbw.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
            .setText(getString(R.string.durec_live_tools_display_location_tool_guide_text))
            .setGravity(Gravity.LEFT)
            .setView(toolsButton)
            .build());
        gbw.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
            .setText(getString(R.string.durec_live_tools_display_location_orientation_guide_text))
            .setGravity(Gravity.TOP)
            .setView(rotateButton)
            .build());
        gbw.setDismissOnTouchOutside(true);
        gbw.show();

        AppPrefs.setLiveTalkAllowed(false);
    }

    @Override
    public void onModeChanged(int orientation) {
        setRequestedOrientation(orientation);
    }

    @Override
    public void onStateChanged(boolean transparent, boolean isLandscape) {
        LinearLayout preview = findViewById(R.id.component_preview);
        ImageView iv_bg = findViewById(R.id.iv_bg);
        // Opaque mode shows a sample game background on black; transparent mode hides it and
        // clears the preview background.
        if (!transparent) {
            iv_bg.setVisibility(View.VISIBLE);
            preview.setBackgroundResource(R.color.durec_black);

            if (!isLandscape) {
                // when switch to portrait , clean space on left & right. align to center.
                int w_match = (deviceHeight * 1080 / 1920);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w_match, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                iv_bg.setLayoutParams(params);
                iv_bg.setImageResource(R.drawable.durec_live_reward_info_game_bg_portrait);
            } else { // landscape
                iv_bg.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                iv_bg.setImageResource(R.drawable.durec_live_reward_info_game_bg_land);
            }
        } else {
            iv_bg.setVisibility(View.GONE);
            preview.setBackgroundResource(R.color.durec_transparent);
        }
    }

    @Override
    public void onRefresh() {
        // Toggles only between the two fixed orientations; any other requested value, such as
        // unspecified or sensor, leaves the orientation unchanged.
        int currentOri = getRequestedOrientation();
        if (currentOri == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (currentOri == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onClose() {
        // Opens the tools switch dialog for the LiveSetting chosen in selectToolMode.
        new LiveToolsSwitchDialog(toolMode).show(this);
    }


    @Override
    public void onLocationsChanged(SparseArray<RectF> locationArray) {
        boolean isLand = componentController.isLandscape();
        if (toolsManager == null) {
            toolsManager = new LiveComponentViewAdapter(this, isLand, locationArray, toolMode);
        } else {
            container.removeAllViews();
            toolsManager.updateLocations(isLand, locationArray);
        }
        toolsManager.createViews((view) -> {
            // Only focusable views get the drag listener; the others are placed but cannot be
            // moved.
            if (view.isFocusable())
                view.setOnTouchListener(LiveComponentLocationActivity.this);

            container.addView(view);
        });
    }

    @Override
    public void onItemVisibilityChanged(int type, boolean visible) {
        // Relies on the toolsManager created by an earlier onLocationsChanged call.
        toolsManager.setHolderVisible(type, visible);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The location receiver is registered only between onStart and onStop.
        registerLocationReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mode is read again each time the screen returns to the foreground, so changes made
        // in the tools dialog take effect. Item 2 follows the secondary flag, and item 4 is
        // visible if either the tertiary or the quaternary flag is on.
        componentController.setItemVisible(2, toolMode.isSecondaryEnabled());
        componentController.setItemVisible(4, toolMode.isQuaternaryEnabled() || toolMode.isTertiaryEnabled());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the foreground ends the session: the receiver is removed, the current location
        // saved, completion broadcast and the activity finished, so it is never resumed later.
        super.onStop();
        unregisterLocationReceiver();
        componentController.saveCurrentLocation();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_complete_adjust_live_component_location"));
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // readScreenSize runs before applyOrientation, so later onStateChanged calls and drags use
        // the rotated sizes.
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "configuration changed:" + newConfig.orientation);
        readScreenSize();
        componentController.applyOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns true for every event, so the touched view consumes the whole gesture and no
        // click listener on it fires.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: //开始动作
                Logger.info(TAG, "action down");
                touchStartX = (int) motionEvent.getRawX();
                touchStartY = (int) motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:   //移动事件
                int move_x = (int) motionEvent.getRawX();  //移动中动态获取的x
                int move_y = (int) motionEvent.getRawY();    //移动中动态获取的y
                int dx = move_x - touchStartX;//拖动偏移量
                int dy = move_y - touchStartY;//拖动偏移量

                Logger.info(TAG, "action move dx:" + dx + ",dy:" + dy);
                // The proposed new position is the current layout position plus the delta since
                // the last event.
                int left = view.getLeft() + dx;
                int top = view.getTop() + dy;
                int width = view.getWidth();
                int height = view.getHeight();

                // Clamps the view inside screenWidth by screenHeight. For example, with
                // screenWidth 1080, width 300 and left 900 the right edge would be 1200, so left
                // becomes 780. The zero clamps run second, so a view wider or taller than the
                // screen is pinned at 0.
                if ((width + left) >= screenWidth) {
                    left = screenWidth - view.getWidth();
                }

                if (left <= 0) {
                    left = 0;
                }

                if ((height + top) >= screenHeight) {
                    top = screenHeight - view.getHeight();
                }

                if (top <= 0) {
                    top = 0;
                }

                Logger.info(TAG, "l:" + left + ",r:" + (width + left) + ",t:" + top + ",b:" + (height + top));

                //移动后的位置
                view.layout(left, top, width + left, height + top);
                // Resets the reference point so the next move applies only its own delta.
                touchStartX = (int) motionEvent.getRawX();
                touchStartY = (int) motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP: //停止动作
                // Position is stored as a fraction of the full device size; for example, x 540 on
                // a 1080 px wide device gives 0.5.
                float percentX = view.getX() / deviceWidth;
                float percentY = view.getY() / deviceHeight;

                // A position set only by view.layout is lost on the next layout pass, so the final
                // position is written into the margins of new layout params.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                params.leftMargin = (int) view.getX();
                params.topMargin = (int) view.getY();
                view.setLayoutParams(params);

                // The view's tag must hold an Integer component id, as the cast requires.
                componentController.updateLocation((Integer) view.getTag(), percentX, percentY);
                componentController.reportDrag();
                break;
        }
        return true;
    }

    private void registerLocationReceiver() {
        IntentFilter filter = new IntentFilter("action_update_live_component_location");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
    }

    private void unregisterLocationReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_live_component_location".equals(intent.getAction())) {
                // Missing extras default to id 1 and hidden.
                int viewId = intent.getIntExtra("view_id", 1);
                boolean visible = intent.getBooleanExtra("view_visible", false);

                componentController.setItemVisible(viewId, visible);
            }
        }
    };

    @Override
    public String getActivityAlias() {
        return "reward info display";
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    /**
     * Collects launch options and writes them into the extras that onCreate and bindViews read;
     * fields left unset go in as false or null.
     */
    public static class Builder {
        private ArrayList<Integer> viewIdList;
        private boolean screenRotate;
        private boolean landscape;

        private boolean transparentBackground;
        private boolean showToUser;
        private boolean autoShowTools;
        private boolean builderBroadcasterState;
        private boolean builderLiveState;

        public Builder setViewIdList(ArrayList<Integer> viewIdList) {
            this.viewIdList = viewIdList;
            return this;
        }

        public Builder setScreenRotate(boolean screenRotate) {
            this.screenRotate = screenRotate;
            return this;
        }

        public Builder setLandscape(boolean landscape) {
            this.landscape = landscape;
            return this;
        }

        public Builder setTransparentBackground(boolean transparentBackground) {
            this.transparentBackground = transparentBackground;
            return this;
        }

        public Builder setShowToUser(boolean showToUser) {
            this.showToUser = showToUser;
            return this;
        }

        public Builder setAutoShowTools(boolean autoShowTools) {
            this.autoShowTools = autoShowTools;
            return this;
        }

        public Builder setBroadcasterState(boolean builderBroadcasterState) {
            this.builderBroadcasterState = builderBroadcasterState;
            return this;
        }

        public Builder setLiveState(boolean builderLiveState) {
            this.builderLiveState = builderLiveState;
            return this;
        }

        public void launch(Context context) {
            Intent intent = new Intent(context, LiveComponentLocationActivity.class);
            // NEW_TASK allows launching from a non-activity Context, and CLEAR_TOP clears
            // activities above an existing instance in the task instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putIntegerArrayListExtra("key_view_id_list", viewIdList);
            intent.putExtra("key_is_land", landscape);
            intent.putExtra("show_to_user", showToUser);
            intent.putExtra("key_screen_rotate", screenRotate);
            intent.putExtra("transparent_bg", transparentBackground);
            intent.putExtra("autoShowLiveToolsDialog", autoShowTools);
            intent.putExtra("broadcasterState", builderBroadcasterState);
            intent.putExtra("liveState", builderLiveState);
            context.startActivity(intent);
        }
    }
}
