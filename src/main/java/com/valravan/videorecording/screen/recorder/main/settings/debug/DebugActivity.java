/*
 * Builds its screen in code as one vertical list of buttons and a text field. Each button acts
 * only when tapped, and at start nothing runs beyond reading the stored key into the field.
 */
package com.valravan.videorecording.screen.recorder.main.settings.debug;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;

/**
 * The settings' debug entrance: opens the RTMP push test and the GIF delay and quality dialog, and
 * stores the debug key that the request builders send while debugging.
 */
public class DebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        Button rtmpPush = new Button(this);
        rtmpPush.setText("RTMP push");
        rtmpPush.setOnClickListener(v -> startActivity(new Intent(this, RtmpPushActivity.class)));
        content.addView(rtmpPush);

        Button gifDelayQuality = new Button(this);
        gifDelayQuality.setText("GIF delay and quality");
        // Makes a new dialog on each tap and shows it over this activity.
        gifDelayQuality.setOnClickListener(v -> new GifDelayQualityDialog().showDialog(this));
        content.addView(gifDelayQuality);

        final EditText keyInput = new EditText(this);
        keyInput.setHint("debug key");
        // Shows the key stored now, so editing starts from it.
        keyInput.setText(DebugPrefs.getKey());
        content.addView(keyInput);

        Button saveKey = new Button(this);
        saveKey.setText("Save debug key");
        // Stores the text as typed, an empty string included; leaving the screen without tapping
        // saves nothing.
        saveKey.setOnClickListener(v -> DebugPrefs.setKey(keyInput.getText().toString()));
        content.addView(saveKey);

        setContentView(content);
    }

    @Override
    public String getActivityAlias() {
        // Fixed name that this screen reports under.
        return "debug";
    }
}
