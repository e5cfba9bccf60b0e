package com.valravan.videorecording.screen.recorder.main.update;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppVersionUpdateManagerTest {

    /** Puts the update description where the data pipe keeps category data (type 2). */
    private static void publish(Application app, int versionCode) throws InterruptedException {
        String json = "{\"version_code\":" + versionCode + ",\"version\":\"9.9\",\"update_text\":\"New\","
                + "\"update_forced\":false,\"download_url\":\"https://play.google.com/store/apps/details?id=x\"}";
        app.getSharedPreferences("data_pipe", Context.MODE_PRIVATE).edit()
                .putString("5865fe5ee4b003bda6f16a90", json)
                .putString("587375367eaecd6018101383", json).commit();
        AppVersionUpdateManager.getInstance().checkUpdate();
        Thread.sleep(300);
    }

    /**
     * A newer version in the data pipe shows the update prompt; the same or an older one does not.
     */
    @Test
    public void promptsOnlyForANewerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppVersionUpdateManager manager = AppVersionUpdateManager.getInstance();
        assertFalse(manager.tryShowUpdate(app, 2, false));

        publish(app, PackageUtils2.getVersionCode(app));
        assertFalse(manager.tryShowUpdate(app, 2, false));

        publish(app, Integer.MAX_VALUE);
        assertTrue(manager.tryShowUpdate(app, 2, false));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
    }
}
