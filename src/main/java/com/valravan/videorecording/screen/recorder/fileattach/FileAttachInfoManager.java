/*
 * Stores short text values attached to media files in a private SharedPreferences file named
 * "sp_fileinfo". Each value lives under a key made by appending the path's hashCode to a
 * caller-chosen prefix, so the same prefix and path always give the same key. Values can be copied
 * from one path to another, or joined from several source paths into one braced list under a
 * target path. Writes go through the BasePrefs wrapper, and clear and clearAll open and commit its
 * batch edit.
 */
package com.valravan.videorecording.screen.recorder.fileattach;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileAttachInfoManager {

    /**
     * The SharedPreferences are looked up from the application context on each getPreferences call
     * rather than held, so this static field needs no Context of its own.
     */
    private static BasePrefs cache = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_fileinfo", Context.MODE_PRIVATE);
        }
    };

    /**
     * This only calls beginBatchEdit on the store and removes no keys itself. The batch it opens
     * is committed by clearAll, so the two must be called in that order.
     */
    public static void clear() {
        cache.beginBatchEdit();
    }

    public static void clearAll() {
        cache.commitBatchEdit();
    }

    public static void putInfo(String file, String prefix, String value) {
        if (file == null) {
            return;
        }
        Logger.info("FileAttachInfoManager", "putInfo:" + file + "/" + prefix + "/" + value);
        // The key is the prefix followed by the decimal hash, so prefix "a_" with a path whose
        // hashCode is 97 gives "a_97". A null prefix becomes the text "null" by string
        // concatenation.
        prefix = prefix + file.hashCode();
        cache.putString(prefix, value);
    }

    public static String getInfo(String file, String prefix, String defValue) {
        if (file == null) {
            Logger.info("FileAttachInfoManager", "getInfo:" + file + "/" + prefix + "/" + defValue);
            return defValue;
        }
        String key = prefix + file.hashCode();
        String value = cache.getString(key, defValue);
        Logger.info("FileAttachInfoManager", "getInfo:" + file + "/" + prefix + "/" + value);
        return value;
    }

    public static void copyInfo(String srcFile, String dstFile, String prefix) {
        Logger.info("FileAttachInfoManager", "copyInfo:" + srcFile + "/" + dstFile + "/" + prefix);
        // A missing source value comes back as null, and in that case nothing is written to the
        // destination.
        String value = getInfo(srcFile, prefix, null);
        if (value != null) {
            putInfo(dstFile, prefix, value);
        }
    }

    /**
     * Missing source values are skipped, so sources with values "x" and "y" store "{x,y}" under
     * the target key, and no found values store "{}". A null entry in srcValue reads as missing
     * through getInfo.
     */
    public static void putInfoList(List<String> srcValue, String dstFile, String prefix) {
        if (srcValue == null || dstFile == null) {
            return;
        }
        List<String> list = new ArrayList<>();
        String v;
        for (String s : srcValue) {
            v = getInfo(s, prefix, null);
            if (v != null) {
                list.add(v);
            }
        }
        String key = prefix + dstFile.hashCode();
        StringBuilder value = new StringBuilder();
        value.append("{");
        int i = 0;
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            v = iterator.next();
            if (i != 0) {
                value.append(',');
            }
            value.append(v);
            i++;
        }
        value.append("}");
        cache.putString(key, value.toString());
    }

    /**
     * The file argument must be non-null, because file.hashCode() runs with no guard in front of
     * it.
     */
    public static void removeInfo(String file, String prefix) {
        Logger.info("FileAttachInfoManager", "removeInfo:" + file + "/" + prefix);
        prefix = prefix + file.hashCode();
        cache.removeKey(prefix);
    }

}
