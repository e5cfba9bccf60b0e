/*
 * Combines several flags into one that reads true only when every member flag is true, so an empty
 * set reads true.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CompositeFlag extends ObservableFlag {
    private Set<ObservableFlag> flags;

    public CompositeFlag(ObservableFlag... flags) {
        super();
        // Duplicates collapse in the set, and the set cannot change after construction.
        this.flags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(flags)));
    }

    @Override
    public boolean getState() {
        for (ObservableFlag flag : flags) {
            if (!flag.getState()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addListener(Listener listener) {
        // Listeners are forwarded to each member, so a change calls back with the member flag, not
        // with this composite.
        for (ObservableFlag flag : flags) {
            flag.addListener(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        for (ObservableFlag flag : flags) {
            flag.removeListener(listener);
        }
    }
}
