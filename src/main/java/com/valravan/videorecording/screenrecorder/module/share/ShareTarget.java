/*
 * Holds one share destination: the activity to launch, its label, icon and reporting channel, plus
 * sort keys. Natural order puts lower rank first and, within a rank, the more recently used target
 * first.
 */
package com.valravan.videorecording.screenrecorder.module.share;

import android.graphics.drawable.Drawable;

public class ShareTarget implements Comparable {
    public String packageName;
    public String activityName;
    public String label;
    public Drawable icon;
    public String channel;
    public long lastUseTime;
    public int rank;
    // marks the "more" entry that expands the list
    public boolean isMore;

    @Override
    public int compareTo(Object o) {
        return compareRank((ShareTarget) o);
    }

    public int compareRank(ShareTarget o2) {
        if (this.rank == o2.rank) {
            if (this.lastUseTime == o2.lastUseTime) {
                return 0;
            }
            return this.lastUseTime > o2.lastUseTime ? -1 : 1;
        }

        // Equal ranks returned above, so <= here acts as <.
        return this.rank <= o2.rank ? -1 : 1;
    }
}
