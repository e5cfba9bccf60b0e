/*
 * On creation it reads the "id" string extra; when that is missing or empty, it finishes this
 * activity and the same-affinity activities beneath it, otherwise it stays open with no content
 * set.
 */
package com.a.b.c;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

/**
 * 没有传入id时关闭task
 *
 */
public class TaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            ActivityCompat.finishAffinity(this);
        }
    }
}
