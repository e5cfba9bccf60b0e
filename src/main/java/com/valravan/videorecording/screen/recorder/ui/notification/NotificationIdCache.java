/*
 * Hands out notification ids per tag and remembers them, counting down from 2147483646. Each tag
 * maps to a list in the order its ids were issued; the last id in the list is the base for the
 * next one. removeId and removeTag drop entries, and getIds returns the live list, not a copy.
 */
package com.valravan.videorecording.screen.recorder.ui.notification;

import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通知ID管理
 */
class NotificationIdCache {
    static final Map<String, List<Integer>> idsByTag = new ConcurrentHashMap<>();

    /**
     * The new id is one less than the last id issued for the tag. For example, a new tag gets
     * 2147483646 and its next call gets 2147483645. If the last id is 0, or the list has been
     * emptied, the count starts again at 2147483646.
     */
    static int nextId(String tag) {
        int nextId = 2147483646;

        if (idsByTag.get(tag) != null) {
            List<Integer> ids = idsByTag.get(tag);
            if (ids.size() > 0) {
                int lastId = ids.get(ids.size() - 1);
                nextId = (lastId != 0) ? (lastId - 1) : nextId;
                ids.add(nextId);
            } else {
                ids.add(nextId);
            }
        } else {
            List<Integer> ids = new ArrayList<>();
            ids.add(nextId);
            idsByTag.put(tag, ids);
        }

        return nextId;
    }

    static List<Integer> getIds(String tag) {
        return idsByTag.get(tag);
    }

    static void removeTag(String tag) {
        if (idsByTag.get(tag) != null) {
            idsByTag.remove(tag);

            Logger.info("dnime", "Remove by tag:" + tag);
        } else {
            Logger.info("dnime", "Map doesnot contain the tag:" + tag);
        }
    }

    static void removeId(String tag, Integer id) {
        if (idsByTag.get(tag) != null) {
            Logger.info("dnime", "Remove notification id by tag : " + tag + ", id:" + id);
            List<Integer> ids = idsByTag.get(tag);
            // Because id is an Integer, List.remove(Object) is called, so the matching value is
            // removed, not the element at that index.
            boolean isSuccess = ids.remove(id);
            Logger.info("dnime", "Remove notification id : " + isSuccess);
        } else {
            Logger.info("dnime", "Map doesnot contain the tag:" + tag);
        }
    }
}
