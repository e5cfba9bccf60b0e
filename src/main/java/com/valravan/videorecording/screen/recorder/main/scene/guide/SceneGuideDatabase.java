/*
 * Keeps the remote scene-guide list in the SQLite table sceneGuide in scene.db, one row per
 * package name or class name with its type. SceneGuideParser replaces the contents by calling
 * deleteAllGuides and then insertGuides, and SceneGuideChecker reads rows through queryGuides. One
 * lazily created helper is shared. Each operation is synchronized on the class and closes the
 * database before it returns.
 */
package com.valravan.videorecording.screen.recorder.main.scene.guide;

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

public class SceneGuideDatabase {
    /**
     * Same order as the table columns, with _id first.
     */
    private static final String[] columns = new String[]{
            "_id", "pkg", "className", "type"
    };
    private static SceneGuideDbHelper dbHelper;

    /**
     * Not synchronized itself, but called only from the synchronized methods below.
     */
    private static SceneGuideDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new SceneGuideDbHelper(DuRecorderApplication.getAppContext());
        }
        return dbHelper;
    }

    public static synchronized long insertGuides(List<SceneGuideInfo> list) {
        SceneGuideDbHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = -1;
        try {
            db.beginTransaction();
            // Column 1 (_id) is left unbound, so it is null and SQLite assigns the autoincrement
            // key.
            SQLiteStatement stm = db.compileStatement("INSERT INTO sceneGuide VALUES(?,?,?,?)");
            // An empty list inserts nothing and leaves the result at -1.
            for (SceneGuideInfo info : list) {
                stm.clearBindings();
                stm.bindString(2, info.getPkg());
                stm.bindString(3, info.getClassName());
                stm.bindString(4, info.getType());
                rowId = stm.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            String errorString = "save data error e=" + e.getMessage();
            Logger.info("SceneGuidePersistence", errorString);
        } finally {
            db.endTransaction();
            try {
                db.close();
            } catch (Exception e) {}
        }
        return rowId;
    }

    static synchronized List<SceneGuideInfo> queryGuides(String selection, String[] selectionArgs, String orderBy) {
        SQLiteDatabase sqLiteDatabase = getDbHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            // An invalid query argument leaves the cursor null, which is then treated as no
            // result.
            cursor = sqLiteDatabase.query("sceneGuide", columns, selection, selectionArgs, null, null, orderBy);
        } catch (IllegalArgumentException e) {
            // ignore
        }

        if (cursor == null) {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {}
            return null;
        }
        List<SceneGuideInfo> dataList;
        try {
            // An empty result returns null instead of an empty list; finally still closes the
            // cursor and database.
            if (cursor.getCount() == 0) {
                return null;
            }
            dataList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                SceneGuideInfo info = new SceneGuideInfo();
                info.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setPkg(cursor.getString(cursor.getColumnIndex("pkg")));
                info.setClassName(cursor.getString(cursor.getColumnIndex("className")));
                info.setType(cursor.getString(cursor.getColumnIndex("type")));
                dataList.add(info);
            }
        } finally {
            cursor.close();
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {}
        }
        return dataList;
    }

    public static synchronized int deleteAllGuides() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        // A null where clause deletes every row; the deleted count is returned.
        int effectedRows = db.delete("sceneGuide", null, null);
        try {
            db.close();
        } catch (Exception e) {}
        return effectedRows;
    }

    private static class SceneGuideDbHelper extends SQLiteOpenHelper {

        SceneGuideDbHelper(Context context) {
            super(context, "scene.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String tableSql = "CREATE TABLE sceneGuide (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "pkg TEXT,"
                    + "className TEXT,"
                    + "type TEXT)";
            db.execSQL(tableSql);
        }

        /**
         * Only schema version 1 exists, so no migration is done.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }

}
