/*
 * Singleton that forwards notify events to the listeners registered under the event's key. It is a
 * listener itself, so it can sit wherever one is expected. The key map has its own lock and each
 * listener list has another. A key's list is made on first add and dropped once its last listener
 * is removed.
 */
package com.daldato.library.notify.download;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.daldato.library.notify.AppContext.NotifyListener;
import com.daldato.library.notify.NotifyEvent;

public class NotifyDispatcher implements NotifyListener {
    private static NotifyDispatcher instance;

    /**
     * LinkedHashMap is not thread-safe, so every read or write below happens under a lock on this
     * map.
     */
    private Map<String, CopyOnWriteArrayList<NotifyListener>> listenersByKey = new LinkedHashMap<String, CopyOnWriteArrayList<NotifyListener>>();

    private NotifyDispatcher() {

    }

    public static synchronized NotifyDispatcher getInstance() {
        if (instance == null) {
            instance = new NotifyDispatcher();
        }
        return instance;
    }

    public boolean addListener(String key, NotifyListener listener) {
        // A null listener or a null or empty key is rejected with false.
        if (listener == null || TextUtils.isEmpty(key)) {
            return false;
        }
        CopyOnWriteArrayList<NotifyListener> listeners = null;
        synchronized (listenersByKey) {
            listeners = listenersByKey.get(key);
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<NotifyListener>();
                listenersByKey.put(key, listeners);
            }
        }
        // The duplicate check and the add share one lock, so the same listener is never added
        // twice under a key; a second add returns false.
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return false;
            }

            return listeners.add(listener);
        }
    }

    public boolean removeListener(String key, NotifyListener listener) {
        if (listener == null || TextUtils.isEmpty(key)) {
            return false;
        }
        CopyOnWriteArrayList<NotifyListener> listeners = null;
        synchronized (listenersByKey) {
            listeners = listenersByKey.get(key);
            if (listeners == null) {
                return false;
            }
        }
        synchronized (listeners) {
            boolean removed = listeners.remove(listener);
            // An emptied list is removed so that keys with no listeners do not pile up in the map.
            if (listeners.isEmpty()) {
                synchronized (listenersByKey) {
                    listenersByKey.remove(key);
                }
            }

            return removed;
        }
    }

    @Override
    public void dispatch(NotifyEvent e) {
        // A null event is ignored, and an event whose key has no list returns without doing
        // anything.
        if (e == null) {
            return;
        }

        CopyOnWriteArrayList<NotifyListener> listeners = null;
        synchronized (listenersByKey) {
            listeners = listenersByKey.get(e.key);
            if (listeners == null) {
                return;
            }
        }

        // Holding the list lock for the whole loop makes adds and removes on this key from other
        // threads wait until every listener has returned.
        synchronized (listeners) {
            for (NotifyListener listener : listeners) {
                if (listener != null) {
                    listener.dispatch(e);
                }
            }
        }
    }
}
