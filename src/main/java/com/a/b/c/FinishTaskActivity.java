/*
 * Closes the whole task on creation: finishAffinity finishes this activity and those below it with
 * the same affinity, and any exception is printed.
 */
package com.a.b.c;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * 用来关闭task
 *
 */
public class FinishTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityCompat.finishAffinity(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
