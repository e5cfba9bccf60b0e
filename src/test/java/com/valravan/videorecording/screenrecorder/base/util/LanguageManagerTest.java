/*
 * Checks that LanguageManager changes the strings the application shows, and that
 * LocaleContexts.applyLocale gives a context in the language chosen by its display name.
 * Traditional and simplified Chinese must map to different countries to get different strings. An
 * unknown name gives English.
 */
package com.valravan.videorecording.screenrecorder.base.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchingTheLanguageChangesTheStringsShown() {
        // Without a saved choice, the language is English and the application's resources show the
        // English string.
        assertEquals("English", LanguageManager.getCurrentLanguageName());
        assertEquals("Language", app.getString(R.string.durec_languages));

        // Changing the language changes the application's own resources, not only a new context.
        LanguageManager.setLanguage("Deutsch");

        assertEquals("Sprache", app.getString(R.string.durec_languages));
        assertEquals("Deutsch", LanguageManager.getCurrentLanguageName());
    }

    @Test
    public void screensTakeTheSavedLanguageAndChineseNeedsItsCountry() {
        // Both names share the Chinese language and differ only in country, so the country decides
        // which string set is used.
        assertEquals("語言", LocaleContexts.applyLocale(app, "繁體中文").getString(R.string.durec_languages));
        assertEquals("语言", LocaleContexts.applyLocale(app, "简体中文").getString(R.string.durec_languages));
        // A name that isn't in the table falls back to English.
        assertEquals("Language", LocaleContexts.applyLocale(app, "Klingon").getString(R.string.durec_languages));
    }
}
