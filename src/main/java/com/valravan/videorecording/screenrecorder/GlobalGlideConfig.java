/*
 * Configures the app's Glide module: bitmaps decode as RGB_565 by default, file descriptors decode
 * through VideoFrameBitmapDecoder, and web URLs load through OkHttp.
 */
package com.valravan.videorecording.screenrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableDecoder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.valravan.videorecording.screen.recorder.main.common.VideoFrameBitmapDecoder;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class GlobalGlideConfig extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // When honoured, RGB_565 stores two bytes per pixel instead of four, so a 1000 by 1000
        // bitmap takes about 2 MB rather than 4 MB, with no alpha.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        Resources resources = context.getResources();
        BitmapPool bitmapPool = glide.getBitmapPool();
        // Prepending puts this decoder ahead of Glide's own decoders for a ParcelFileDescriptor
        // source, so it is tried first.
        registry.prepend("Bitmap", ParcelFileDescriptor.class, Bitmap.class,
                new VideoFrameBitmapDecoder(bitmapPool));
        // The drawable path wraps the bitmap from a second VideoFrameBitmapDecoder in a
        // BitmapDrawable using the app's resources, sharing the same bitmap pool.
        registry.prepend("BitmapDrawable", ParcelFileDescriptor.class, BitmapDrawable.class,
                new BitmapDrawableDecoder<>(resources, bitmapPool, new VideoFrameBitmapDecoder(bitmapPool)));
        // Pictures of the web load through OkHttp with the app's host setting, as its API calls do.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(
                new OkHttpClient.Builder().addInterceptor(new BackendHost()).build()));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide then does not look for module declarations in the manifest, so only this module's
        // settings apply.
        return false;
    }
}
