/*
 * Persists download tasks as serialized strings in the "config" section of the "notify_items"
 * key-value store, keyed by each task's id. saveItem writes, loadItem reads back and deserializes,
 * and clearAll empties the whole section.
 */
package com.daldato.library.notify.items;

import android.text.TextUtils;

import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.download.DownloadTask;
import com.daldato.library.notify.keys.NotifyKeys;
import com.daldato.library.store.prefs.KeyValueSection;
import com.daldato.library.store.prefs.KeyValueStore;

public class NotifyItemStore {
    private static KeyValueStore itemsStore = KeyValueStore.open(AppContext.getContext(), "notify_items", NotifyKeys.getItemsKey());
    private static KeyValueSection configStore = itemsStore.getSection("config");


    public static boolean saveItem(DownloadTask item) {
        if (item == null) {
            return false;
        }
        String id = item.id;
        String data = item.serialize();
        return configStore.put(id, data);
    }

    public static DownloadTask loadItem(String id) {
        String dataString = configStore.get(id, null);
        // A missing id returns the null default, so absent and empty entries both yield null
        // without any deserialization attempt.
        if (TextUtils.isEmpty(dataString)) {
            return null;
        }
        return DownloadTask.deserialize(dataString);
    }

    public static void clearAll() {
        configStore.clear();
    }
}
