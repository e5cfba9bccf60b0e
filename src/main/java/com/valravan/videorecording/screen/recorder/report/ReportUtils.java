/*
 * A static front for reporting that forwards to a ReportManager stored by init(Context). init must
 * run first, because every method that reaches the manager dereferences the static field and
 * throws NullPointerException while it is null. The deprecated helpers keep older argument lists
 * but pass on only some of their arguments. reportEventWithBundle converts a Bundle to JSON before
 * forwarding it.
 */
package com.valravan.videorecording.screen.recorder.report;

import android.content.Context;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.report.pasta.ReportManager;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {
    private static ReportManager manager;

    public static void init(Context context) {
        manager = ReportManager.getInstance(context);
    }

    public static void reportDau(){
        // Sends the "dau" event and then reportStart, in that order, before queuing work on
        // ThreadUtils.
        manager.reportDrecEvent("dau", null);
        manager.reportStart();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void reportEvent(String name){
        manager.reportDrecEvent(name, null);
    }

    public static void reportError(final Throwable throwable){
        logError(null, throwable);
    }

    public static void logError(final String msg,final Throwable throwable) {
        ThreadUtils.execute(new Runnable(){
            @Override
            public void run() {
                Throwable t = throwable;
            }

        });
    }

    @Deprecated
    public static void reportKeyValue(String eventName,String moduleName, String paramName){
        // moduleName and paramName become reportDrecEvent's two arguments; eventName is not passed
        // on.
        manager.reportDrecEvent(moduleName, paramName);
    }

    @Deprecated
    public static void reportKeyValueFlagged( String category, String itemName, String itemValue, boolean status) {
        manager.reportDrecEvent(itemName, itemValue);
    }

    /**
     * @param bundle Bundle of event-relative information
     */
    public static void reportEventWithBundle(String eventName, Bundle bundle){
        JSONObject object = new JSONObject();
        // putOpt skips entries whose value is null; a value that JSON rejects, such as a
        // non-finite number, is logged and skipped so the other keys still go through. A null
        // bundle throws here.
        for (String key : bundle.keySet()) {
            try {
                object.putOpt(key, bundle.get(key));
            } catch (JSONException e) {
                Logger.fail("report error", e);
            }
        }
        manager.reportEvent(eventName,object);
    }

    @Deprecated
    public static void reportCounter(final String category,final String paramName,final String timeStamp){
        manager.reportDrecJson(paramName, timeStamp);
    }

    @Deprecated
    public static void reportDuration(final String event, final String stage, final String moduleName, final long value) {
        manager.reportDrecValue(stage, moduleName, value);
    }


}
