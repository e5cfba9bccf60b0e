/*
 * Logs analytics events by routing each public call to sendEvent with a category ("show" or
 * "click") and a type code. logShowOnce sends each show event id at most once per process, using a
 * static set that is created on first use.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.report;

import java.util.HashSet;
import java.util.Set;

/**
 * 埋点工具类
 */
public class AnalyticsLogger {

    /**
     * Keyed by eventId alone, so a repeat show with a different expId is also skipped.
     */
    private static Set<String> sShowSet;

    /** 事件类型：show */
    private static final int ACT = 1;
    /** 事件类型：click */
    private static final int DEL = 2;
    /** 事件类型：另一种 click */
    private static final int ADD = 3;
    /** 事件类型：特殊 show */
    private static final int ACTIVE = 4;

    /**
     * 统一发送埋点
     */
    private static void sendEvent(String analyticsId, int eventType, String eventId, String value) {
    }

    /** 重载：值为 long */
    private static void sendEvent(String analyticsId, int eventType, String eventId, long value) {
    }

    /**
     * 带 Set 去重的曝光埋点
     */
    public static void logShowOnce(String eventId, String expId) {
        if (sShowSet == null) {
            sShowSet = new HashSet<>();
        }
        // For example, logShowOnce("a", "x") sends, and then logShowOnce("a", "y") returns here.
        if (sShowSet.contains(eventId)) {
            return;
        }
        sShowSet.add(eventId);
        sendEvent("show", ACT, eventId, expId);
    }

    /**
     * 带实验ID的点击埋点
     */
    public static void logClick(String eventId, String expId) {
        sendEvent("click", DEL, eventId, expId);
    }

    /**
     * 带实验ID的另一种点击埋点
     */
    public static void logSecondaryClick(String eventId, String expId) {
        // Shares the "click" category with logClick and is told apart only by the ADD type code
        // instead of DEL.
        sendEvent("click", ADD, eventId, expId);
    }

    /**
     * 特殊 show 埋点（带 long 值）
     */
    public static void logShowWithValue(String eventId, long value) {
        // Uses the long overload of sendEvent with the ACTIVE type and no dedup.
        sendEvent("show", ACTIVE, eventId, value);
    }
}
