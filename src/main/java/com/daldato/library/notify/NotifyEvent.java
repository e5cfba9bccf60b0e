/*
 * Immutable pair of an event key and the notify item id it concerns; DownloadRunnable dispatches
 * one with DOWNLOAD_FINISHED after saving a task.
 */
package com.daldato.library.notify;

/**
 * An event of the notify library, dispatched to the listeners registered under its key.
 */
public class NotifyEvent {

    /**
     * Key of the event sent when a download of a notify item ends, successfully or not.
     */
    public static final String DOWNLOAD_FINISHED = "download_finished";

    public final String key;
    public final String notifyId;

    public NotifyEvent(String key, String notifyId) {
        this.key = key;
        this.notifyId = notifyId;
    }
}
