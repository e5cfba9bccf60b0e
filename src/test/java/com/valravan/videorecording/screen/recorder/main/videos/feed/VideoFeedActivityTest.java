/*
 * Checks the promotion video feed against a local StubServer. The backend address is pointed at
 * the server through a system property, and a video is submitted through its upload endpoint.
 * VideoFeedActivity is then expected to list the video by name and open its link on a tap. @Before
 * and @After set and clear the property and start and stop the server around each test.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.call;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.VideoFeedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedActivityTest {

    private StubServer server;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        // Registers the feed's endpoints on the server; the object itself is not kept.
        new VideoFeedService(server);
        // startServer returns the address that the app's backend host is taken from while the
        // property is set.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopBackend() {
        // Clearing the property keeps later tests from being sent to this stopped server.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** A video submitted to a promotion is listed under its label, and a tap opens it. */
    @Test
    public void listsSubmittedVideosAndOpensOne() throws Exception {
        // The server decodes the query's encoded space and '=', so the stored name is "Summer cup"
        // and the link gets its '=' back.
        call("GET", server.getUrl() + "/api.recorder.example/portal/upload.do?id=7&name=Summer%20cup"
                + "&url=https://www.youtube.com/watch?v%3Dabc123", null);

        VideoFeedActivity activity = Robolectric.buildActivity(VideoFeedActivity.class).setup().get();
        // A one-element array lets the lambda hand back the list it finds.
        final RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            list[0] = activity.findViewById(R.id.video_feed_recycle_view);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
        });
        // Measured and laid out so the adapter's first row exists as a child.
        list[0].measure(0, 0);
        list[0].layout(0, 0, 1080, 1920);
        assertEquals(1, list[0].getAdapter().getItemCount());
        TextView name = list[0].getChildAt(0).findViewById(R.id.video_feed_name);
        assertEquals("Summer cup", name.getText().toString());

        list[0].getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The opened intent's data is the submitted link, decoded.
        assertEquals("https://www.youtube.com/watch?v=abc123", opened.getDataString());
    }
}
