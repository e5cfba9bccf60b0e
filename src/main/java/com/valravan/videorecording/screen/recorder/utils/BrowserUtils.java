/*
 * Opens a link through a view intent limited to browsable activities, and turns the platform's
 * not-found error into a checked exception the caller must handle.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web page in a browser.
 */
public class BrowserUtils {

    /** Thrown when no browser takes the page. */
    public static class BrowserNotFoundException extends Exception {
        public BrowserNotFoundException(String message) {
            super(message);
        }
    }

    public static void openBrowser(Context context, String url) throws BrowserNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new BrowserNotFoundException("No browser for " + url);
        }
    }
}
