/*
 * Static registry that passes a live session state on to listeners as onLiving, onPaused or
 * onStopped callbacks. The list is created on the first addListener, skips a listener already
 * present by equals, and is set back to null once the last one is removed.
 */
package com.valravan.videorecording.screen.recorder.main.live.common;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;

import java.util.ArrayList;
import java.util.List;

public class LiveStateRegistry {

    private static List<LiveStateListener> listeners;

    public static void addListener(LiveStateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(LiveStateListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            listeners = null;
        }
    }

    public static void dispatchState(BaseLiveSession.LiveState state) {
        notifyListeners(state);
    }

    /**
     * Nothing happens with no listeners; a state other than LIVING, PAUSED or STOPPED, including
     * null, calls no callback, though the loop still runs.
     */
    private static void notifyListeners(BaseLiveSession.LiveState state) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (LiveStateListener listener : listeners) {
            if (state == BaseLiveSession.LiveState.LIVING) {
                listener.onLiving();
            } else if (state == BaseLiveSession.LiveState.PAUSED) {
                listener.onPaused();
            } else if (state == BaseLiveSession.LiveState.STOPPED) {
                listener.onStopped();
            }
        }
    }

    public interface LiveStateListener {

        void onLiving();

        void onPaused();

        void onStopped();
    }
}
