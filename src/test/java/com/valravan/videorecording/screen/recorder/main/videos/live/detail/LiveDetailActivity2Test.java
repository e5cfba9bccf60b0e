package com.valravan.videorecording.screen.recorder.main.videos.live.detail;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveDetailActivity2Test {

    private static Intent route(String videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity2.class);
        return videoId == null ? intent : intent.putExtra("videoId", videoId).putExtra("liveChatId", "chat1");
    }

    /** A route without a video closes; one whose video can't be looked up offers a retry. */
    @Test
    public void closesWithoutAVideoAndOffersRetryWhenItsDetailsFail() throws Exception {
        assertTrue(Robolectric.buildActivity(LiveDetailActivity2.class, route(null)).setup().get().isFinishing());

        LiveDetailActivity2 activity = Robolectric.buildActivity(LiveDetailActivity2.class, route("v1"))
                .setup().get();
        View retry = activity.findViewById(R.id.live_retry_layout);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.live_loading).getVisibility());
    }
}
