/*
 * Boolean state that notifies its listeners only when the value actually changes; the constructor
 * seeds it from initialState, which subclasses override.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObservableFlag {
    private final List<Listener> listeners;
    private final AtomicBoolean state;

    ObservableFlag() {
        listeners = new ArrayList<>(2);
        // initialState runs during construction, before subclass fields are set, so overrides must
        // not depend on them.
        state = new AtomicBoolean(initialState());
    }

    public boolean initialState() {
        return false;
    }

    public void setState(boolean newState) {
        // compareAndSet from the opposite value succeeds only on a real change, so setting the
        // current value again notifies nobody; each listener receives this flag.
        if (state.compareAndSet(!newState, newState)) {
            for (Listener listener : listeners) {
                listener.onChanged(this);
            }
        }
    }

    public boolean getState() {
        return state.get();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onChanged(ObservableFlag flag);
    }
}
