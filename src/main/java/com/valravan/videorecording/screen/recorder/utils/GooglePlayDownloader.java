/*
 * Opens an app's store listing, trying the Play Store app first and then a plain URL launch
 * through PackageUtils. downloadApp sends a play.google.com link that carries an id query
 * parameter to openPlayStore and passes any other link to PackageUtils.openUrl, swallowing
 * failures from both. openPlayStore builds a details URL, attaches a URL-encoded referrer built
 * from ReferrerParams by buildReferrerUrl, and tries an ACTION_VIEW intent bound to the Play Store
 * package before falling back. openMarket follows the same pattern with a market URL and no
 * referrer.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GooglePlayDownloader {

    /**
     * Values for the utm_ referrer keys; a null or empty field is left out of the referrer, and
     * source defaults to apps.
     */
    public static class ReferrerParams {
        public String campaign;
        public String medium;
        public String term;
        public String content;
        public String source = "apps";
    }
    
    /**
     * Thrown by openPlayStore when the URL fallback cannot be launched, carrying the fallback's
     * message.
     */
    public static class GooglePlayException extends Exception {
        public GooglePlayException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown by openMarket when both the Play Store intent and the URL fallback fail.
     */
    public static class MarketException extends Exception {
        public MarketException(String msg) {
            super(msg);
        }
    }

    /**
     * A null or empty URL is ignored. The host must equal play.google.com exactly, so any other
     * host, subdomains included, goes to the URL launch; the id parameter serves as both package
     * name and campaign.
     */
    public static void downloadApp(String downloadUrl, String medium) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        Context context = DuRecorderApplication.getAppContext();
        Uri uri = Uri.parse(downloadUrl);
        String host = uri.getHost();
        Logger.info("DownGoogleloader", "downloadApp " + downloadUrl + " " + host);
        if (TextUtils.equals(host, "play.google.com")) {
            String id = uri.getQueryParameter("id");
            if (!TextUtils.isEmpty(id)) {
                try {
                    GooglePlayDownloader.openPlayStore(context.getApplicationContext(), id, medium);
                } catch (GooglePlayDownloader.GooglePlayException e) {
                }
            } else {
                Logger.info("DownGoogleloader", "GP package name is empty!");
            }
        } else {
            try {
                PackageUtils.openUrl(context, downloadUrl);
            } catch (PackageUtils.LaunchException e) {
            }
        }
    }

    public static void openMarket(Context context, String packageName) throws MarketException {
        String url = "market://details?id=" + packageName;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the context may be the application context, which cannot
        // start an activity without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            // Any failure starting the Play Store app, such as the package being absent, leads to
            // the plain URL launch with the same market URL.
            context.startActivity(intent);
        } catch (Exception ex) {
            try {
                PackageUtils.openUrl(context, url);
            } catch (PackageUtils.LaunchException e) {
                throw new MarketException(e.getMessage());
            }
        }
    }

    /**
     * downlaod apk from google play store
     *
     * @param context  context
     * @param packageName  the package name of google play app to download
     * @param medium  the advertising medium used to download the apk
     * @throws GooglePlayException if can not open google play
     */
    public static void openPlayStore(Context context, String packageName, String medium) throws GooglePlayException {
        ReferrerParams params = new ReferrerParams();
        params.campaign = packageName;
        params.medium = medium;

        String baseUrl = "https://play.google.com/store/apps/details?id=";
        String url = baseUrl + packageName;
        url = buildReferrerUrl(url, params);

        // The install check avoids firing an intent that cannot resolve; if the store is missing
        // or the intent throws, the https URL with its referrer is opened through PackageUtils
        // instead.
        if (PackageUtils.isPackageInstalled(context, "com.android.vending")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }

        try {
            PackageUtils.openUrl(context, url);
        } catch (PackageUtils.LaunchException e) {
            throw new GooglePlayException(e.getMessage());
        }
    }

    /**
     * Each present field adds name=value&, then anid=admob is always added and the trailing
     * ampersand is trimmed. For campaign com.x.y and medium banner the raw referrer is
     * utm_campaign=com.x.y&utm_source=apps&utm_medium=banner&anid=admob. If encoding fails the URL
     * is returned without a referrer.
     */
    private static String buildReferrerUrl(String url, ReferrerParams params) {
        StringBuilder sb = new StringBuilder();
        sb.append(buildReferrerParam("utm_campaign", params.campaign));
        sb.append(buildReferrerParam("utm_source", params.source));
        sb.append(buildReferrerParam("utm_medium", params.medium));
        sb.append(buildReferrerParam("utm_term", params.term));
        sb.append(buildReferrerParam("utm_content", params.content));

        sb.append(buildReferrerParam("anid", "admob"));
        try {
            String referrer = sb.toString();
            int lastPos = referrer.lastIndexOf("&");
            if (lastPos == referrer.length() - 1) {
                referrer = referrer.substring(0, referrer.length() - 1);
            }
            Logger.info("DownGoogleloader", "referrer:" + referrer);
            // Encoding the whole referrer as one value stops its inner = and & from being read as
            // separate parameters of the outer URL.
            referrer = URLEncoder.encode(referrer, "UTF-8");
            Logger.info("DownGoogleloader", "after encode,referrer:" + referrer);
            String referrerUrl = url + "&" + "referrer=" + referrer;
            Logger.info("DownGoogleloader", "download url with referrer:" + referrerUrl);
            return referrerUrl;
        } catch (IndexOutOfBoundsException ex) {
        } catch (UnsupportedEncodingException e) {
        }

        return url;
    }

    /**
     * A null or empty value gives an empty string, so the key is left out entirely.
     */
    private static String buildReferrerParam(String name, String value) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(value)) {
            sb.append(name);
            sb.append("=");
            sb.append(value);
            sb.append("&");
        }
        return sb.toString();
    }
}
