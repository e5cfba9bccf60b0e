/*
 * Checks the web, market and deep-link router plugins behind SafeRouterPlugin, in the order the
 * application adds them. Each test routes a URL through the RouteRegistry. It then reads the
 * Intent that the shadowed application recorded as started. The install helper registers a fake
 * package with a launcher activity in the shadow package manager, so the market plugin can tell an
 * installed app from a missing one.
 */
package com.valravan.videorecording.screenrecorder.base.router;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.valravan.videorecording.screen.recorder.ActivityRegistry;
import com.valravan.videorecording.screen.recorder.main.settings.DuWebViewActivity;
import com.valravan.videorecording.screenrecorder.base.router.plugin.DeepLinkRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.router.plugin.MarketRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.router.plugin.SafeRouterPlugin;
import com.valravan.videorecording.screenrecorder.base.router.plugin.WebRouterPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web, market and deep-link plugins, in the chain that the application builds at start. */
@RunWith(RobolectricTestRunner.class)
public class RouterPluginsTest {
    private Application app;
    private RouteRegistry registry;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CompositeRouter gets ActivityRegistry first, then the web, market and deep-link plugins,
        // as in the application's start code.
        CompositeRouter composite = new CompositeRouter();
        composite.addRouter(new ActivityRegistry(app));
        composite.addRouter(new WebRouterPlugin());
        composite.addRouter(new MarketRouterPlugin());
        composite.addRouter(new DeepLinkRouterPlugin());
        registry = new RouteRegistry();
        // The registry holds only the safe router, so every URL reaches the plugins through it.
        registry.addRouter(new SafeRouterPlugin(composite));
    }

    /**
     * Adds the package and a ".Main" activity that answers MAIN/LAUNCHER, so a launch intent for
     * the package resolves to it.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
    }

    @Test
    public void webPageOpensInTheAppsWebView() {
        // The app routes a page from a screen's context (a banner's view).
        registry.route(Robolectric.buildActivity(Activity.class).get(), "https://example.org/event?id=3");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DuWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The web plugin passes the page address to DuWebViewActivity in the "url" extra.
        assertEquals("https://example.org/event?id=3", started.getStringExtra("url"));
    }

    @Test
    public void storePageForAMissingAppAndTheAppItselfOnceInstalled() {
        // With org.other not installed, the market URL itself is opened as the Intent's data.
        registry.route(app, "market://details?id=org.other");
        assertEquals("market://details?id=org.other", shadowOf(app).getNextStartedActivity().getDataString());

        install("org.other");
        // Once the package has a launcher activity, the same URL starts that app instead of the
        // store page.
        registry.route(app, "market://details?id=org.other");
        assertEquals("org.other", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void deepLinkOpensTheLinkInItsAppWithTheOtherKeysAsExtras() {
        install("org.other");
        // do_pkg names the app and do_url becomes the data; any other key, here "from", is passed
        // on as a string extra.
        registry.route(app, "deepLink://open?do_pkg=org.other&do_url=other://room/7&from=banner");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("other://room/7", started.getDataString());
        assertEquals("org.other", started.getPackage());
        assertEquals("banner", started.getStringExtra("from"));
    }
}
