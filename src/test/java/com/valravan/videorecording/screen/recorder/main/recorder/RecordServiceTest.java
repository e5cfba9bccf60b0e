package com.valravan.videorecording.screen.recorder.main.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.valravan.videorecording.screen.recorder.main.settings.SettingsFragment;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.gl.filter.IdentityFilter;
import com.valravan.videorecording.screen.recorder.media.gl.filter.MirrorFilter;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaMuxerWrapperTest;
import com.valravan.videorecording.screen.recorder.media.util.RecordingPaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Recording the screen from the notification's buttons: RecordService asks for the capture, the
 * screen or GL encoder and the muxer write an MP4 to the recordings folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    /** A baseline SPS of a 320x240 stream and its PPS, as an H.264 encoder gives them. */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * The device's codec with its input surface: Robolectric's codec gives no input surface and
     * nothing draws on a surface there, so the mirrored screen is one plain grey frame, which the
     * surface holds ready each time the encoder looks for output, until its input is ended.
     */
    @Implements(MediaCodec.class)
    public static class ScreenCodec extends ShadowMediaCodec {
        private static final byte[] SCREEN = new byte[64];
        /** Before the screen's first frame: while set, the surface holds none. */
        static volatile boolean blank;
        private volatile boolean surfaceInput;
        private volatile boolean suspended;
        private long lastFrameUs;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = true;
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            surfaceInput = false;
        }

        /** While suspended ("drop-input-frames" 1), the frames drawn on the surface are dropped. */
        @Implementation
        protected void setParameters(Bundle params) {
            suspended = params.getInt(MediaCodec.PARAMETER_KEY_SUSPEND, suspended ? 1 : 0) != 0;
        }

        /**
         * The screen refreshes at most each 10 ms, as a display does: frames microseconds apart
         * would fall inside the muxer's jitter smoothing and be written out of order.
         */
        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            long nowUs = System.nanoTime() / 1000;
            int index = surfaceInput && !suspended && !blank && nowUs - lastFrameUs >= 10_000 ? native_dequeueInputBuffer(0) : -1;
            if (index >= 0) {
                lastFrameUs = nowUs;
                getBuffer(true, index).put(SCREEN);
                native_queueInputBuffer(index, 0, SCREEN.length, nowUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    /** An H.264 encoder: each frame becomes one IDR slice, and its output format has SPS and PPS. */
    public static void addVideoEncoder() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setIsEncoder(true).build()).build());
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(128, 128,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(new byte[]{0, 0, 0, 1, 0x65}).put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
    }


    /**
     * Taps a button of the recording notification: its explicit broadcast reaches the manifest's
     * DuReceiver alone (Robolectric would also hand it to the one the application registers).
     */
    private static void tap(String button) {
        Application app = RuntimeEnvironment.getApplication();
        new DuReceiver().onReceive(app, new Intent("com.capturerecorder.receditor.screen.recorder.notification."
                + button).setClass(app, DuReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grant and the microphone last as long as the process; the next test starts with neither. */
    @After
    public void forgetCaptureGrant() {
        LiveTestSupport.forgetCapture();
    }

    /** The screen encoder (level 1), whose codec drops the surface's frames while paused. */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void recordsTheScreenWithAPauseToAnMp4() throws Exception {
        recordWithAPause(1);
    }

    /**
     * The GL encoder (level 0, the default): the mirrored screen's images are drawn onto the
     * encoder's input surface, one frame each swap.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            VideoStitcherTest.FrameCodec.class, VideoStitcherTest.WindowEgl.class,
            VideoStitcherTest.PresentationTime.class, LiveTestSupport.MirroredScreen.class})
    public void recordsThroughTheGlEncoderWithAPauseToAnMp4() throws Exception {
        recordWithAPause(0);
    }

    /**
     * The EGL window that the GL encoder draws its input surface through; its release is slow, as
     * it may be on a device, and notes whether the surface was still there when it ended.
     */
    @Implements(EGL14.class)
    public static class SlowWindowRelease extends VideoStitcherTest.WindowEgl {
        static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
        static final List<Boolean> SURFACE_KEPT = new CopyOnWriteArrayList<>();

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attribs, int offset) {
            EGLSurface surface = VideoStitcherTest.WindowEgl.eglCreateWindowSurface(display, config, window, attribs, offset);
            WINDOWS.put(surface, (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Surface window = WINDOWS.remove(surface);
            if (window != null) {
                SURFACE_KEPT.add(window.isValid());
            }
            return true;
        }
    }

    /** Stopping a GL recording releases the encoder's input surface only after the EGL window on it. */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            VideoStitcherTest.FrameCodec.class, SlowWindowRelease.class,
            VideoStitcherTest.PresentationTime.class, LiveTestSupport.MirroredScreen.class})
    public void theGlEncoderReleasesItsSurfaceAfterTheEglWindowOnIt() throws Exception {
        SlowWindowRelease.SURFACE_KEPT.clear();
        RecordService service = startRecording(0, false);
        waitFor(() -> service.getRecordTime() >= 1000);
        stop(service);
        waitFor(() -> !SlowWindowRelease.SURFACE_KEPT.isEmpty());
        assertEquals(Collections.singletonList(true), SlowWindowRelease.SURFACE_KEPT);
    }

    /** The pictures that the GL encoder puts in textures to draw them over the screen's frames. */
    @Implements(GLUtils.class)
    public static class Textures {
        static final List<Bitmap> UPLOADED = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            UPLOADED.add(bitmap);
        }
    }

    /** With the settings' watermark on, the GL encoder draws the app's mark over the recording. */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            VideoStitcherTest.FrameCodec.class, VideoStitcherTest.WindowEgl.class,
            VideoStitcherTest.PresentationTime.class, LiveTestSupport.MirroredScreen.class, Textures.class})
    public void theWatermarkIsDrawnOverTheRecordingWhenTheSettingIsOn() throws Exception {
        Textures.UPLOADED.clear();
        AppPrefs.setWatermarkEnabled(true);
        RecordService service = startRecording(0, false);
        try {
            String path = service.getRecordingPath();
            Bitmap mark = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                    R.drawable.durec_setting_watermark);
            // Beside any personal watermark that the settings hold.
            waitFor(() -> Textures.UPLOADED.stream().anyMatch(mark::sameAs));
            waitFor(() -> service.getRecordTime() >= 1000);
            stop(service);
            // The video list keeps that the file carries the mark.
            waitFor(() -> VideoDatabase.hasWatermarkByPath(path));
        } finally {
            AppPrefs.setWatermarkEnabled(false);
            if (service.isRecording()) {
                stop(service);
            }
        }
    }

    /** The shaders that the GL encoder compiles to draw the screen's frames with. */
    @Implements(GLES20.class)
    public static class Shaders extends ShadowGLES20 {
        static final List<String> COMPILED = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            COMPILED.add(source);
        }
    }

    /** "Record audio" on, as it is by default, leaves the GL encoder's screen as it is, not mirrored. */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            VideoStitcherTest.FrameCodec.class, VideoStitcherTest.WindowEgl.class,
            VideoStitcherTest.PresentationTime.class, LiveTestSupport.MirroredScreen.class, Shaders.class})
    public void aRecordingWithSoundThroughTheGlEncoderIsNotMirrored() throws Exception {
        Shaders.COMPILED.clear();
        LiveTestSupport.prepareDevice();
        RecordService service = startRecording(0, true);
        waitFor(() -> service.getRecordTime() >= 1000);
        stop(service);
        assertTrue(Shaders.COMPILED.contains(ReflectionHelpers.getField(new IdentityFilter(), "vertexSource")));
        assertFalse(Shaders.COMPILED.contains(ReflectionHelpers.getField(new MirrorFilter(), "vertexSource")));
    }

    /** Stops the recording from the notification and waits until every listener has heard of it. */
    public static void stop(RecordService service) {
        // Told last, the test hears of the stop after the screens, whose updates then run here.
        List<String> heard = new CopyOnWriteArrayList<>();
        listen(service, heard::add);
        tap("STOP_RECORD");
        waitFor(() -> heard.contains("onRecordStop"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a listener to the service that hands on the name of each call it hears. */
    private static void listen(RecordService service, Consumer<String> heard) {
        service.addListener((RecordService.RecordListener) Proxy.newProxyInstance(RecordServiceTest.class.getClassLoader(),
                new Class<?>[]{RecordService.RecordListener.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            heard.accept(method.getName());
                            return null;
                    }
                }));
    }

    /**
     * Starts a recording as the notification's start and the capture prompt start it, with the
     * microphone's sound or none.
     */
    public static RecordService startRecording(int encoderLevel, boolean sound) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        StorageTestSupport.mount();
        addVideoEncoder();
        MediaMuxerWrapperTest.addAudioEncoder();
        MediaRecordParams.setEncoderLevel(encoderLevel);
        MediaRecordParams.setAudioRecordEnabled(sound);
        MediaRecordParams.setCountdownSeconds(0);
        RecordService service = RecordService.getInstance(app);

        tap("START_RECORD");
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        // The user allows the capture in the prompt.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION")
                        .putExtra("result_code", Activity.RESULT_OK).putExtra("data", new Intent()));
        waitFor(() -> service.getState() == 4);
        return service;
    }

    /**
     * Records from the notification's buttons with the given encoder level, no sound and no
     * countdown, pausing a second in the middle, and reads the MP4 back.
     */
    private void recordWithAPause(int encoderLevel) throws Exception {
        long begin = System.nanoTime();
        RecordService service = startRecording(encoderLevel, false);
        String path = service.getRecordingPath();
        waitFor(() -> service.getRecordTime() >= 1000);
        // A pause of a second leaves no gap: the frames after the resume follow on.
        tap("PAUSE_RECORD");
        waitFor(() -> service.getState() == 5);
        long pausedAt = System.nanoTime();
        Thread.sleep(1000);
        tap("RESUME_RECORD");
        waitFor(() -> service.getState() == 4);
        long paused = System.nanoTime() - pausedAt;
        waitFor(() -> service.getRecordTime() >= 2000);
        stop(service);
        long elapsed = System.nanoTime() - begin - paused;

        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(path);
        AnalysisResult video = analyzer.getVideoTrack();
        assertNotNull(video);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, video.format.mimeType);
        assertTrue(video.sampleTable.sampleCount > 10);
        // The two seconds that the service counted, and no more than the test ran unpaused.
        assertTrue(video.durationUs >= 2_000_000);
        assertTrue(video.durationUs < elapsed / 1000);
    }

    /** With shake-to-stop on in the settings, a shake of the phone during a recording ends it. */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void aShakeStopsTheRecordingWhenTheSettingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = addAccelerometer();
        AppPrefs.setShakeToStopEnabled(true);
        RecordService service = startRecording(1, false);
        try {
            shakeToStop(service, sensors, 1000);
        } finally {
            AppPrefs.setShakeToStopEnabled(false);
            if (service.isRecording()) {
                stop(service);
            }
            // The shake put the bubble back as it was before the recording.
            FloatingWindowManager.getInstance(app).release();
        }
    }

    /**
     * The phone's accelerometer, as the shake detector finds it through the app's context when a
     * recording starts.
     */
    private static SensorManager addAccelerometer() {
        SensorManager sensors = (SensorManager) DuRecorderApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    /**
     * Once the recording has run the given time, the user shakes the phone until it stops: past
     * the first second the shake was meant, the file is saved and shake-to-stop stays on.
     */
    private static void shakeToStop(RecordService service, SensorManager sensors, long recordTime) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        String path = service.getRecordingPath();
        waitFor(() -> service.getRecordTime() >= recordTime);
        // The user shakes the phone until the recording stops.
        float[] tilt = {40f};
        waitFor(() -> {
            tilt[0] = -tilt[0];
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{tilt[0], 0f, 9.8f}).setTimestamp(System.nanoTime()).build());
            return service.getState() == 1;
        });
        assertTrue(new File(path).length() > 0);
        assertTrue(AppPrefs.isShakeToStopEnabled());
    }

    /**
     * Records a second more from the notification's start, with the microphone's sound or none,
     * stops, and reads the MP4 back.
     */
    private static MediaAnalyzer recordASecond(boolean sound) throws Exception {
        MediaRecordParams.setAudioRecordEnabled(sound);
        RecordService service = RecordService.getInstance(RuntimeEnvironment.getApplication());
        tap("START_RECORD");
        waitFor(() -> service.getState() == 4);
        String path = service.getRecordingPath();
        waitFor(() -> service.getRecordTime() >= 1000);
        stop(service);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(path);
        assertNotNull(analyzer.getVideoTrack());
        return analyzer;
    }

    /**
     * "Record audio" off after a recording with sound: the next recording is video alone, and
     * turned on again, the one after has its sound track.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void recordAudioOffGivesAVideoOnlyMp4AndOnAgainItsSoundTrack() throws Exception {
        // The microphone gives silence paced to real time.
        LiveTestSupport.prepareDevice();
        RecordService service = startRecording(1, true);
        waitFor(() -> service.getRecordTime() >= 1000);
        stop(service);
        assertNull(recordASecond(false).getAudioTrack());
        assertNotNull(recordASecond(true).getAudioTrack());
    }

    /**
     * Recordings in a row: from the bubble, from the notification with the microphone, then
     * with shake-to-stop on and sound off, which a shake a few seconds in ends.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void recordingsInARowEachSaveAndAShakeStopsTheLast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveTestSupport.prepareDevice();
        SensorManager sensors = addAccelerometer();
        MediaRecordParams.setEncoderLevel(1);
        MediaRecordParams.setCountdownSeconds(0);
        MediaRecordParams.setAudioRecordEnabled(false);
        try {
            FloatingWindowTest.openMenu(app);
            FloatingWindowTest.windowWith(R.id.float_window_record_button_id)
                    .findViewById(R.id.float_window_record_button_id).performClick();
            FloatingWindowTest.allowCapture(app);
            RecordService bubble = RecordService.getInstance(app);
            waitFor(() -> bubble.getState() == 4);
            String bubbleRecording = bubble.getRecordingPath();
            waitFor(() -> bubble.getRecordTime() >= 1000);
            stop(bubble);
            assertTrue(new File(bubbleRecording).length() > 0);
            assertNotNull(recordASecond(true).getAudioTrack());
            AppPrefs.setShakeToStopEnabled(true);
            MediaRecordParams.setAudioRecordEnabled(false);
            RecordService last = RecordService.getInstance(app);
            tap("START_RECORD");
            waitFor(() -> last.getState() == 4);
            shakeToStop(last, sensors, 3000);
        } finally {
            AppPrefs.setShakeToStopEnabled(false);
            if (RecordService.getInstance(app).isRecording()) {
                stop(RecordService.getInstance(app));
            }
            FloatingWindowManager.getInstance(app).release();
        }
    }

    /**
     * A Stop tapped in the notification as soon as the recording has started, before the screen's
     * first frame: the recording ends with no file, the notification offers the start again, and
     * the next recording saves.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void aStopBeforeTheFirstFrameEndsTheRecordingAndTheNextOneSaves() throws Exception {
        ScreenCodec.blank = true;
        try {
            RecordService service = startRecording(1, false);
            stop(service);
            assertEquals(1, service.getState());
        } finally {
            ScreenCodec.blank = false;
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> "com.capturerecorder.receditor.screen.recorder.notification.START_RECORD".equals(shadowOf(
                shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getAction()));
        recordASecond(false);
    }

    /**
     * A recording discarded, as the app's exit (stopAllServices) discards it, is reported once, when
     * the recorder has ended it, and the next recording starts and saves.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void aDiscardIsReportedOnceAndTheNextRecordingSaves() throws Exception {
        RecordService service = startRecording(1, false);
        List<String> heard = new CopyOnWriteArrayList<>();
        listen(service, heard::add);
        String name = new File(service.getRecordingPath()).getName().replace(".mp4", "");
        File work = new File(RecordingPaths.getRecordingDir(service.getRecordingPath()));
        service.discardRecord();
        waitFor(() -> service.getState() == 1);
        // The next start once the recorder has let the discarded recording go and deleted its
        // files: a recording in the same second takes the same name.
        waitFor(() -> !service.isRecording() && Arrays.stream(work.list()).noneMatch(f -> f.startsWith(name)));
        recordASecond(false);
        // The listeners are told in no set order, this one maybe after the stop's own.
        waitFor(() -> heard.contains("onRecordStop"));
        assertEquals(1, Collections.frequency(heard, "onRecordDiscard"));
        assertEquals(1, Collections.frequency(heard, "onRecordStop"));
    }

    /** A ringing phone pauses the recording only while the settings' switch for calls is on. */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenCodec.class})
    public void aCallPausesTheRecordingOnlyWhenTheSettingIsOn() throws Exception {
        RecordService service = startRecording(1, false);
        Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);

        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(4, service.getState());

        new SettingsFragment().onItemToggled(R.id.setting_item_callerPauseRecording, true);
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        waitFor(() -> service.getState() == 5);
        stop(service);
    }
}
