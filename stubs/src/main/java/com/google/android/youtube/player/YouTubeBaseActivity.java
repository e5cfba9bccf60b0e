/*
 * Stand-in for the YouTube Android Player API, which no registry serves and which needs the YouTube app:
 * only the members that the app calls, under the names it calls them. There is no YouTube service here,
 * so a player view never initializes: it reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts player views. */
public class YouTubeBaseActivity extends Activity {
}
