/*
 * Builds a ViewPager over the path list in onCreateView, backed by a PreviewPagerAdapter, and
 * opens it at the start position without animation. Position changes flow from the pager's page
 * listener into currentPosition and on to the host's PageListener, after the adapter's playing
 * item is reset. The click and page listeners may be set before or after the view exists; the
 * click listener is kept and handed to the adapter once the adapter is made.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.PreviewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through pictures and GIFs full screen with a {@link PreviewPagerAdapter}, starting at a
 * given position; tells its host which page shows and hands on taps on the content.
 */
public class MediaPreviewFragment extends Fragment {

    public interface PageListener {
        void onPageSelected(int position);
    }

    /**
     * Starts empty so a fragment made without newInstance still has a list; newInstance puts the
     * caller's own list in its place, not a copy.
     */
    private List<String> paths = new ArrayList<>();
    private int currentPosition;
    private ViewPager viewPager;
    private PreviewPagerAdapter adapter;
    /**
     * Kept in a field so a listener set before onCreateView still reaches the adapter once it
     * exists.
     */
    private View.OnClickListener contentClickListener;
    private PageListener pageListener;

    public static MediaPreviewFragment newInstance(List<String> paths, int currentPosition) {
        MediaPreviewFragment fragment = new MediaPreviewFragment();
        fragment.paths = paths;
        fragment.currentPosition = currentPosition;
        return fragment;
    }

    public void setContentClickListener(View.OnClickListener listener) {
        contentClickListener = listener;
        // Before onCreateView there is no adapter, so the listener waits in the field until
        // onCreateView passes it on.
        if (adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public List<String> getPaths() {
        return paths;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /** Leaves the preview; then runs onClosed. */
    public void close(Runnable onClosed) {
        // With no adapter or context nothing is reset, but onClosed still runs.
        if (adapter != null && getContext() != null) {
            adapter.resetPlayingItem(getContext());
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        viewPager = new ViewPager(inflater.getContext());
        adapter = new PreviewPagerAdapter(paths);
        // The adapter learns the start page before it is attached to the pager.
        adapter.setCurrentPosition(currentPosition);
        adapter.setOnItemClickListener(contentClickListener);
        viewPager.setAdapter(adapter);
        // Passing false jumps straight to the page without scrolling; the page change listener is
        // only added afterwards, so this jump reports nothing through it.
        viewPager.setCurrentItem(currentPosition, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A video playing on the page left behind is stopped.
                adapter.resetPlayingItem(viewPager.getContext());
                currentPosition = position;
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }
        });
        // The first page is reported here because the listener above missed the jump; the bound
        // check keeps an empty list, or a start position past its end, from being reported.
        if (pageListener != null && currentPosition < paths.size()) {
            pageListener.onPageSelected(currentPosition);
        }
        return viewPager;
    }
}
