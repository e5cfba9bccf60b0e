/*
 * Times up to count numbered intervals by uptime, with one lock over start, stop and total so that
 * threads can share an instance. For example, start(0) at 1000 ms and stop(0) at 1250 ms returns
 * 250 and adds it to total(0).
 */
package com.daldato.library.crypto.util;

import android.os.SystemClock;

/**
 * A set of numbered stop watches that also keep the total time measured by each.
 */
public class StopWatch {

    private final long[] started;
    private final long[] totals;

    public StopWatch(int count) {
        started = new long[count];
        totals = new long[count];
    }

    public synchronized void start(int index) {
        started[index] = SystemClock.uptimeMillis();
    }

    /**
     * Returns the milliseconds since the matching start and adds them to the total.
     */
    public synchronized long stop(int index) {
        // Without an earlier start at this index, the start time is 0, so the duration is the
        // whole uptime.
        long duration = SystemClock.uptimeMillis() - started[index];
        totals[index] += duration;
        return duration;
    }

    public synchronized long total(int index) {
        return totals[index];
    }
}
