package com.valravan.videorecording.screenrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.c.b.a.e_2;
import com.bumptech.glide.i_2;
import com.valravan.videorecording.screen.recorder.main.common.VideoFrameBitmapDecoder;

public class GlobalGlideConfig extends com.bumptech.glide.e.a_2 {
    @Override
    public void a(Context context, com.bumptech.glide.e_2 builder) {
        // Every load defaults to RGB_565, which uses half the memory of ARGB_8888 for images
        // without transparency.
        builder.a(new com.bumptech.glide.g.d_2().a(com.bumptech.glide.c.b_2.PREFER_RGB_565));
    }

    @Override
    public void a(Context context, com.bumptech.glide.d_2 glide, i_2 registry) {
        Resources resources = context.getResources();
        e_2 bitmapPool = glide.a();
        // Lets Glide decode a ParcelFileDescriptor into a Bitmap through VideoFrameBitmapDecoder,
        // sharing the Glide bitmap pool.
        registry.b("Bitmap", ParcelFileDescriptor.class, Bitmap.class,
                new VideoFrameBitmapDecoder(bitmapPool));
        // Same source and decoder, wrapped so the result is a BitmapDrawable built from app
        // resources.
        registry.b("BitmapDrawable", ParcelFileDescriptor.class, BitmapDrawable.class,
                new com.bumptech.glide.c.d.a.a_2(resources, bitmapPool, new VideoFrameBitmapDecoder(bitmapPool)));
    }

    @Override
    public boolean c() {
        // Returning false here is a fixed part of this configuration.
        return false;
    }
}
