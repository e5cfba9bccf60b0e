/*
 * Abstracts where permission requests come from: the context to use, a way to start an intent with
 * a request code, and the rationale check.
 */
package com.valravan.videorecording.screenrecorder.base.andpermission.source;

import android.content.Context;
import android.content.Intent;

public abstract class PermissionSource {
    public abstract Context getContext();

    public abstract void startIntent(Intent intent, int requestCode);

    public abstract boolean shouldShowRationale(String permission);
}
