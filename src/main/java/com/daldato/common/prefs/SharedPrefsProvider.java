/*
 * Exposes one app's SharedPreferences files to callers through a ContentProvider, with the file
 * name, key, value type code and value passed in each request. There are two entry paths. call()
 * takes a Bundle, goes to BundleOps and returns typed results in a Bundle. insert() and update()
 * take ContentValues and go to ValuesOps. insert() handles reads and returns the answer as a Uri,
 * and update() handles writes and returns a count. Each request opens its own preferences file, so
 * no request state is kept between calls.
 */
package com.daldato.common.prefs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class SharedPrefsProvider extends ContentProvider {
    // Value type codes: 1 int, 2 long, 3 boolean, 4 float, 5 string.
    static final class ValuesOps {
        /**
         * Removes every key in the named file. It returns 1 whether or not the file held anything,
         * and update() passes that straight back as its result.
         */
        static int clearAll(final Context context, final ContentValues values) {
            final SharedPreferences preferences = getPreferences(context, values);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();

            return 1;
        }

        /**
         * The answer comes back as a Uri parsed from "true" or "false", because insert() must
         * return a Uri; the caller reads the outcome from that Uri's string form.
         */
        static Uri containsKey(final Context context, final ContentValues values) {
            final SharedPreferences preferences = getPreferences(context, values);
            final String key = values.getAsString("key");
            final boolean contains = preferences.contains(key);

            return Uri.parse(Boolean.toString(contains));
        }

        /**
         * Reads the key, with the request's "value" as the default, and turns the result into a
         * Uri string. For example, type 2, an absent key and value 7L give the Uri "7". "type",
         * and "value" for the primitive types, are unboxed into primitives, so the request is
         * expected to carry them.
         */
        static Uri getValue(final Context context, final ContentValues values) {
            final SharedPreferences preferences = getPreferences(context, values);

            final int type = values.getAsInteger("type");
            final String key = values.getAsString("key");

            if (1 == type) {
                int result = preferences.getInt(key, values.getAsInteger("value"));
                return Uri.parse(Integer.toString(result));
            } else if (2 == type) {
                long result = preferences.getLong(key, values.getAsLong("value"));
                return Uri.parse(Long.toString(result));
            } else if (3 == type) {
                boolean result = preferences.getBoolean(key, values.getAsBoolean("value"));
                return Uri.parse(Boolean.toString(result));
            } else if (4 == type) {
                float result = preferences.getFloat(key, values.getAsFloat("value"));
                return Uri.parse(Float.toString(result));
            } else if (5 == type) {
                final String result = preferences.getString(key, values.getAsString("value"));
                // A missing key with no string default yields null here, which the caller can't
                // tell apart from an unknown type code.
                return (result != null) ? Uri.parse(result) : null;
            }

            // A type code outside 1 to 5 reads nothing and returns null.
            return null;
        }

        /**
         * All ValuesOps methods open their file through this. "filename" picks the file, and a
         * missing "filemode" falls back to 0, which is Context.MODE_PRIVATE.
         */
        static SharedPreferences getPreferences(final Context context, final ContentValues values) {
            final String filename = values.getAsString("filename");
            final Integer filemode = values.getAsInteger("filemode");

            return context.getSharedPreferences(filename, (filemode != null) ? filemode : 0);
        }

        /**
         * Writes one typed value and commits it with apply(), which updates memory at once and
         * writes to disk in the background. It returns 1 on a write and 0 for an unknown type
         * code. In the 0 case the editor is never applied, so nothing changes.
         */
        static int putValue(final Context context, final ContentValues values) {
            final SharedPreferences preferences = getPreferences(context, values);

            final int type = values.getAsInteger("type");
            final String key = values.getAsString("key");

            final SharedPreferences.Editor editor = preferences.edit();
            if (1 == type) {
                editor.putInt(key, values.getAsInteger("value"));
            } else if (2 == type) {
                editor.putLong(key, values.getAsLong("value"));
            } else if (3 == type) {
                editor.putBoolean(key, values.getAsBoolean("value"));
            } else if (4 == type) {
                editor.putFloat(key, values.getAsFloat("value"));
            } else if (5 == type) {
                editor.putString(key, values.getAsString("value"));
            } else {
                return 0;
            }

            editor.apply();

            return 1;
        }

        /**
         * Returns 1 even when the key was not present, so the count does not show whether anything
         * was removed.
         */
        static int removeValue(final Context context, final ContentValues values) {
            final SharedPreferences preferences = getPreferences(context, values);
            final String key = values.getAsString("key");

            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();

            return 1;
        }
    }

    /**
     * Does the same work as ValuesOps for call(). Results are Bundles whose "result" flag is set
     * to true when an operation ran, and any read value goes under "value" with its own type, so
     * nothing is converted to a string.
     */
    static final class BundleOps {
        static Bundle clearAll(final Context context, final Bundle extras) {
            final SharedPreferences preferences = getPreferences(context, extras);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();

            final Bundle result = new Bundle();
            result.putBoolean("result", true);

            return result;
        }

        /**
         * "result" is always true here. The actual answer is the boolean stored under "value".
         */
        static Bundle containsKey(final Context context, final Bundle extras) {
            final String key = extras.getString("key");
            final SharedPreferences preferences = getPreferences(context, extras);
            final boolean contains = preferences.contains(key);

            final Bundle result = new Bundle();
            result.putBoolean("result", true);
            result.putBoolean("value", contains);

            return result;
        }

        static Bundle getValue(final Context context, final Bundle extras) {
            final String key = extras.getString("key");
            // Bundle.getInt returns 0 for a missing "type", and 0 matches no branch below.
            final int type = extras.getInt("type");
            final SharedPreferences preferences = getPreferences(context, extras);

            final Bundle result = new Bundle();

            if (1 == type) {
                // A missing "value" gives the Bundle getter's default (0, 0L, false, 0f or null),
                // and that becomes the fallback for an absent key.
                int defValue = extras.getInt("value");
                int value = preferences.getInt(key, defValue);

                result.putBoolean("result", true);
                result.putInt("value", value);
            } else if (2 == type) {
                long defValue = extras.getLong("value");
                long value = preferences.getLong(key, defValue);

                result.putBoolean("result", true);
                result.putLong("value", value);
            } else if (3 == type) {
                boolean defValue = extras.getBoolean("value");
                boolean value = preferences.getBoolean(key, defValue);

                result.putBoolean("result", true);
                result.putBoolean("value", value);
            } else if (4 == type) {
                float defValue = extras.getFloat("value");
                float value = preferences.getFloat(key, defValue);

                result.putBoolean("result", true);
                result.putFloat("value", value);
            } else if (5 == type) {
                String defValue = extras.getString("value");
                String value = preferences.getString(key, defValue);

                result.putBoolean("result", true);
                result.putString("value", value);
            }

            // For an unknown type code the Bundle comes back empty, with no "result" key, which is
            // how callers see the failure.
            return result;
        }

        /**
         * apply() is called inside each branch, so an unknown type code leaves the editor
         * uncommitted and returns an empty Bundle.
         */
        static Bundle putValue(final Context context, final Bundle extras) {
            final String key = extras.getString("key");
            final int type = extras.getInt("type");
            final SharedPreferences preferences = getPreferences(context, extras);

            final SharedPreferences.Editor editor = preferences.edit();

            final Bundle result = new Bundle();

            if (1 == type) {
                editor.putInt(key, extras.getInt("value"));
                editor.apply();

                result.putBoolean("result", true);
            } else if (2 == type) {
                editor.putLong(key, extras.getLong("value"));
                editor.apply();

                result.putBoolean("result", true);
            } else if (3 == type) {
                editor.putBoolean(key, extras.getBoolean("value"));
                editor.apply();

                result.putBoolean("result", true);
            } else if (4 == type) {
                editor.putFloat(key, extras.getFloat("value"));
                editor.apply();

                result.putBoolean("result", true);
            } else if (5 == type) {
                editor.putString(key, extras.getString("value"));
                editor.apply();

                result.putBoolean("result", true);
            }

            return result;
        }

        static Bundle removeValue(final Context context, final Bundle extras) {
            final String key = extras.getString("key");
            final SharedPreferences preferences = getPreferences(context, extras);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();

            final Bundle result = new Bundle();
            result.putBoolean("result", true);

            return result;
        }

        /**
         * Opens the file for BundleOps. A missing "filemode" defaults to 0 through getInt's
         * fallback, the same as the ValuesOps path.
         */
        static SharedPreferences getPreferences(final Context context, final Bundle extras) {
            final String filename = extras.getString("filename");
            final int filemode = extras.getInt("filemode", 0);

            return context.getSharedPreferences(filename, filemode);
        }
    }

    /**
     * Starts with NO_MATCH as its root code. getType() compares what it matches against code 1.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static String authority;

    static Uri contentUri;

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        // Without a method name or extras there is nothing to run, so null is returned instead of
        // a result Bundle.
        if (method == null || extras == null) {
            return null;
        }

        final Context context = getContext();

        // The method name picks the operation. All five operations are available here, while the
        // ContentValues path splits them between insert() and update().
        if ("get".equals(method)) {
            return BundleOps.getValue(context, extras);
        } else if ("put".equals(method)) {
            return BundleOps.putValue(context, extras);
        } else if ("contains".equals(method)) {
            return BundleOps.containsKey(context, extras);
        } else if ("remove".equals(method)) {
            return BundleOps.removeValue(context, extras);
        } else if ("clear".equals(method)) {
            return BundleOps.clearAll(context, extras);
        }

        // An unknown method name returns null, which is different from the empty Bundle an unknown
        // type code produces.
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Removals go through update() with "remove" or through call(), never through delete().
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(final Uri uri) {
        // Only a URI matching code 1 is reported as "shared_prefs". Every other URI gets "none".
        if (uriMatcher.match(uri) == 1) {
            return "shared_prefs";
        }

        return "none";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // insert() serves the read operations because its Uri return value can carry the answer
        // string from ValuesOps.
        uriMatcher.match(uri);

        if (values == null) {
            return null;
        }

        // The operation name is taken from the values themselves under "method". Write operations
        // named here fall through to null.
        final String method = values.getAsString("method");
        final Context context = getContext();

        if ("get".equals(method)) {
            return ValuesOps.getValue(context, values);
        } else if ("contains".equals(method)) {
            return ValuesOps.containsKey(context, values);
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        // Reads go through insert() or call(), so a cursor query is never supported.
        throw new UnsupportedOperationException("query");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String method,
            final String[] selectionArgs) {
        // The selection argument carries the operation name, and an empty one is rejected before
        // any preferences file is opened.
        if (values == null || TextUtils.isEmpty(method)) {
            return 0;
        }

        uriMatcher.match(uri);

        final Context context = getContext();

        // Only write operations are handled here, and each returns 1 on success the way a row
        // count would.
        if ("put".equals(method)) {
            return ValuesOps.putValue(context, values);
        } else if ("clear".equals(method)) {
            return ValuesOps.clearAll(context, values);
        } else if ("remove".equals(method)) {
            return ValuesOps.removeValue(context, values);
        }

        // An unknown operation name returns 0, the same as an unknown type code in putValue.
        return 0;
    }
}
