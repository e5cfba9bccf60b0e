/*
 * Lets a live session run end to end under Robolectric. prepareDevice fakes the device's
 * permissions, network, encoders, storage and microphone. MirroredScreen pushes frames into every
 * surface texture that gets a frame listener. allowCapture answers the capture prompt with a local
 * broadcast. connection reaches the session's RTMP connection through private fields. waitFor
 * pumps the main looper while the live works on its own threads, and endLive and forgetCapture
 * clear the state that outlasts a test, so the next test starts clean.
 */
package com.valravan.videorecording.screen.recorder.main.live.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.live.rtmp.client.connection.RtmpConnection;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalDataHelper;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchLiveTest;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.AudioPermissionRequester;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaMuxerWrapperTest;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What a live needs of the device to go on air under Robolectric, for the live tests of every
 * platform: use it with
 * {@code @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
 * RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})}, call
 * {@link #prepareDevice()} before the start and {@link #allowCapture()} when the capture prompt
 * opens, and {@link #forgetCapture()} after the test.
 */
public final class LiveTestSupport {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private LiveTestSupport() {
    }

    /**
     * The virtual display's mirrored screen: nothing draws on a surface under Robolectric, so each
     * texture that waits for images gets a new one every 33 ms until it is released.
     */
    @Implements(SurfaceTexture.class)
    public static class MirroredScreen extends ShadowSurfaceTexture {
        /**
         * The real texture behind this shadow; its released flag is what stops the frame thread.
         */
        @RealObject
        private SurfaceTexture texture;

        @Implementation
        protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener,
                                                   Handler handler) {
            // Every listener registration starts a thread of its own, and the listener is called
            // directly on that thread.
            Thread screen = new Thread(() -> {
                while (!texture.isReleased()) {
                    listener.onFrameAvailable(texture);
                    try {
                        // 33 ms between frames gives about 30 frames per second (1000 / 33 ≈ 30).
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread even while the texture is still unreleased.
                        return;
                    }
                }
            }, "mirrored screen");
            // A daemon thread, so a texture that a test never releases doesn't keep the JVM
            // running after the tests.
            screen.setDaemon(true);
            screen.start();
        }
    }

    /**
     * The device allows what the app asks, is on Wi-Fi, has its storage mounted (the live's cover
     * and pause files live there), has H.264 and AAC encoders, and its microphone gives silence at
     * the rate it records (16-bit, 44.1 kHz).
     */
    public static void prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageTestSupport.mount();
        // Grants every permission that the app's manifest requests, read back from its package
        // info, so no runtime prompt stops the live.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        TwitchLiveTest.useWifi();
        RecordServiceTest.addVideoEncoder();
        MediaMuxerWrapperTest.addAudioEncoder();
        // The microphone source is process-wide; forgetCapture removes it again.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // 88200 bytes per second is 44100 samples of 2 bytes, so a read blocks about
                    // as long as its audio would last: 4096 bytes sleep 4096000 / 88200 = 46 ms.
                    Thread.sleep(sizeInBytes * 1000L / 88200L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Reports a full read without writing into the buffer, so the recorder always gets
                // every byte it asked for.
                return sizeInBytes;
            }
        });
    }

    /** The user allows the screen capture in the prompt that the live opens. */
    public static void allowCapture() {
        // The grant is RESULT_OK with an empty data intent, sent through LocalBroadcastManager to
        // whatever is registered for this action in the app's process.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION")
                        .putExtra("result_code", Activity.RESULT_OK).putExtra("data", new Intent()));
    }

    /**
     * The grant and the microphone that the live took last as long as the process; the next test
     * starts with neither.
     */
    public static void forgetCapture() {
        // Zeroing the static result code drops the kept grant, so the next live has to ask for
        // capture again.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", 0);
        AudioPermissionRequester.releaseRecorder();
        // Removes the silent source that prepareDevice installed.
        ShadowAudioRecord.clearSource();
    }

    /** The RTMP connection (the stand-in in stubs/) that a live on air publishes to. */
    public static RtmpConnection connection(BaseLiveSession live) {
        // Follows the private fields live.publisher.muxer.connection by reflection; renaming any
        // of them makes this fail at runtime.
        Object publisher = ReflectionHelpers.getField(live, "publisher");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(publisher, "muxer"), "connection");
    }

    /**
     * Ends the live that a test leaves on, as the user ends it, and runs the main looper until the
     * live has stopped the goal helper, which lasts as long as the process: the next test finds it
     * stopped, pass or fail.
     */
    public static void endLive() {
        BaseLiveSession live = LiveManager.getPlatformService();
        // Only a live that is still running is stopped, but every call still waits for the goal
        // helper below.
        if (live != null && !live.isStopped()) {
            live.stopLive();
        }
        waitFor(() -> !GoalDataHelper.getInstance().isActive());
    }

    /** Runs the main looper while the live works on its own threads, for up to 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock, which idleFor moves forward by
        // 100 ms on each pass.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives the live's background threads time to run between looper
                // passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of silently returning early.
                throw new AssertionError(e);
            }
        }
    }
}
