/*
 * Receives the permissions and a request code as intent extras and shows the system prompt once.
 * It reduces the grant results to one boolean and hands it back to PermissionRequester under the
 * same request code, then finishes.
 */
package com.valravan.videorecording.screenrecorder.module.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A window-less activity that shows the system permission prompt for PermissionRequester, so that
 * services and other non-activity contexts can ask too.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_REQUEST_CODE = "request_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first start asks; a re-created activity waits for the pending answer.
        if (savedInstanceState == null) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            // A missing request code extra becomes 0, a code with no pending callback, since
            // PermissionRequester's codes start at 1.
            requestPermissions(permissions, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled prompt gives no results, which counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // Every result must be granted: for two permissions with one denied, granted ends
            // false.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The permission list is read again from the starting intent, so PermissionRequester's
        // storage check sees exactly what was asked for.
        PermissionRequester.onRequestResult(getApplicationContext(), requestCode,
                getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), granted);
        finish();
    }
}
