/*
 * Tracks heads-up windows by id in a process-wide singleton, so a window can be closed from
 * anywhere by its id. Adding a window whose id is already present dismisses and drops the old one
 * first, keeping at most one window per id. Removing an unknown id does nothing.
 */
package com.valravan.videorecording.screen.recorder.main.foreground.headsup;

import com.valravan.videorecording.screen.recorder.ui.HeadsUpFloatingWindow;

import java.util.HashMap;
import java.util.Map;

public class HeadsUpManager {

    private static HeadsUpManager instance;

    private Map<Integer, WindowEntry> windows = new HashMap<>();

    public static HeadsUpManager getInstance() {
        synchronized (HeadsUpManager.class) {
            if (instance == null) {
                instance = new HeadsUpManager();
            }
            return instance;
        }
    }

    public void addWindow(WindowEntry entry) {
        if (windows.get(entry.windowId) != null) {
            removeWindow(entry.windowId);
        }
        windows.put(entry.windowId, entry);
    }

    public void removeWindow(int windowId) {
        if (windows.get(windowId) != null) {
            windows.get(windowId).window.dismiss();
            windows.remove(windowId);
        }
    }

    public static class WindowEntry {
        public HeadsUpFloatingWindow window;
        public int windowId;
    }
}
