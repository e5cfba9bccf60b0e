/*
 * Relays a consent intent and turns its outcome into exactly one broadcast. fromSource packs the
 * consent intent and the caller's tag into extras. onCreate launches the consent intent for a
 * result, and every path ends in sendResult, which broadcasts and then finishes.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;

/**
 * Asks for the YouTube permission that a call was refused for and answers with a "LIVE_AUTH"
 * local broadcast: "from" names the screen that asked, "auth_result" tells whether it was
 * granted. The consent screen is the intent that the refusal carried; without one there is
 * nothing to ask, and the permission is not granted.
 */
public class YoutubeAuthorizationActivity extends QuitBroadcastActivity {
    private String from;

    public static void fromSource(Context context, Intent authIntent, String from) {
        Intent intent = new Intent(context, YoutubeAuthorizationActivity.class);
        intent.putExtra("auth_intent", authIntent);
        intent.putExtra("from", from);
        // A non-Activity context such as a service has no task to join, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the restore check, so the broadcast still carries it after the activity is
        // recreated.
        from = getIntent().getStringExtra("from");
        if (savedInstanceState != null) {
            // On recreation the consent screen was already launched, so it is not launched again;
            // its result still comes back through onActivityResult.
            return;
        }
        Intent authIntent = getIntent().getParcelableExtra("auth_intent");
        if (authIntent == null) {
            sendResult(false);
            return;
        }
        try {
            startActivityForResult(authIntent, 1);
        } catch (ActivityNotFoundException e) {
            // With nothing able to handle the consent intent, the answer is a refusal rather than
            // a crash.
            sendResult(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK, including a cancel, counts as refused; requestCode
        // is not checked.
        sendResult(resultCode == RESULT_OK);
    }

    private void sendResult(boolean granted) {
        Intent result = new Intent("LIVE_AUTH");
        result.putExtra("from", from);
        result.putExtra("auth_result", granted);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }

    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeAuthorizationActivity";
    }
}
