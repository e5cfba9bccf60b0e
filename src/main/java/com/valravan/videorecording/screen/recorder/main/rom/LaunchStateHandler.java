/*
 * Contract for the per-device permission helpers: detecting the ROM, checking and opening
 * permission settings, choosing the overlay window type, and guiding the user to grant the
 * overlay.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;

public interface LaunchStateHandler {
    boolean isSupported();


    boolean checkPermission(Context context, String permission);

    boolean openPermissionSettings(Context context);

    int getOpCode(Context context);

    long getDelay();

    void openOverlayRequest(Context context, String from);

    boolean checkOverlayOp(Context context);

    String getName();

    boolean needsOverlayGuide(Context context);

   void openOverlayGuide(Context context);

}
