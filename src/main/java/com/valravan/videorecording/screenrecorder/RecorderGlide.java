/*
 * Static shortcuts that call Glide.with for a context, activity, fragment activity or view and
 * cast the manager to GlideRequests so callers get the app's typed requests.
 */
package com.valravan.videorecording.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Entry points that return the app's typed request managers.
 */
public final class RecorderGlide {

    public static GlideRequests with(Context context) {
        // The cast throws ClassCastException if Glide was not set up to return GlideRequests.
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
