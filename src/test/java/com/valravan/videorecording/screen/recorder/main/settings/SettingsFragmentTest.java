package com.valravan.videorecording.screen.recorder.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import com.valravan.videorecording.screen.recorder.main.update.AppVersionUpdateManager;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The settings screen: each row shows its value, and a choice made in a row's list is stored and
 * shown on the row; the about row leads to the about screen and on to the terms in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void aResolutionChosenFromItsRowIsStoredAndShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        rowTitled(list, activity.getString(R.string.durec_setting_resolution)).performClick();
        String[] labels = SettingsItems.getResolutionLabels();
        int pick = labels.length - 1;
        // The list dialog's rows have their positions as ids; a choice is taken after a short delay.
        ShadowDialog.getLatestDialog().findViewById(pick).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(labels[pick], Math.min(MediaRecordParams.getResolution().first,
                MediaRecordParams.getResolution().second) + "p");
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
        int link = line.toString().indexOf(aboutActivity.getString(R.string.durec_about_protocol));
        line.getSpans(link, link + 1, ClickableSpan.class)[0].onClick(copyRight);
        Intent terms = shadowOf(aboutActivity).getNextStartedActivity();
        DuWebViewActivity web = Robolectric.buildActivity(DuWebViewActivity.class, terms).setup().get();
        assertEquals(aboutActivity.getString(R.string.durec_about_protocol),
                ((TextView) web.findViewById(R.id.durec_title)).getText().toString());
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
        WebView web = (WebView) ((ViewGroup) faqActivity.findViewById(R.id.durec_faq_webview_layout)).getChildAt(0);
        String page = "http://faq.example/h5/QA/Question?lang=" + activity.getString(R.string.durec_current_language);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(web).getLastLoadedUrl());
        ((DUFAQActivity.FAQJsObject) shadowOf(web).getJavascriptInterface("faq")).reload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /** The version row checks for an update; with none known it says the app is up to date. */
    @Test
    public void theVersionRowSaysTheAppIsUpToDateWhenNoUpdateIsKnown() {
        // The manager is a singleton: forget an update that an earlier test made known.
        ReflectionHelpers.setStaticField(AppVersionUpdateManager.class, "sInstance", null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);

        rowTitled(list, activity.getString(R.string.durec_update)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(activity.getString(R.string.durec_update_latest), toast.getText().toString());
    }

    private static RecyclerView showSettings(FragmentActivity activity) {
        SettingsFragment fragment = SettingsFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.recycleview);
    }

    /** Lays the list out tall enough for every row, and returns the row with this title. */
    private static View rowTitled(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.setting_item_title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        assertNotNull("no row " + title, null);
        return null;
    }
}
