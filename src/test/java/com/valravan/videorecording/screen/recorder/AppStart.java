/*
 * Boots the app under Robolectric and follows its start screen by screen. startFromLauncher first
 * copies the kept preferences into the app's data folder, before anything creates the lazily
 * loaded Application. Then start prepares the device and loops launch, show and
 * nextStartedActivity from the launcher intent. Finally leave presses Back on the last screen and
 * savePreferences copies the preferences back out. The static StubServer, set up once for the
 * class with every service registered, serves the app's calls through BackendHost.PROPERTY for the
 * whole run.
 */
package com.valravan.videorecording.screen.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.FacebookGraphService;
import com.valravan.videorecording.stubs.server.LiveFeedService;
import com.valravan.videorecording.stubs.server.NotifyService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.TamagoService;
import com.valravan.videorecording.stubs.server.TwitchService;
import com.valravan.videorecording.stubs.server.VideoFeedService;
import com.valravan.videorecording.stubs.server.YouTubeCommentService;
import com.valravan.videorecording.stubs.server.YouTubeLiveChatService;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;
import com.valravan.videorecording.stubs.server.YouTubeSubscriptionService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way its host does: the manifest's Application, then the launcher activity, then
 * every activity that the app itself starts, until a screen waits for the user. For each screen it
 * prints the activity's name and visible texts and writes a PNG of the window to {@code start.out}.
 * The app's preferences (its first-start state) are kept in {@code start.state} between two runs.
 * The web services that the app calls are the stand-ins of stubs/, on 127.0.0.1; the device has
 * allowed what the app asks for (see {@link #prepareDevice}).
 * <p>
 * Run: {@code mvn -q test -Dtest=AppStart -Dstart.out=target/start -Dstart.state=target/start/state}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    /** At most this many activities are followed from the launcher. */
    private static final int MAX_SCREENS = 12;

    /**
     * Set by startStubServer and stopped in stopServices, so it lives for the whole class.
     */
    private static StubServer server;

    /** Before the application starts: every web-service stand-in, and the app pointed at them. */
    @BeforeClass
    public static void startServices() throws Exception {
        startStubServer();
    }

    @AfterClass
    public static void stopServices() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /**
     * Every service is constructed on the one StubServer before startServer runs; the address
     * startServer returns becomes BackendHost.PROPERTY.
     */
    static void startStubServer() throws Exception {
        StubServer stubs = new StubServer();
        new BackendService(stubs);
        new FacebookGraphService(stubs);
        new LiveFeedService(stubs);
        new NotifyService(stubs);
        new TamagoService(stubs);
        new TwitchService(stubs);
        new VideoFeedService(stubs);
        new YouTubeCommentService(stubs);
        new YouTubeLiveChatService(stubs);
        new YouTubeLiveService(stubs);
        new YouTubeSubscriptionService(stubs);
        System.setProperty(BackendHost.PROPERTY, stubs.startServer());
        server = stubs;
    }

    @Test
    public void startFromLauncher() throws IOException {
        // Output and state folders come from system properties; the state folder defaults to a
        // state folder inside the output folder.
        File out = new File(System.getProperty("start.out", "target/start"));
        File state = new File(System.getProperty("start.state", new File(out, "state").getPath()));
        // The copy only reaches the app if nothing has created the Application yet; preferencesDir
        // asks RuntimeEnvironment only for its temp directory, so it does not trigger that.
        restorePreferences(state);
        // The application starts here, on its first use, with the kept state in place.
        List<Activity> screens = start(out);
        // The last screen in the list is the one the walk stopped on.
        Activity reached = screens.get(screens.size() - 1);
        System.out.println("Reached: " + reached.getClass().getName());
        leave(reached);
        // Saved after leave, so writes made while the screen closes are included.
        savePreferences(state);
    }

    /** Launches the launcher activity and follows what it starts; returns each screen reached. */
    static List<Activity> start(File out) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        // Each pass launches one intent, shows it if it is still open, and takes the next intent
        // the app started; the walk ends when none is left or after MAX_SCREENS, so screens that
        // keep starting each other stop at 12.
        while (intent != null && screens.size() < MAX_SCREENS) {
            Activity activity = launch(intent);
            screens.add(activity);
            // index is screens.size(), so a screen that finished during launch still takes a
            // number, leaving a gap in the printed and saved numbering.
            if (!activity.isFinishing()) {
                show(activity, out, screens.size());
            }
            intent = nextStartedActivity(app);
        }
        return screens;
    }

    /**
     * The device's user has allowed what the app asks for: the permissions of its manifest,
     * drawing over other apps and reading notifications. Without them the start waits on the
     * overlay guide or a permission page. It is on Wi-Fi, which the app's requests name, and its
     * shared storage is mounted.
     */
    private static void prepareDevice(Application app) {
        // All permissions the manifest requests are granted at once; requestedPermissions is null
        // when the manifest declares none.
        try {
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                shadowOf(app).grantPermissions(requested);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowSettings.setCanDrawOverlays(true);
        // The listener counts as enabled because its flattened component name is written into the
        // secure setting that lists enabled notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, DuNotificationListenerService.class).flattenToString());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance has no argument for the type name, so the field is set directly for code
        // that reads getTypeName.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        // The external storage folder is created on disk and also reported as mounted, so both
        // state checks and file writes there succeed.
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
    }

    /**
     * The user leaves the screen reached with Back, as when closing the app: a welcome page that
     * is left is seen, and the next start skips it.
     */
    static void leave(Activity activity) {
        // At most two Back presses, each followed by running the main looper's queued work,
        // stopping early once the activity is finishing; a screen that ignores both is reported
        // without (closed).
        for (int i = 0; i < 2 && !activity.isFinishing(); i++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Left with Back: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (closed)" : ""));
    }

    private static Activity launch(Intent intent) {
        try {
            // The component class is loaded by name and checked to be an Activity; for implicit
            // intents, nextStartedActivity fills in the component before they come here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible, so its window is
            // attached before show draws it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Splash timers and posted work run as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Not an activity of the app: " + intent, e);
        }
    }

    /**
     * The activity that the last screen started on top of itself, or null when it started none and
     * so waits for the user (or has quit). Activities started before it stay below the top one, as
     * on a device, where they are created only once the top one is left.
     */
    private static Intent nextStartedActivity(Application app) {
        Intent top = null;
        // All queued started activities are drained so none carries over to the next step; the
        // first one this loop sees that belongs to the app is kept, and every later one is
        // skipped.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (top != null) {
                continue;
            }
            // Implicit intents are limited to the app's own package and resolved to one of its
            // activities; those that resolve to nothing are dropped.
            if (next.getComponent() == null) {
                next.setPackage(app.getPackageName());
                android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
                if (info == null) {
                    continue;
                }
                next.setClassName(app, info.activityInfo.name);
            }
            // Intents for other packages are drained but not followed.
            if (app.getPackageName().equals(next.getComponent().getPackageName())) {
                top = next;
            }
        }
        return top;
    }

    private static void show(Activity activity, File out, int index) throws IOException {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + index + ": " + activity.getClass().getName());
        System.out.println("  texts: " + texts);
        // Drawing needs a laid-out root; a window still at zero size is listed but gets no PNG.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            out.mkdirs();
            // File names start with the screen's position in the walk, so they sort in visiting
            // order.
            File png = new File(out, index + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  screenshot: " + png.getPath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Pages of a pager beside the one shown lie outside the window.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Text views add their non-empty text and groups are walked depth-first, so texts come in
        // layout order; a hidden or off-window group drops its whole subtree.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The app's preferences folder. With the application created lazily, it is known (and filled)
     * before the application starts, as a device keeps it between two starts of the app.
     */
    private static File preferencesDir() {
        // Built from R's package name plus -dataDir inside Robolectric's temp directory, without
        // touching the Application; createIfNotExists makes the folder when it is missing.
        String dataDir = R.class.getPackage().getName() + "-dataDir";
        return new File(RuntimeEnvironment.getTempDirectory().createIfNotExists(dataDir).toFile(),
                "shared_prefs");
    }

    /** Keeps every preferences file of the app, once the writes it has queued are done. */
    private static void savePreferences(File state) throws IOException {
        // waitToFinish blocks until queued preference writes are done; copying earlier could keep
        // files from before the run's last changes.
        QueuedWork.waitToFinish();
        copyFiles(preferencesDir(), state);
    }

    private static void restorePreferences(File state) throws IOException {
        // A missing state folder means a first run: nothing is copied and the app starts with no
        // preferences.
        if (!state.isDirectory()) {
            System.out.println("First start: no kept state in " + state);
            return;
        }
        copyFiles(state, preferencesDir());
        System.out.println("Second start: state kept from " + state);
    }

    private static void copyFiles(File from, File to) throws IOException {
        to.mkdirs();
        // listFiles is null for a missing folder, which is treated as empty; only the top level is
        // copied, and files of the same name in the target are replaced while others stay.
        File[] files = from.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
