/*
 * Ties the Tamago live screen's lifecycle to two shared live services: the category data provider
 * and the comment adapter, both read from LiveManager and cast to their Tamago types. The data
 * provider starts on every onStart and stops on every onStop. The comment adapter starts on
 * attach, and again on onStart only while a stream is live; onStop stops it only once the platform
 * session reports that it has stopped, so comments keep arriving while the screen is hidden
 * mid-stream.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui2;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.stream.TamagoLiveAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.LiveCategoryInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;

public class TamagoLiveController extends BaseLiveFragment {
    /**
     * Reports the event with the platform label whether shown is true or false.
     */
    @Override
    protected void onCommentsShown(boolean shown) {
        LiveEventReporter.reportCommentsShow("Tamago");
    }

    @Override
    protected void onShow() {
        // The cover flag is cleared only once, and only if it was set, followed by a single
        // refresh of the viewer data.
        if (TamagoLiveSettings.getInstance().getLiveCoverFlag()) {
            TamagoLiveSettings.getInstance().setLiveCoverFlag(false);
            refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TamagoLiveAdapter adapter = (TamagoLiveAdapter) LiveManager.getCommentService();
        if (adapter != null) {
            adapter.start(this);
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        LiveCategoryInfo liveCategoryInfo = (LiveCategoryInfo) LiveManager.getDataProvider();
        if (liveCategoryInfo != null) {
            liveCategoryInfo.start(this);
        }
        if (LiveManager.isLiving()) {
            TamagoLiveAdapter adapter = (TamagoLiveAdapter) LiveManager.getCommentService();
            if (adapter != null) {
                adapter.start(this);
            }
        }
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        LiveCategoryInfo liveCategoryInfo = (LiveCategoryInfo) LiveManager.getDataProvider();
        if (liveCategoryInfo != null) {
            liveCategoryInfo.stop();
        }
        BaseLiveSession session = LiveManager.getPlatformService();
        // A null session also leaves the comment adapter running.
        if (session != null && session.isStopped()) {
            TamagoLiveAdapter adapter = (TamagoLiveAdapter) LiveManager.getCommentService();
            if (adapter != null) {
                adapter.stop();
            }
        }
    }
}
