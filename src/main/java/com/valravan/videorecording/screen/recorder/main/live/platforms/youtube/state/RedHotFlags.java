/*
 * Keeps the "new" markers for the live tool tabs and latency sub-tabs in the "sp_youtube_red_hot"
 * preferences. When the class is first used, its static block records every
 * ToolItemFactory.ToolItemAction name and every LatencyPresenter.LatencyType name. Any name not
 * seen before raises an aggregate flag for its group. The UI reads an aggregate flag through
 * hasNewTabs or hasNewSubTabs and lowers it with the matching clear method. The per-name keys are
 * only ever added, so each name raises its group's flag once per install.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.LatencyPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.ToolItemFactory;

/**
 * Flags newly added tabs and sub-tabs so they can be marked as new.
 */

public class RedHotFlags {
    private static SharedPreferences prefs;

    static {
        Context context = DuRecorderApplication.getAppContext();
        prefs = context.getSharedPreferences("sp_youtube_red_hot", Context.MODE_PRIVATE);

        ToolItemFactory.ToolItemAction[] tools = ToolItemFactory.ToolItemAction.values();
        String[] actions = new String[tools.length];
        for (int i = 0; i < tools.length; i++) {
            actions[i] = tools[i].toString();
        }
        flagNewTabs(actions);

        LatencyPresenter.LatencyType[] latencies = LatencyPresenter.LatencyType.values();
        String[] latencyTypes = new String[latencies.length];
        for (int i = 0; i < latencies.length; i++) {
            latencyTypes[i] = latencies[i].toString();
        }
        flagNewSubTabs(latencyTypes);
    }

    /**
     * Example: on a first run with actions A and B, both "k_nltp_A" and "k_nltp_B" are added and
     * "k_sltbrd" becomes true. After clearNewTabs, a later build that adds C sets the flag true
     * again because only C's key is missing.
     */
    private static void flagNewTabs(String[] tabs) {
        SharedPreferences.Editor editor = prefs.edit();
        // With no tabs, nothing can be new, so an existing aggregate flag is turned off. If the
        // flag was never written, it is left absent.
        if (tabs.length == 0) {
            if (prefs.contains("k_sltbrd")) {
                editor.putBoolean("k_sltbrd", false);
            }

        } else {
            boolean newTabs = false;
            for (String tab : tabs) {
                // Only whether the key exists matters; the stored true value is never read.
                if (!prefs.contains("k_nltp_" + tab)) {
                    editor.putBoolean("k_nltp_" + tab, true);
                    newTabs = true;
                }
            }

            if (newTabs) {
                editor.putBoolean("k_sltbrd", true);
            }
        }
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // later hasNewTabs sees them.
        editor.apply();
    }

    public static boolean hasNewTabs() {
        return prefs.getBoolean("k_sltbrd", false);
    }

    public static void clearNewTabs() {
        prefs.edit().putBoolean("k_sltbrd", false).apply();
    }

    /**
     * Follows the same logic as flagNewTabs, using the "k_nlsp_" per-name keys and the "k_slsbrd"
     * aggregate flag.
     */
    private static void flagNewSubTabs(String[] tabs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (tabs.length == 0) {
            if (prefs.contains("k_slsbrd")) {
                editor.putBoolean("k_slsbrd", false);
            }

        } else {
            boolean newSubTabs = false;
            for (String subTab : tabs) {
                if (!prefs.contains("k_nlsp_" + subTab)) {
                    editor.putBoolean("k_nlsp_" + subTab, true);
                    newSubTabs = true;
                }
            }

            if (newSubTabs) {
                editor.putBoolean("k_slsbrd", true);
            }
        }

        editor.apply();
    }

    public static boolean hasNewSubTabs() {
        return prefs.getBoolean("k_slsbrd", false);
    }

    public static void clearNewSubTabs() {
        prefs.edit().putBoolean("k_slsbrd", false).apply();
    }
}
