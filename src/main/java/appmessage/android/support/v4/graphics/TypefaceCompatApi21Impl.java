/*
 * Builds a Typeface for API 21 and later from a list of font results. The inherited findBestInfo
 * picks the best match for the style, and its content URI is opened read-only. getFile maps the
 * descriptor back to a path through /proc/self/fd. A readable regular file is loaded directly;
 * otherwise the descriptor's bytes go through the base class's input-stream path.
 */
package appmessage.android.support.v4.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import appmessage.android.support.annotation.NonNull;
import appmessage.android.support.annotation.RequiresApi;
import appmessage.android.support.annotation.RestrictTo;
import appmessage.android.support.v4.provider.FontsContractCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implementation of Typeface compat methods for API 21 and above.
 */
@RequiresApi(21)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TypefaceCompatApi21Impl extends TypefaceCompatBaseImpl {
    private static final String TAG = "TypefaceCompatApi21Impl";

    /**
     * Returns null when the link target is not a regular file, such as a pipe or socket, or when
     * readlink or stat fails, so the caller falls back to streaming.
     */
    private File getFile(ParcelFileDescriptor fd) {
        try {
            final String path = Os.readlink("/proc/self/fd/" + fd.getFd());
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                return new File(path);
            }
            return null;
        } catch (ErrnoException e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            @NonNull FontsContractCompat.FontInfo[] fonts, int style) {
        if (fonts.length < 1) {
            return null;
        }
        final FontsContractCompat.FontInfo bestFont = findBestInfo(fonts, style);
        final ContentResolver resolver = context.getContentResolver();
        // try-with-resources closes the descriptor after either load path, and an IOException from
        // opening or reading returns null.
        try (ParcelFileDescriptor pfd =
                resolver.openFileDescriptor(bestFont.getUri(), "r", cancellationSignal)) {
            final File file = getFile(pfd);
            if (file != null && file.canRead()) {
                return Typeface.createFromFile(file);
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                return super.createFromInputStream(context, fis);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
