/*
 * Turns an ANR or a crash into one exception that carries the recording time, read from
 * RecordService when the report is made, and passes it to CrashReporter.handleError. The
 * application is kept only to look up the RecordService instance.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.Application;

import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;

import java.util.Map;

final class CrashListener {
	
	final Application app;

	CrashListener(final Application application){
		app = application;
	}
	
	public void onAnr(Map<String, Object> map) {
        // The message carries the recorded time at the moment of the ANR.
        Exception e = new ExceptionUtil.InterruptedException("screen record interrupted by anr at "+ RecordService.getInstance(app).getRecordTime());
        // A null map reports the ANR with no cause.
        if(map != null) {
            // errorOriLine takes priority over errorLine, and only one of them becomes the cause.
            if(map.get("errorOriLine") != null) {
                e.initCause(new Exception("errorOriLine:" + map.get("errorOriLine").toString()));
            }else if(map.get("errorLine") != null) {
                e.initCause(new Exception("errorLine:" + map.get("errorLine").toString()));
            }
      }
        CrashReporter.handleError(e);
    }

    public void onCrash(Thread t, Throwable e) {
        // The crash is kept as the cause of the reported exception.
        CrashReporter.handleError(new ExceptionUtil.InterruptedException("screen record interrupted by crash at "+RecordService.getInstance(app).getRecordTime(), e));
    }
};
