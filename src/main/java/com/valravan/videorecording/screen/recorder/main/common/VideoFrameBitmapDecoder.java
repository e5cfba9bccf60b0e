package com.valravan.videorecording.screen.recorder.main.common;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.c.b.s;
import com.bumptech.glide.c.d.a.t;
import com.valravan.videorecording.screen.recorder.media.ThumbnailGrabber;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoFrameBitmapDecoder extends t {

	private final com.bumptech.glide.c.b.a.e_2	bitmapPool;

    public VideoFrameBitmapDecoder(com.bumptech.glide.c.b.a.e_2 bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public s<Bitmap> a(ParcelFileDescriptor resource, int outWidth, int outHeight, com.bumptech.glide.c.j options) throws IOException {

        FileDescriptor fileDescriptor = resource.getFileDescriptor();
        // Tries to grab the frame at time 0 at the requested size, falling back to the default
        // decoder when that fails.
        Bitmap result	= ThumbnailGrabber.extractThumbnail(fileDescriptor, 0, outWidth, outHeight);
        
        if (result == null) {
            return super.a(resource, outWidth, outHeight, options);
        } else {
            // On success the descriptor is closed here, because the fallback path that would
            // otherwise handle it is not taken.
            resource.close();
            return com.bumptech.glide.c.d.a.e_2.a(result, bitmapPool);
        }
    }

}
