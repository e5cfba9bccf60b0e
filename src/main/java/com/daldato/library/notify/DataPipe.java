/*
 * Fetches configuration text per category id from the host registered under "data" and caches the
 * latest text in the private "data_pipe" preferences, keyed by category id. register runs one
 * fetch on a new thread and hands any result to the listener. getData reads back what the last
 * successful fetch stored, so it returns null until one has finished.
 */
package com.daldato.library.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.daldato.dxservice.core.ServiceCore;

import java.io.IOException;

/**
 * Configuration data by category id from the "data" service: each registration fetches its
 * category once in the background, keeps the latest data and hands it to the listener.
 */
public class DataPipe {

    public interface DataListener {
        void onDataArrived(String cateId, String data);
    }

    private static SharedPreferences prefs() {
        return ServiceCore.getContext().getSharedPreferences("data_pipe", Context.MODE_PRIVATE);
    }

    public static void register(final String cateId, final DataListener listener) {
        // A thread of its own, as a slow network must not hold up the shared executor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null result keeps the earlier stored value and skips the listener. It comes
                // from a missing host, an I/O failure or an empty reply.
                String data = fetch(cateId);
                if (data != null) {
                    // The value is stored before the listener runs, so getData called inside
                    // onDataArrived already returns it. The listener runs on the "data-pipe"
                    // thread, not the main thread.
                    prefs().edit().putString(cateId, data).apply();
                    listener.onDataArrived(cateId, data);
                }
            }
        }, "data-pipe").start();
    }

    /**
     * The latest data of the category, or null when none has arrived.
     */
    public static String getData(String cateId) {
        return prefs().getString(cateId, null);
    }

    /**
     * Null when no data service is configured, or the fetch fails or is empty.
     */
    static String fetch(String cateId) {
        String host = ServiceCore.getHost("data");
        if (host == null) {
            return null;
        }
        try {
            // The category id becomes the "cate" query parameter of the host URI; for id "7" the
            // request goes to the host with "?cate=7" appended.
            String data = AppContext.get(Uri.parse(host).buildUpon()
                    .appendQueryParameter("cate", cateId).build().toString());
            // An empty reply counts as no data, so it never overwrites stored text.
            return data.isEmpty() ? null : data;
        } catch (IOException e) {
            return null;
        }
    }
}
