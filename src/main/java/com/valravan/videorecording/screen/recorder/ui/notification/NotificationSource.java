/*
 * What a notification source supplies: a click intent and the compact view.
 */
package com.valravan.videorecording.screen.recorder.ui.notification;

import android.content.Intent;
import android.widget.RemoteViews;

interface NotificationSource {
    Intent getIntent();

    RemoteViews createView();
}
