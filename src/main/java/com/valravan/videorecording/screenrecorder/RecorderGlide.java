package com.valravan.videorecording.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.k;
import android.view.View;

/**
 * Entry points that return the app's typed request managers.
 */
public final class RecorderGlide {

    /**
     * Each overload casts the manager to GlideRequests, so the app's generated manager must be the
     * one Glide hands out.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) com.bumptech.glide.d_2.b(context);
    }

    public static GlideRequests with(Activity activity) {
        return (GlideRequests) com.bumptech.glide.d_2.a(activity);
    }

    public static GlideRequests with(k fragment) {
        return (GlideRequests) com.bumptech.glide.d_2.a(fragment);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) com.bumptech.glide.d_2.a(view);
    }
}
