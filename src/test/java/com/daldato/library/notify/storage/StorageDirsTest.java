/*
 * Checks that a file left in the legacy external download folder ends up in the directory an
 * earlier getDownloadDir call returned, once StorageDirs.start runs. The lookup comes first so the
 * target already exists when migration runs. The test then builds the old layout, starts
 * StorageDirs, waits for the legacy folder to disappear and compares the moved file's content.
 */
package com.daldato.library.notify.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.daldato.library.notify.util.PathNames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Downloads left in the old external layout move into the download directory. */
@RunWith(RobolectricTestRunner.class)
public class StorageDirsTest {

    @Test
    public void legacyDownloadsMoveIntoTheDirectoryAnEarlierLookupMade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A lookup on the main thread makes the download directory and leaves migration for later.
        File target = StorageDirs.getDownloadDir(false, null);
        // The legacy root is read from the private static field dianxinAppDir by reflection, so
        // the old layout is built exactly where StorageDirs looks for it.
        File legacyRoot = ReflectionHelpers.getStaticField(StorageDirs.class, "dianxinAppDir");
        File legacy = new File(legacyRoot, "download/" + PathNames.getLegacyDirName());
        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, "item.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));

        StorageDirs.start();
        // The loop checks every 20 ms until the legacy folder no longer exists and stops after 10
        // s; if time runs out, the read below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (legacy.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("apk", new String(Files.readAllBytes(new File(target, "item.apk").toPath()),
                StandardCharsets.UTF_8));
    }
}
