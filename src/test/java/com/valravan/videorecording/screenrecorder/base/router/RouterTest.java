package com.valravan.videorecording.screenrecorder.base.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valravan.videorecording.screen.recorder.ActivityRegistry;
import com.valravan.videorecording.screenrecorder.base.router.plugin.SafeRouterPlugin;
import com.valvatec.checker.ui.ConsentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private Application app;
    private RouteRegistry registry;
    private CompositeRouter composite;

    /** The chain that the application builds at start: the activity registry in a safe router. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        registry = new RouteRegistry();
        composite = new CompositeRouter();
        composite.addRouter(new ActivityRegistry(app));
        registry.addRouter(new SafeRouterPlugin(composite));
    }

    @Test
    public void appUrlOpensTheScreenItNamesWithItsQueryAsExtras() {
        // The query splits into "from"="banner", "next"="a=b" (split only at the first "=") and
        // "flag" with no "=", which gets "".
        String url = "app://activity/ConsentActivity?from=banner&next=a=b&flag";
        assertTrue(registry.canHandle(url));

        registry.route(app, url);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("banner", started.getStringExtra("from"));
        // A value keeps every "=" after the first; a key without one gets an empty value.
        assertEquals("a=b", started.getStringExtra("next"));
        assertEquals("", started.getStringExtra("flag"));
        // The application is no activity, so the screen opens in a new task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unknownScreensOtherSchemesAndMalformedUrlsAreRefusedWithoutError() {
        // Refused for three reasons: an unknown screen name, a host other than "activity", and a
        // scheme other than "app".
        assertFalse(registry.canHandle("app://activity/NoSuchActivity"));
        assertFalse(registry.canHandle("app://settings/ConsentActivity"));
        assertFalse(registry.canHandle("ftp://activity/ConsentActivity"));
        // No host, and a url that java.net.URI rejects: the safe router swallows both.
        assertFalse(registry.canHandle("app:/ConsentActivity"));
        assertFalse(registry.canHandle("app://activity/%%"));
        // Routing the malformed URL raises no exception and starts nothing.
        registry.route(app, "app://activity/%%");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registryRoutesOnlyThroughTheFirstRouterThatAccepts() {
        List<String> routed = new ArrayList<>();
        // This router accepts every URL, but it comes after the safe router in the registry.
        registry.addRouter(new UrlRouter() {
            @Override
            public boolean canHandle(String url) {
                return true;
            }

            @Override
            public void route(Context context, String url) {
                routed.add(url);
            }
        });

        // The app URL is taken by the safe router first, so the catch-all only sees the https URL
        // that no earlier router accepted.
        registry.route(app, "app://activity/ConsentActivity");
        registry.route(app, "https://example.org/page");

        assertEquals(1, routed.size());
        assertEquals("https://example.org/page", routed.get(0));
    }
}
