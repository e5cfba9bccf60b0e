/*
 * Translates between the display names in LANGUAGES and Locale language/country codes, and applies
 * a chosen language to the application's resources. Each lookup scans the table in order and stops
 * at the first match. Names that aren't in the table fall back to English: code "en", empty
 * country and display name "English".
 */
package com.valravan.videorecording.screenrecorder.base.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Locale;

public class LanguageManager {

    public static String getCurrentLanguageName() {
        // The resource string holds a language code followed by a country, joined with no
        // separator, such as "zhcn" for simplified Chinese or "de" for German.
        // getLanguageDisplayName matches that joined form against the table.
        String cc = DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language);
        return getLanguageDisplayName(cc);
    }

    public static void setLanguage(String language) {
        String lang = getLanguageCode(language);
        String country = getLanguageCountry(language);

        Resources resources = DuRecorderApplication.getAppContext().getResources();
        Configuration config = resources.getConfiguration();
        // This changes the shared Configuration of the application resources in place. An unknown
        // name produces Locale("en", "").
        config.locale = new Locale(lang, country);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    protected static String getLanguageCode(String language) {
        for (String[] lang : LANGUAGES) {
            if (TextUtils.equals(lang[0], language)) {
                return lang[1];
            }
        }
        // A null or unknown name reaches here. Together with the "" that getLanguageCountry
        // returns, it yields the English locale.
        return "en";
    }

    protected static String getLanguageCountry(String language) {
        for (String[] lang : LANGUAGES) {
            if (TextUtils.equals(lang[0], language)) {
                return lang[2];
            }
        }
        return "";
    }

    private static String getLanguageDisplayName(String cc) {
        for (String[] lang : LANGUAGES) {
            // Code and country are joined before comparing, so "zh" + "tw" gives "zhtw", which
            // maps to 繁體中文. Rows with an empty country match on their code alone.
            if (TextUtils.equals(lang[1] + lang[2], cc)) {
                return lang[0];
            }
        }
        return "English";
    }

    /**
     * Each row is display name, language code and country. The two "zh" rows differ only by
     * country, which keeps their joined codes distinct.
     */
    public static final String[][] LANGUAGES = new String[][]{
            //Display Language, Local Language Code, Country
    {"Bahasa Indonesia","in",""},
    {"Bahasa Melayu","ms",""},
    {"čeština","cs",""},
    {"Deutsch","de",""},
    {"English","en",""},
    {"Español","es",""},
    {"Filipino","fil",""},
    {"Français","fr",""},
    {"Italiano","it",""},
    {"Nederlands","nl",""},
    {"Polski","pl",""},
    {"Português","pt",""},
    {"Română","ro",""},
    {"Tiếng Việt","vi",""},
    {"Türkçe","tr",""},
    {"Ελληνικά","el",""},
    {"ру\u0301сский","ru",""},
    {"українська","uk",""},
    {"فارسی","fa",""},
    {"हिन्दी","hi",""},
    {"ภาษาไทย","th",""},
    {"বাংলা","bn",""},
    {"العربية","ar",""},
    {"한국어","ko",""},
    {"日本語","ja",""},
    {"简体中文","zh","cn"},
    {"繁體中文","zh","tw"},
    };

}
