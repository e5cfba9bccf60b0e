/*
 * Glide video decoder that first asks ThumbnailGrabber for a frame at time 0 at the requested
 * size, read from the file descriptor. If that returns null, it falls back to Glide's own
 * VideoBitmapDecoder; otherwise it wraps the frame for Glide's bitmap pool.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.valravan.videorecording.screen.recorder.media.ThumbnailGrabber;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoFrameBitmapDecoder extends VideoBitmapDecoder {

	/**
	 * Kept so a successful frame can be wrapped in a BitmapResource tied to Glide's pool.
	 */
	private final BitmapPool	bitmapPool;

    public VideoFrameBitmapDecoder(BitmapPool bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(ParcelFileDescriptor resource, int outWidth, int outHeight, Options options) throws IOException {

        FileDescriptor fileDescriptor = resource.getFileDescriptor();
        Bitmap result	= ThumbnailGrabber.extractThumbnail(fileDescriptor, 0, outWidth, outHeight);
        
        if (result == null) {
            return super.decode(resource, outWidth, outHeight, options);
        } else {
            // The descriptor is closed here only on success; on the fallback path the superclass
            // receives it still open.
            resource.close();
            return BitmapResource.obtain(result, bitmapPool);
        }
    }

}
