/*
 * Reports a daily-active event in onCreate and finishes at once, showing no layout of its own.
 */
package com.valravan.videorecording.screen.recorder.main.scene.shortcut;

import android.app.Activity;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class ScreenRecordProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ReportUtils.reportDau();

        finish();
    }
}
