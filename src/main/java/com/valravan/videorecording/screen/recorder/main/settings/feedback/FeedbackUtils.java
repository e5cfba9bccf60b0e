/*
 * Sends feedback through the feedback client and keeps failed messages in a local SQLite table for
 * later retry. submitFeedback tries one send and, on failure, inserts the message into the table.
 * sendPendingAsync runs trySendPending through ThreadUtils.execute, which loads every stored row,
 * resends each one and deletes the rows that succeed. FeedbackDatabase is one shared instance
 * wrapping a single SQLiteOpenHelper, and its record methods catch SQLite errors and drop them,
 * logging only when FeatureFlags.DEBUG is set.
 */
package com.valravan.videorecording.screen.recorder.main.settings.feedback;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.ArrayList;

public class FeedbackUtils {

    static void trySendPending(Context ctx) {
        sendPendingFeedback(ctx);
    }

    public static boolean submitFeedback(Context ctx, String appKey,
                                         String version, String message) {
        // Only a false result stores the message for retry. The caller still gets this attempt's
        // result, even though the message may be resent later.
        boolean result = com.daldato.dxservice.core.FeedbackClient.sendFeedback(ctx, appKey, version, message, null);
        if (!result) {
            FeedbackDatabase db = FeedbackDatabase.getInstance(ctx);
            db.insertRecord(appKey, version, message);
        }

        return result;
    }

    public static void sendPendingAsync(final Context ctx) {
        ThreadUtils.execute(new Runnable() {

            @Override
            public void run() {
                trySendPending(ctx);
            }
        });
    }

    private static void sendPendingFeedback(Context ctx) {
        FeedbackDatabase db = FeedbackDatabase.getInstance(ctx);
        ArrayList<FeedbackRecord> feedBackRecords = db.loadRecords();

        // A null list means the database could not be opened; both null and empty end the retry
        // with nothing sent.
        if (feedBackRecords == null || feedBackRecords.size() == 0) {
            return;
        }

        Logger.info("FeedBackUtils","FeedBack record size:" + feedBackRecords.size());

        try {
            // Rows that fail stay in the table for the next retry. An exception from any send ends
            // the loop, leaving that row and all later ones stored.
            for (FeedbackRecord recrod : feedBackRecords) {
                boolean ok = com.daldato.dxservice.core.FeedbackClient.sendFeedback(ctx, recrod.appName,
                        recrod.appVersion, recrod.message, null);
                if (ok) {
                    db.deleteRecord(recrod.id);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * One stored row, where id is the _id key that deleteRecord uses.
     */
    static class FeedbackRecord {
        int id;
        String appName;
        String appVersion;
        String message;
    }

    static class FeedbackDatabase {

        static final String TABLE_EASY = "Easy";
        private static FeedbackDatabase instance = null;

        private FeedbackDbHelper helper;

        private FeedbackDatabase() {
        }

        /**
         * Only the first call's context builds the helper on database "details", version 1; later
         * contexts are ignored. The application context is taken so the shared instance does not
         * hold the caller's context.
         */
        public static FeedbackDatabase getInstance(Context ctx) {
            Context appCtx = ctx.getApplicationContext();
            if (instance == null) {
                synchronized (FeedbackDatabase.class) {
                    if (instance == null) {
                        instance = new FeedbackDatabase();
                        instance.helper = new FeedbackDbHelper(appCtx,
                                "details", null, 1);
                    }
                }
            }

            return instance;
        }

        public void insertRecord(String appName, String appVersion, String message) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                // A null database drops the message without storing it.
                if (db == null) {
                    return;
                }

                // Values are bound as arguments, so quotes in the message do not break the
                // statement; _id is assigned by AUTOINCREMENT.
                db.execSQL("INSERT INTO " + TABLE_EASY + " (app_name,app_version,message) "
                                + "values (?,?,?)",
                        new Object[]{appName, appVersion, message});
            } catch (SQLiteException e) {
                if (FeatureFlags.DEBUG) {
                    Logger.error("FeedBackUtils","SQLiteDiskIOException:" , e);
                }
            }
        }

        public ArrayList<FeedbackRecord> loadRecords() {
            Cursor cs = null;
            ArrayList<FeedbackRecord> result = null;

            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                if (db == null) {
                    return null;
                }

                result = new ArrayList<FeedbackRecord>();
                // Passing null columns selects all of them in table order. The indexes below rely
                // on that order: 0 _id, 1 app_name, 2 app_version, 3 message.
                cs = db.query(TABLE_EASY, null, null, null, null, null, null);
                while (cs.moveToNext()) {
                    FeedbackRecord record = new FeedbackRecord();
                    record.id = cs.getInt(0);
                    record.appName = cs.getString(1);
                    record.appVersion = cs.getString(2);
                    record.message = cs.getString(3);
                    result.add(record);
                }
            } catch (SQLiteException e) {
                if (FeatureFlags.DEBUG) {
                    Logger.error("FeedBackUtils","SQLiteDiskIOException:" , e);
                }
            } finally {
                if (cs != null) {
                    cs.close();
                }
            }
            return result;
        }

        public void deleteRecord(int id) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                if (db == null) {
                    return;
                }

                // Deleting an id that is no longer present changes nothing.
                db.delete(TABLE_EASY, "_id = ?", new String[] { String.valueOf(id) });
            } catch (SQLiteException e) {
                if (FeatureFlags.DEBUG) {
                    Logger.error("FeedBackUtils","SQLiteDiskIOException:" , e);
                }
            }
        }

        static class FeedbackDbHelper extends SQLiteOpenHelper {
            private FeedbackDbHelper(Context context, String name,
                                     CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs when the database is first created. The drop clears any leftover table
                // before the table is rebuilt with _id as its first column.
                db.execSQL("DROP TABLE IF EXISTS "+TABLE_EASY+";");
                db.execSQL("CREATE TABLE IF NOT EXISTS "
                        + TABLE_EASY
                        + " ("
                        + "_id"
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "app_name" + " TEXT, "
                        + "app_version" + " TEXT, "
                        + "message" + " TEXT "
                        + ")");
            }

            /**
             * Version 1 is the only version passed to the helper, so this upgrade does nothing.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                  int newVersion) {
            }
        }
    }
}
