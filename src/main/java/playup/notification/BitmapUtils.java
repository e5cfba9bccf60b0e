/*
 * Gets a Bitmap in one of two ways: by decoding a bundled resource by id, or by downloading and
 * decoding a url on the current thread. Both return null when decoding fails, and the download
 * also returns null when opening or reading the connection throws.
 */
package playup.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the notification's pictures; null when one can't be had.
 */
class BitmapUtils {

    static Bitmap fromResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Downloads on the calling thread.
     */
    static Bitmap fromUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The connection is released after the stream closes, whether decoding worked or
                // not.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
