/*
 * Base for fragments used as pages. The visible-hint changes from setUserVisibleHint report a page
 * event and the time between show and hide under getPageName, tracked in startTime. getContext
 * falls back to the application context when the fragment is detached. onDetach clears the support
 * Fragment's private child manager field by reflection.
 */
package com.valravan.videorecording.screenrecorder.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
    /**
     * Start time in ms of the visible span, or -1 when no span is open.
     */
    private long startTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null) {
            // Returns the application context instead of null while the fragment has no host, so
            // callers need no null check.
            return DuRecorderApplication.getAppContext();
        }

        return context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the private child fragment manager through reflection.
        try {
            // Throws a RuntimeException if this private field is not found under this name.
            Field childManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childManager.setAccessible(true);
            childManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onPageShown();
        } else {
            onPageHidden();
        }

    }

    protected void onPageShown() {
        ReportUtils.reportEvent(getPageName());
        // A second show without a hide in between restarts the span and drops the earlier one.
        startTime = System.currentTimeMillis();
    }

    protected void onPageHidden() {
        if (startTime != -1) {
            // For example, shown at 2000 ms and hidden at 7000 ms reports 5000 ms; a hide without
            // a prior show reports nothing.
            long time = System.currentTimeMillis() - startTime;
            ReportUtils.reportDuration(getPageName(), "持续时间", null, time);
            startTime = -1;
        }
    }

    public abstract String getPageName();
}
