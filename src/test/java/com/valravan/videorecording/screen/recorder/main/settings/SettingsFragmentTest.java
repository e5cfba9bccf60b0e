/*
 * Each test hosts SettingsFragment in a bare FragmentActivity through SettingsTestSupport, finds a
 * row by its title and clicks it. It then checks what follows: a stored value and summary, an
 * intent on a started-activity queue, a toast, pinned shortcuts, or a change in the list. Screens
 * reached through those intents are built from the very intent the click started, so they read the
 * extras the settings code put in. Some tests prepare state first: a shortcut manager that allows
 * pinning, an overlay settings activity, a stub backend, or a cleared singleton.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import static com.valravan.videorecording.screen.recorder.main.settings.SettingsTestSupport.indexOfRow;
import static com.valravan.videorecording.screen.recorder.main.settings.SettingsTestSupport.rowTitled;
import static com.valravan.videorecording.screen.recorder.main.settings.SettingsTestSupport.showSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport;
import com.valravan.videorecording.screen.recorder.main.shortcut.VideoEditShortcutActivity;
import com.valravan.videorecording.screen.recorder.main.update.AppVersionUpdateManager;
import com.valravan.videorecording.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;
import com.valvatec.checker.ui.UserPlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen: each row shows its value, and a choice made in a row's list is stored and
 * shown on the row; the about row leads to the about screen and on to the terms in the web view;
 * every row that the screen handles stands in the list where the code's conditions put it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Picks the last resolution label, then checks both the stored recording size and the row's
     * summary. The smaller side of the stored pair with "p" appended must equal the label, so a
     * label of 720p matches a size of 1280 by 720 in either order.
     */
    @Test
    public void aResolutionChosenFromItsRowIsStoredAndShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        rowTitled(list, activity.getString(R.string.durec_setting_resolution)).performClick();
        String[] labels = SettingsItems.getResolutionLabels();
        int pick = labels.length - 1;
        // The list dialog's rows have their positions as ids; a choice is taken after a short delay.
        ShadowDialog.getLatestDialog().findViewById(pick).performClick();
        // The choice is applied after a delay, so 300 ms of fake time are run before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(labels[pick], Math.min(MediaRecordParams.getResolution().first,
                MediaRecordParams.getResolution().second) + "p");
        // The row is looked up again rather than reusing the clicked view, so the check reads the
        // row as the list shows it now.
        View row = rowTitled(list, activity.getString(R.string.durec_setting_resolution));
        assertEquals(labels[pick], ((TextView) row.findViewById(R.id.setting_item_summary)).getText().toString());
    }

    @Test
    public void theAboutRowOpensAboutWhoseTermsOpenInTheWebView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        rowTitled(list, activity.getString(R.string.durec_menu_about)).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(DuAboutActivity.class.getName(), about.getComponent().getClassName());
        DuAboutActivity aboutActivity = Robolectric.buildActivity(DuAboutActivity.class, about).setup().get();

        // The terms are a link in the copyright line.
        TextView copyRight = aboutActivity.findViewById(R.id.durecord_about_copy_right);
        Spanned line = (Spanned) copyRight.getText();
        // Finds the link by where the protocol title starts inside the line, then takes the first
        // clickable span covering that one character.
        int link = line.toString().indexOf(aboutActivity.getString(R.string.durec_about_protocol));
        // Calling onClick on the span triggers the link without simulating a touch.
        line.getSpans(link, link + 1, ClickableSpan.class)[0].onClick(copyRight);
        // The terms intent is read from the about activity's own queue, where its link started it.
        Intent terms = shadowOf(aboutActivity).getNextStartedActivity();
        DuWebViewActivity web = Robolectric.buildActivity(DuWebViewActivity.class, terms).setup().get();
        assertEquals(aboutActivity.getString(R.string.durec_about_protocol),
                ((TextView) web.findViewById(R.id.durec_title)).getText().toString());
        // The terms page is a bundled asset, so this check needs no network.
        assertEquals("file:///android_asset/help.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * The FAQ row opens the FAQ page, the backend's, in a web view; a page that fails to load
     * gives way to the app's own not-found page, whose reload asks for the failed page again.
     */
    @Test
    public void theFaqRowOpensTheFaqPageAndAFailedLoadOffersAReload() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        rowTitled(list, activity.getString(R.string.durec_FAQ)).performClick();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        DUFAQActivity faqActivity = Robolectric.buildActivity(DUFAQActivity.class, faq).setup().get();
        // The web view is reached as the layout's first child rather than by id, so it must sit at
        // index 0.
        WebView web = (WebView) ((ViewGroup) faqActivity.findViewById(R.id.durec_faq_webview_layout)).getChildAt(0);
        // The expected URL carries the language resource as its lang parameter, so the check holds
        // in whatever locale the test runs.
        String page = "http://faq.example/h5/QA/Question?lang=" + activity.getString(R.string.durec_current_language);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // Reports a host-lookup failure for the FAQ page through the client the activity
        // installed.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(web).getLastLoadedUrl());
        ((DUFAQActivity.FAQJsObject) shadowOf(web).getJavascriptInterface("faq")).reload();
        // The reload takes effect only after the main looper runs, so the looper is drained before
        // the last loaded URL is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The failed page's URL is loaded again rather than the not-found page, so the activity
        // must have kept the address that failed.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /** The version row checks for an update; with none known it says the app is up to date. */
    @Test
    public void theVersionRowSaysTheAppIsUpToDateWhenNoUpdateIsKnown() {
        // The manager is a singleton: forget an update that an earlier test made known.
        ReflectionHelpers.setStaticField(AppVersionUpdateManager.class, "sInstance", null);
        // The activity is built after the reset, so the settings screen gets a fresh manager with
        // no update on record.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        // Clicking starts the update check, and idling lets the posted work show the toast before
        // it is read.
        rowTitled(list, activity.getString(R.string.durec_update)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast's text is read from the message field of its custom view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(activity.getString(R.string.durec_update_latest), toast.getText().toString());
    }

    /**
     * The rows that the screen handles stand in the list and do their jobs: the user experience
     * program opens its page, the shortcut rows pin the editor and Screen videos, the subscribe row
     * opens the channel, the repair row opens the system UI's overlay screen where the system has
     * one; no debug entrance shows in this release build.
     */
    @Test
    public void theRowsTheScreenHandlesStandInTheListAndDoTheirJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Reports pinning as supported, so the shortcut rows can make pin requests that
        // getPinnedShortcuts later returns.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        // The system's settings have the overlay permission screen.
        ComponentName overlayScreen = new ComponentName("com.android.settings", "com.android.settings.OverlaySettings");
        // Registers an exported activity that handles the overlay permission action with a
        // package: data URI, so an intent for that screen resolves. The repair row opens that
        // screen only where the system has one.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(overlayScreen).exported = true;
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(overlayScreen, filter);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        // Each click is followed at once by reading its intent, because getNextStartedActivity
        // removes what it returns and the next check must see the next row's launch.
        rowTitled(list, activity.getString(R.string.gdpr_user_plan_title)).performClick();
        assertEquals(UserPlanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        rowTitled(list, activity.getString(R.string.durec_subscribe_durecorder_on_ytb)).performClick();
        // The subscribe row puts the channel address from SettingsItems into the intent as its
        // data.
        assertEquals(SettingsItems.getChannelUrl(), shadowOf(app).getNextStartedActivity().getDataString());
        rowTitled(list, activity.getString(R.string.durec_setting_item_systemui_repair)).performClick();
        // The repair row's intent targets the system UI package through a package: URI, which
        // matches the filter registered above.
        assertEquals("package:com.android.systemui", shadowOf(app).getNextStartedActivity().getDataString());

        rowTitled(list, activity.getString(R.string.durec_setting_item_edit_shortcut)).performClick();
        rowTitled(list, activity.getString(R.string.durec_setting_item_feed_shortcut)).performClick();
        // Pins arrive asynchronously, so this polls for about 5 seconds (250 × 20 ms) until two
        // shortcuts are pinned. If fewer arrive, the set comparison below fails.
        for (int i = 0; i < 250 && shortcuts.getPinnedShortcuts().size() < 2; i++) {
            Thread.sleep(20);
        }
        // The pins are compared as a set of target activities, so their order does not matter.
        Set<String> opened = new HashSet<>();
        for (ShortcutInfo pinned : shortcuts.getPinnedShortcuts()) {
            opened.add(pinned.getIntent().getComponent().getClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(VideoEditShortcutActivity.class.getName(),
                VideoFeedActivity.class.getName())), opened);

        // indexOfRow returns -1 when no laid-out row carries the debug title.
        assertEquals(-1, indexOfRow(list, activity.getString(R.string.durec_setting_item_debug)));
    }

    /**
     * Signed in to YouTube, the sign-out row stands right below the share row; signing out there
     * takes it away and leaves the other rows in place.
     */
    @Test
    public void theYouTubeSignOutRowFollowsTheShareRowAndSignsOut() throws Exception {
        // The stub server gets the backend and YouTube live services before it starts. Its address
        // goes into the property the backend host is read from, and the finally block clears the
        // property and stops the server even when an assertion fails.
        StubServer server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        try {
            // Network, storage and a signed-in account are set up before the fragment is created,
            // so the list is built with the sign-out row in it.
            YouTubeTestSupport.onWifi();
            StorageTestSupport.mount();
            YouTubeTestSupport.signIn();
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            RecyclerView list = showSettings(activity);
            // The share row's title is built by formatting the app name into the subtitle
            // resource, the same way the row shows it.
            String share = activity.getString(R.string.durec_setting_item_share_app_subtitle, activity.getString(R.string.app_name));
            String signOut = activity.getString(R.string.durec_log_out_youtube_account);
            // The positions must be adjacent: if the share row is at 5, the sign-out row must be
            // at 6.
            assertEquals(indexOfRow(list, share) + 1, indexOfRow(list, signOut));

            rowTitled(list, signOut).performClick();
            // Confirms in the dialog that the sign-out row opened; idling then runs the sign-out
            // and the list update.
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(-1, indexOfRow(list, signOut));
            // Another row is still listed after the removal, showing that the list was not
            // emptied.
            assertNotEquals(-1, indexOfRow(list, activity.getString(R.string.durec_video_settings)));
            assertFalse(YouTubeLoginManager.getInstance(activity).isLoggedIn());
        } finally {
            System.clearProperty(BackendHost.PROPERTY);
            server.stop();
        }
    }
}
