/*
 * Debug screen that pushes a live RTMP stream to an address joined from a URL field and a
 * stream-key field. A spinner of preset servers fills in both fields. start normalises the two
 * parts, creates the stream info and a LivePublisher with audio turned off, then asks the
 * publisher to check audio permission. Publishing itself begins only in onPublishPrepareEnd, when
 * preparation reports status 0. showPushState hides the inputs while a push is running and shows
 * toasts on the UI thread. The stop button and the back button both go through stopPublishing,
 * which clears the publisher reference.
 */
package com.valravan.videorecording.screen.recorder.main.settings.debug;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.live.rtmp.client.RtmpStreamInfo;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LivePublisher;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;

public class RtmpPushActivity extends AppCompatActivity {
    private TextInputEditText rtmpUrlInput;
    private TextInputEditText secretInput;
    private LivePublisher publisher;
    private RtmpStreamInfo rtmpClient;
    private Spinner serverSpinner;

    /**
     * Preset servers, shown in declaration order. Picking an entry with an empty url and key
     * clears both input fields. toString returns the label, so the spinner shows the label text.
     */
    private enum RtmpServer {
        HUYA("虎牙", "rtmp://ws.upstream.huya.com/huyalive", "/STREAM_KEY"),
        DOUYU("斗鱼", "rtmp://send1.douyu.com/live", "/STREAM_KEY"),
        PANDA("熊猫", "rtmp://ps3.live.panda.tv/live_panda", "/STREAM_KEY"),
        CHUSHOU("触手", "rtmp://up6.kascend.com/chushou_live", "/STREAM_KEY"),
        PENGUIN("企鹅", "", ""),
        LONGZHU("龙珠", "", ""),
        HUOMAO("火猫", "rtmp://send-e.huomaotv.cn/live", "/STREAM_KEY"),
        QUANMIN("全民", "rtmp://up4.quanmin.tv/live", "/STREAM_KEY"),
        KUAISHOU("快手", "", ""),
        BILIBILI("哔哩哔哩", "", ""),
        ZHANQI("战旗", "", "");

        public String label;
        public String url;
        public String streamKey;

        RtmpServer(String label, String url, String streamKey) {
            this.label = label;
            this.url = url;
            this.streamKey = streamKey;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_rtmp_push_activity);
        serverSpinner = (Spinner) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.rtmp_server_spinner);
        rtmpUrlInput = (TextInputEditText) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.rtmp_server_input);
        secretInput = (TextInputEditText) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.rtmp_secret_input);
        // The adapter is built from values(), so each spinner position matches the constant's
        // ordinal.
        serverSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, RtmpServer.values()));
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Indexing values() with pos relies on the adapter holding that same array in that
                // same order.
                RtmpServer server = RtmpServer.values()[pos];
                rtmpUrlInput.setText(server.url);
                secretInput.setText(server.streamKey);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Takes a View so it can act as a click handler. It returns early if either input has no text
     * object.
     */
    public void start(View view) {
        if (rtmpUrlInput.getText() == null || secretInput.getText() == null) {
            return;
        }
        String urlOrigin = rtmpUrlInput.getText().toString();
        String keyOrigin = secretInput.getText().toString();
        String url = urlOrigin;
        String key = keyOrigin;
        // Removes one trailing slash from the URL so that joining it with the key gives a single
        // separator. For example, "a/live/" plus "/K" becomes "a/live/K".
        int lastIndex = urlOrigin.lastIndexOf("/");
        if (lastIndex >= 0 && lastIndex == urlOrigin.length() - 1) {
            url = urlOrigin.substring(0, lastIndex);
        }
        // A slash is prepended unless the key starts with one: "KEY" and "a/b" become "/KEY" and
        // "/a/b", while "/KEY" is left unchanged.
        if (keyOrigin.indexOf("/") != 0) {
            key = "/" + keyOrigin;
        }
        Logger.info("RtmpPush", "rtmp url:" + url + key);
        // The address is the URL followed by the key. If create returns null, start stops here and
        // no publisher is made.
        rtmpClient = RtmpStreamInfo.create(url + key);
        if (rtmpClient == null) {
            return;
        }
        publisher = new LivePublisher();
        publisher.setAudioEnabled(false);
        publisher.setConfig(LiveCategory.getDefault());
        publisher.setPublishListener(publishListener);
        publisher.setLatencyListener(durationListener);
        // This call does not start the stream. Publishing is triggered later from
        // onPublishPrepareEnd once preparation succeeds.
        publisher.checkAudioPermission(DuRecorderApplication.getAppContext());
    }

    /**
     * Wraps the work in runOnUiThread so that the publisher callbacks can call it. When text is
     * empty, the visibility still changes but no toast is shown.
     */
    private void showPushState(boolean isPushing, final String text) {
        runOnUiThread(() -> {
            secretInput.setVisibility(isPushing ? View.GONE : View.VISIBLE);
            rtmpUrlInput.setVisibility(isPushing ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(text)) {
                ToastUtil.showToastText(text);
            }
        });
    }

    public void stop(View view) {
        stopPublishing();
    }

    private void stopPublishing() {
        // Does nothing when no publisher exists, so repeated stop or back presses are harmless.
        if (publisher == null) {
            return;
        }
        publisher.onConnected();
        publisher = null;
    }

    /**
     * Only logs the reported latency duration in short formatted form.
     */
    private LivePublisher.LatencyListener durationListener = new LivePublisher.LatencyListener() {
        @Override
        public void onReport(long duration) {
            Logger.info("RtmpPush", "live duration:" + TimeUtils.formatDurationShort(duration));
        }
    };
    private LivePublisher.PublishListener publishListener = new LivePublisher.PublishListener() {
        @Override
        public void onPublishEncodeStart(LivePublisher livePublisher) {
            Logger.info("RtmpPush", "publish start");
        }

        @Override
        public void onPublishStop(LivePublisher livePublisher, int totalThroughput, final long durationMills) {
            Logger.info("RtmpPush", "publish stopped:" + totalThroughput + ", durations:" + durationMills);
            showPushState(false, "Stop push.");
        }

        @Override
        public void onPublishError(LivePublisher livePublisher, String message, Exception e) {
            Logger.info("RtmpPush", "publish error:" + message);
            e.printStackTrace();
            showPushState(false, "Push error:" + message);
        }

        @Override
        public void onPublishPrepare(LivePublisher livePublisher) {
            Logger.info("RtmpPush", "publish prepared.");
        }

        @Override
        public void onPublishPrepareEnd(LivePublisher livePublisher, int status) {
            Logger.info("RtmpPush", "publish prepare end:" + status);
            // Status 0 counts as success: the inputs are hidden and the stored rtmpClient is
            // published. Any other status shows the inputs again and toasts the status code.
            if (status == 0) {
                showPushState(true, "Start push");
                publisher.startPublish(rtmpClient, DuRecorderApplication.getAppContext());
            } else {
                showPushState(false, "Push error:" + status);
            }
        }

        @Override
        public void onNetError(String msg, Exception e) {
            Logger.info("RtmpPush", "publish connect exc:" + msg);
        }

        @Override
        public void onReconnecting() {
            Logger.info("RtmpPush", "publish interrupt");
        }

        @Override
        public void onReconnected() {
            Logger.info("RtmpPush", "publish reconnect start");
        }

        @Override
        public void onConnectionTime(long mCount) {
            Logger.info("RtmpPush", "publish reconnect success");
        }

        @Override
        public void onNetworkStatus(Status status, String msg) {
        }

        @Override
        public void onConnected() {
        }
    };

    @Override
    public void onBackPressed() {
        stopPublishing();
        ToastUtil.showToastText("Stop push....");
        super.onBackPressed();
    }
}
