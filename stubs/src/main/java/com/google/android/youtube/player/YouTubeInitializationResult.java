/*
 * Stand-in for the YouTube Android Player API, which no registry serves and which needs the YouTube app:
 * only the members that the app calls, under the names it calls them. There is no YouTube service here,
 * so a player view never initializes: it reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

/** How an attempt to initialize a player ended. */
public enum YouTubeInitializationResult {
    /**
     * The API's enum also has isUserRecoverableError and getErrorDialog; not here.
     */
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE
}
