/*
 * Persists per-video records keyed by file path, so a LocalVideo's creation time, duration and
 * watermark and repaired flags outlast the process. Writers run batches of compiled statements
 * inside a transaction. Readers query with a cursor and map the columns back onto LocalVideo
 * setters. The single-item calls wrap their argument in a list and delegate to the batch form. A
 * lazily created helper owns the schema: it creates the table at version 3 or adds the missing
 * columns to older tables.
 */
package com.valravan.videorecording.screen.recorder.main.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static store of videos in a SQLite table named video. Every call opens the database, does its
 * work and closes it again. Every method is static synchronized, so they run one at a time on the
 * class lock.
 */
public class VideoDatabase {

    /**
     * Created on first use by getHelper. Every caller of getHelper is a static synchronized
     * method, so only one instance is ever made.
     */
    private static VideoDbHelper helper;

    /**
     * Projection for queryAll. _id is selected but not copied onto the results.
     */
    private static final String[] videoColumns = {
        "_id", "path", "createTime", "duration", "watermark","repaired"
    };

    private static SQLiteOpenHelper getHelper() {
        if (helper == null) {
            helper = new VideoDbHelper(DuRecorderApplication.getAppContext());
        }
        return helper;
    }

    private static class VideoDbHelper extends SQLiteOpenHelper {
        private static final int VERSION = 3;
        private static final String DATABASE_NAME = "video.db";

        VideoDbHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT,createTime TEXT,duration INTEGER,watermark INTEGER,repaired INTEGER)");
        }

        /**
         * Brings an older table up to the version 3 schema. From version 1 both flag columns are
         * added, and from version 2 only repaired. The cases break instead of falling through, so
         * each adds exactly the columns it lacks.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                    db.execSQL("alter table video add watermark INTEGER");
                    db.execSQL("alter table video add repaired INTEGER");
                    break;
                case 2:
                    db.execSQL("alter table video add repaired INTEGER");
                    break;
            }
        }
    }

    /**
     * Returns the new row id, or -1, with the same rules as insertAll.
     */
    public synchronized static long insert(LocalVideo video) {
        List<LocalVideo> videos = new ArrayList<>();
        videos.add(video);
        return insertAll(videos);
    }

    /**
     * Inserts all videos in one transaction and returns the row id of the last insert, or -1 when
     * the list is empty. A corrupt-database error is logged, and because the transaction is never
     * marked successful it is rolled back.
     */
    public synchronized static long insertAll(List<LocalVideo> videos) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        try {
            long rtn = -1;
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement("INSERT INTO video VALUES(?,?,?,?,?,?)");
                for (LocalVideo video : videos) {
                    // Clearing leaves parameter 1, the _id, bound to NULL, so AUTOINCREMENT
                    // assigns a fresh key to each row. Parameters 2 to 6 follow the column order
                    // of the CREATE TABLE statement.
                    stmt.clearBindings();
                    stmt.bindString(2, video.getLocalPath());
                    // createTime is declared TEXT but the date is bound as a long, and the readers
                    // fetch it back with getLong.
                    stmt.bindLong(3, video.getDate());
                    stmt.bindLong(4, video.getDurationMs());
                    stmt.bindLong(5, video.hasWatermark() ? 1 : 0);
                    stmt.bindLong(6, video.isRepaired() ? 1 : 0);
                    rtn = stmt.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (SQLiteDatabaseCorruptException e) {
                Logger.info("MediaPersistence", "save data error e=" + e.getMessage());
            } finally {
                db.endTransaction();
            }
            return rtn;
        } finally {
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
        }
    }

    /**
     * Returns every row as a LocalVideo with the path, date, duration and both flags set. An empty
     * table or a failed query gives null instead of an empty list, so callers must check for null.
     */
    public synchronized static ArrayList<LocalVideo> queryAll() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                "video",
                videoColumns,
                null, null, null, null, null, null);
        } catch (IllegalArgumentException e) {

        }
        if (cursor == null) {
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
            return null;
        }
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            ArrayList<LocalVideo> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                LocalVideo video = new LocalVideo();
                video.setLocalPath(cursor.getString(cursor
                    .getColumnIndex("path")));
                video.setDate(cursor.getLong(cursor
                    .getColumnIndex("createTime")));
                video.setDurationMs(cursor.getLong(cursor
                    .getColumnIndex("duration")));
                video.setWatermark(cursor.getLong(cursor
                    .getColumnIndex("watermark")) == 1);
                video.setRepaired(cursor.getLong(cursor
                    .getColumnIndex("repaired")) == 1);
                result.add(video);
            }
            return result;
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
        }
    }

    /**
     * Returns null when the path is absent. The path is not among the selected columns, so the
     * returned LocalVideo has no local path set. If several rows share the path, the loop
     * overwrites video each time and the last row wins.
     */
    public synchronized static LocalVideo queryByPath(String path) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        final String[] columns = {
            "createTime", "duration", "watermark","repaired"
        };
        Cursor cursor = null;
        String[] params = {path};
        try {
            cursor = db.query("video", columns,
                "path=?", params, null, null,
                null, null);
        } catch (IllegalArgumentException e) {

        }
        if (cursor == null) {
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
            return null;
        }

        try {
            LocalVideo video = null;
            if (cursor.getCount() == 0) {
                return video;
            }
            while (cursor.moveToNext()) {
                video = new LocalVideo();
                video.setDate(cursor.getLong(cursor
                    .getColumnIndex("createTime")));
                video.setDurationMs(cursor.getLong(cursor
                    .getColumnIndex("duration")));
                video.setWatermark(cursor.getLong(cursor
                    .getColumnIndex("watermark")) == 1);
                video.setRepaired(cursor.getLong(cursor
                    .getColumnIndex("repaired")) == 1);
            }
            return video;
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
        }
    }

    public synchronized static long deleteByPath(String originPath) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(originPath);
        return deletePaths(paths);
    }

    /**
     * Deletes each path in one transaction. The return value is the number of rows removed for the
     * last path only, or -1 for an empty list. For example, paths a and b that match 2 and 0 rows
     * return 0.
     */
    public synchronized static long deletePaths(ArrayList<String> paths) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        try {
            long rtn = -1;
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db.compileStatement("DELETE FROM video where path=?");
                for (String s : paths) {
                    stmt.clearBindings();
                    stmt.bindString(1, s);
                    rtn = stmt.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } catch (SQLiteDatabaseCorruptException e) {
                Logger.info("MediaPersistence", "save data error e=" + e.getMessage());
            } finally {
                db.endTransaction();
            }
            return rtn;
        } finally {
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
        }
    }

    /**
     * Changes the path of every row whose path equals oldPath and returns how many rows changed,
     * or 0 when none matched.
     */
    public synchronized static int updatePath(String oldPath, String newPath) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", newPath);
        int row = db.update("video", values, "path=?", new String[] {oldPath});
        try {
            db.close();
        } catch (Exception e){
            //ignore
        }
        return row;
    }

    /**
     * Reports whether the stored watermark flag equals 1. A missing path, an empty result or a
     * failed query all give false.
     */
    public synchronized static boolean hasWatermarkByPath(String path) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] columns = {
            "watermark"
        };
        Cursor cursor = null;
        String[] params = {path};
        try {
            cursor = db.query("video", columns, "path=?", params, null, null, null, null);
        } catch (IllegalArgumentException e) {
            //ignore
        }
        if (cursor == null) {
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
            return false;
        }
        try {
            boolean hasWatermark = false;
            if (cursor.getCount() == 0) {
                return false;
            }
            // the last matching row decides the result
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex("watermark")) == 1) {
                    hasWatermark = true;
                } else {
                    hasWatermark = false;
                }
            }
            return hasWatermark;
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception e){
                //ignore
            }
        }
    }
}
