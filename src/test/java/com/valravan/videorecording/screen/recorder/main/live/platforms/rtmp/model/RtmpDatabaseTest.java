/*
 * Exercises the Room DAO for custom RTMP servers from the test thread. Writes run on a worker
 * thread that is joined before going on, and reads go through LiveData observed forever and pumped
 * by idling the main looper until the list has the wanted size. The single test inserts a server,
 * reads it back with its new id, deletes that same object and waits for an empty list.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Custom RTMP servers: a saved server is listed with the id SQLite gave it, and deleting it by
 * that id empties the list.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpDatabaseTest {

    @Test
    public void savedServerIsListedThenDeleted() throws Exception {
        ServerDao dao = RtmpDatabase.getInstance(RuntimeEnvironment.getApplication()).serverDao();
        // Joined before the query, so the row is written before getAll is first observed.
        onWorker(() -> dao.insert(new RtmpServerInfo("rtmp://127.0.0.1/live", "key", "home")));
        List<RtmpServerInfo> servers = await(dao.getAll(), 1);
        RtmpServerInfo saved = servers.get(0);
        assertEquals("rtmp://127.0.0.1/live", saved.getServerUrl());
        assertEquals("home", saved.getName());
        // The constructor is given no id, so a positive id shows the one SQLite assigned on
        // insert.
        assertTrue(saved.getServerId() > 0);

        // Deleting the object read back carries the assigned id, which is what the delete matches
        // on.
        onWorker(() -> dao.delete(saved));
        assertEquals(0, await(dao.getAll(), 0).size());
    }

    /** Room refuses database work on the main thread. */
    private static void onWorker(Runnable work) throws InterruptedException {
        // join makes the call synchronous for the caller; the work itself never runs on the main
        // thread.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /** The query runs on Room's own thread and posts its result to the main looper. */
    private static List<RtmpServerInfo> await(LiveData<List<RtmpServerInfo>> data, int size) throws InterruptedException {
        final Object[] last = new Object[1];
        // The observer stays registered and keeps only the latest list, so an earlier, stale list
        // is overwritten when the new one arrives.
        data.observeForever(list -> last[0] = list);
        // At most 250 rounds of idle and 20 ms sleep, about 5000 ms; on timeout the last list
        // seen, or null, is returned and the caller's assertions fail.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits for the wanted size, not just any value, because the first list posted may
            // predate the latest write.
            if (last[0] != null && ((List<?>) last[0]).size() == size) {
                break;
            }
            Thread.sleep(20);
        }
        @SuppressWarnings("unchecked")
        List<RtmpServerInfo> result = (List<RtmpServerInfo>) last[0];
        return result;
    }
}
