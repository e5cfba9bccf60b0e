/*
 * Registers SharedPrefsProvider under its authority with Robolectric and drives it through the
 * ContentResolver in two ways: by call methods with Bundle extras, and by update and insert with
 * ContentValues. Results are checked against the real preferences file named shared. The test
 * thereby shows that the provider writes to the same store the app reads.
 */
package com.daldato.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences provider: other processes write and read the app's preferences through it. */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefsProviderTest {

    private static final Uri URI = Uri.parse("content://com.screenshot.REC.screen.recorder.free.durecorder.prefs");

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SharedPrefsProvider.class, URI.getAuthority());
        resolver = app.getContentResolver();
    }

    /**
     * Every request carries the file name, the key and a type number, and the caller adds a value
     * when one is needed.
     */
    private static Bundle extras(String key, int type) {
        Bundle extras = new Bundle();
        extras.putString("filename", "shared");
        extras.putString("key", key);
        extras.putInt("type", type);
        return extras;
    }

    @Test
    public void valuesPutThroughTheProviderAreReadBack() {
        Bundle put = extras("count", 1);
        put.putInt("value", 42);
        assertTrue(resolver.call(URI, "put", null, put).getBoolean("result"));
        assertEquals(42, app.getSharedPreferences("shared", Context.MODE_PRIVATE).getInt("count", 0));

        Bundle get = extras("count", 1);
        // The value sent with get is -1, so a 42 in the answer can only come from the stored
        // entry.
        get.putInt("value", -1);
        assertEquals(42, resolver.call(URI, "get", null, get).getInt("value"));
        assertTrue(resolver.call(URI, "contains", null, extras("count", 1)).getBoolean("value"));

        resolver.call(URI, "remove", null, extras("count", 1));
        assertFalse(resolver.call(URI, "contains", null, extras("count", 1)).getBoolean("value"));
    }

    @Test
    public void contentValuesPathPutsAndAnswersInTheUri() {
        ContentValues values = new ContentValues();
        values.put("filename", "shared");
        values.put("key", "title");
        values.put("type", 5);
        values.put("value", "screen");
        // On the ContentValues path the method travels as the update's selection string, and a
        // handled put answers 1.
        assertEquals(1, resolver.update(URI, values, "put", null));

        values.put("method", "get");
        values.put("value", "none");
        // insert takes the method from the values and returns the found value as the Uri's text:
        // screen, not the none sent along.
        assertEquals("screen", resolver.insert(URI, values).toString());
        // An unknown method changes nothing and answers 0.
        assertEquals(0, resolver.update(URI, values, "unknown", null));
    }
}
