/*
 * Announces a change in VIP status through a local broadcast and then stores the new state in
 * LiveToolsPrefs.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screenrecorder.member.MemberStatsResponse;

public class VipStatusNotifier {

    public static void notifyStatusChanged(MemberStatsResponse.MemberStats memberStats) {
        // A null stats object does nothing, so no broadcast is sent and nothing is stored.
        if (memberStats == null) return;
        // This must be read before setVipStatus runs below, so that the broadcast carries the
        // previous level as "status_old".
        int oldStatus = LiveToolsPrefs.getVipStatus();
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.VIP_REQUEST_STATUS_CHANGED");
        intent.putExtra("status", memberStats.level);
        intent.putExtra("status_old", oldStatus);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);

        LiveToolsPrefs.setVipStatus(memberStats.level);
        // lastSeenTime is added to the current time in milliseconds. For example, a current time
        // of 1,000,000 and a lastSeenTime of 5000 store 1,005,000.
        LiveToolsPrefs.setVipRejectTimestamp(System.currentTimeMillis() + memberStats.lastSeenTime);
    }
}
