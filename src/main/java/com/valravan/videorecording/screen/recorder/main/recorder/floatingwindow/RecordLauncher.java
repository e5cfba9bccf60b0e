/*
 * Reports a recording start from the floating window, first to three trackers on the calling
 * thread, then on a background thread with the package found in use around that time. The lookup
 * uses usage access when granted and otherwise falls back to a single foreground package.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.report.usage.UsageTracker;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.valravan.videorecording.screen.recorder.utils.RunningAppUtils;
import com.valravan.videorecording.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordLauncher {
    public static void reportStartWithApp(final Context context) {
        RecordActions.reportRecordStart();
        EventReporter.clickRecordStart("record_window");
        UsageTracker.reportStartRec();

        // Only the last entry of the list is reported, and nothing is sent when the list is empty
        // or that entry is null or empty.
        ThreadUtils.execute(() -> {
            // The window is 1000 * 120 ms, the last two minutes; true asks for packages rather
            // than activities.
            final List<String> pkgs = getRecentPackages(context, 1000 * 120, true);
            final String pkg;
            if (pkgs.size() > 0) {
                pkg = pkgs.get(pkgs.size() - 1);
            } else {
                pkg = null;
            }
            if (!TextUtils.isEmpty(pkg)) {
                RecordActions.reportRecordAppStart(pkg);
            }
        });
    }

    private static List<String> getRecentPackages(Context context, int timeBefore, boolean singleTask) {
        List<String> usedApps;
        if (UsageAccessUtils.hasUsageAccess(context)) {
            if (singleTask) {
                usedApps = UsageAccessUtils.getUsedPackages(context, timeBefore);
            } else {
                usedApps = UsageAccessUtils.getUsedActivities(context, timeBefore);
            }
        } else {
            // Without usage access the list holds at most one package, read through the
            // application context rather than the context passed in.
            String pkg = RunningAppUtils.getForegroundPackage(DuRecorderApplication.getAppContext());
            usedApps = new ArrayList<>(1);
            if (pkg != null) {
                usedApps.add(pkg);
            }
        }
        return usedApps;
    }
}
