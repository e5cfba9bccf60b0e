/*
 * Tells whether an Apache HttpResponse allows byte-range requests: either Accept-Ranges is exactly
 * bytes, or Content-Range starts with bytes, as in bytes 0-99/500.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpHeaderUtils {

    public static boolean acceptsByteRanges(HttpResponse response) {
        String acceptRangeValue = getHeaderValue(response, "Accept-Ranges");
        // TextUtils.equals accepts null, so a missing Accept-Ranges header falls through to the
        // Content-Range check.
        if (TextUtils.equals("bytes", acceptRangeValue)) {
            return true;
        }

        String contentRange = getHeaderValue(response, "Content-Range");
        if (contentRange != null && contentRange.startsWith("bytes")) {
            return true;
        }

        return false;
    }

    public static String getHeaderValue(HttpResponse response, String headerName) {
        // Only the first header with this name is read.
        Header header = response.getFirstHeader(headerName);
        if (header == null) {
            return null;
        }
        return header.getValue();
    }
}
