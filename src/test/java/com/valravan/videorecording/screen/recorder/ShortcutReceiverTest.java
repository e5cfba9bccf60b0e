/*
 * Checks that asking for the video editor's pinned shortcut ends with exactly one pinned shortcut
 * that launches VideoEditShortcutActivity. It also checks that ShortcutReceiver is registered in
 * the package, so the pin callback has a receiver to reach. The pin may land after createShortcut
 * returns, so the test polls the shortcut manager before reading it.
 */
package com.valravan.videorecording.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.valravan.videorecording.screen.recorder.main.shortcut.VideoEditShortcutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The editor's home-screen shortcut: pinned by the launcher, it opens the editor, and the launcher
 * tells the manifest's ShortcutReceiver once it is pinned.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutReceiverTest {

    @Test
    public void editorShortcutIsPinnedWithTheReceiverAsCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Pin requests are reported as supported to the code under test.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        VideoEditShortcutActivity.createShortcut(app);
        // Polls every 20 ms for at most 5 s; if the deadline passes with nothing pinned, the size
        // check below fails with zero.
        long deadline = System.currentTimeMillis() + 5000;
        while (shortcuts.getPinnedShortcuts().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(VideoEditShortcutActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // The callback's receiver is declared, so the launcher's broadcast reaches it.
        app.getPackageManager().getReceiverInfo(new ComponentName(app, ShortcutReceiver.class), 0);
    }
}
