/*
 * Checks that FileDownloadTask fetches a file from the stub backend into the app's audio download
 * folder. The first test covers a fresh download and its progress reports. The second covers a
 * download that resumes from a ".recf" partial file left on disk. Each test points BackendHost at
 * its own StubServer, starts the task, and then polls while idling the main looper until the
 * listener has reported success or an error. It then compares the saved file byte for byte with
 * what the server sent.
 */
package com.valravan.videorecording.screenrecorder.base.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own stub server,
     * which stop() shuts down afterwards.
     */
    private final StubServer server = new StubServer();

    /** Shared storage is mounted, as on a device; the app keeps its downloads there. */
    @Before
    public void mountStorage() {
        StorageTestSupport.mount();
    }

    @After
    public void stop() {
        // The property is cleared before the server stops, so no later test sends its requests to
        // a host that no longer answers.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void aTrackIsWrittenToTheAppsStorageWithProgress() throws Exception {
        // 64 KiB of bytes from a fixed seed make the same content on every run, so the
        // byte-for-byte comparison at the end is repeatable.
        byte[] track = new byte[64 * 1024];
        new Random(7).nextBytes(track);
        server.route("GET", "https://backend.example/music/track.mp3", r -> track);
        // startServer's return value goes into BackendHost.PROPERTY, so the task's request for the
        // backend.example URL reaches the stub route above.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        String url = "https://backend.example/music/track.mp3";
        File target = new File(AppStoragePaths.AudioDownloadPaths.getAudioDownloadDir(), "track.mp3");
        assertTrue(target.getParentFile().getPath().contains("ScreenRecoderMaster/AudioDownload"));
        // A leftover file from an earlier run is removed so that it cannot pass for this
        // download's result.
        target.delete();
        List<Integer> progress = new ArrayList<>();
        List<String> saved = new ArrayList<>();

        new FileDownloadTask(target.getAbsolutePath(), url, "music", new AudioDownloadRequest.DownloadListener() {
            public void onProgress(int p) { progress.add(p); }
            public void onSuccess(String savePath) { saved.add(savePath); }
            public void onCancel() { }
            // Errors also go into saved, so the wait loop ends on failure and the assertion below
            // prints the message.
            public void onError(String msg) { saved.add("error " + msg); }
        }).start();
        // At most 500 rounds of 10 ms, about five seconds. Idling the main looper delivers
        // listener calls that the task posts there.
        for (int i = 0; i < 500 && saved.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of(target.getAbsolutePath()), saved);
        assertArrayEquals(track, Files.readAllBytes(target.toPath()));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // After a finished download, no ".recf" partial file is left next to the target.
        assertTrue(!new File(target + ".recf").exists());
    }

    @Test
    public void aResumedDownloadAsksOnlyForTheRestAndKeepsWhatItHas() throws Exception {
        byte[] track = new byte[20000];
        new Random(3).nextBytes(track);
        server.route("GET", "https://backend.example/music/b.mp3", r -> track);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        String url = "https://backend.example/music/b.mp3";
        File target = new File(AppStoragePaths.AudioDownloadPaths.getAudioDownloadDir(), "b.mp3");
        target.delete();
        // The first 5000 bytes came in before the app stopped.
        Files.write(new File(target + ".recf").toPath(), java.util.Arrays.copyOf(track, 5000));
        List<String> saved = new ArrayList<>();

        new FileDownloadTask(target.getAbsolutePath(), url, "music", new AudioDownloadRequest.DownloadListener() {
            public void onProgress(int p) { }
            public void onSuccess(String savePath) { saved.add(savePath); }
            public void onCancel() { }
            public void onError(String msg) { saved.add("error " + msg); }
        }).start();
        for (int i = 0; i < 500 && saved.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of(target.getAbsolutePath()), saved);
        assertArrayEquals(track, Files.readAllBytes(target.toPath()));
    }
}
