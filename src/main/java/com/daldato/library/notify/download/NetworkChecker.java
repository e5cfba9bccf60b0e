/*
 * Queried by DownloadRunnable: roaming blocks a download, and getMaxFileSize caps both the
 * announced length and the bytes read.
 */
package com.daldato.library.notify.download;

/**
 * Limits that a download checks against the network it runs on.
 */
public interface NetworkChecker {

    boolean isRoaming();

    Long getMaxFileSize();

    Long getMaxDuration();
}
