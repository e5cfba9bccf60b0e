package com.valravan.videorecording.screen.recorder.main.live.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.controller.FacebookLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubeLiveFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveManagerTest {

    @After
    public void tearDown() {
        LiveManager.release(RuntimeEnvironment.getApplication());
    }

    /**
     * Choosing a platform builds its parts around one request object; choosing it again keeps
     * them, another platform replaces them, and release drops them all.
     */
    @Test
    public void choosingAPlatformBuildsItsPartsUntilReleased() {
        FacebookLiveSession session = LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK);
        assertTrue(LiveManager.isSelected(LiveManager.Platform.FACEBOOK));
        assertTrue(LiveManager.getPlatformService() instanceof FacebookLiveStreamer);
        assertTrue(LiveManager.getUiController() instanceof FacebookLiveController);
        assertSame(session, LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK));
        assertTrue(!LiveManager.isLiving());

        assertTrue(LiveManager.selectPlatform(LiveManager.Platform.YOUTUBE) instanceof BroadcastSettings);
        assertTrue(LiveManager.getUiController() instanceof YoutubeLiveFragment);

        LiveManager.release(RuntimeEnvironment.getApplication());
        assertTrue(LiveManager.isSelected(LiveManager.Platform.UNSELECTED));
        assertNull(LiveManager.getUiController());
        assertNull(LiveManager.getPlatformApi());
        assertNull(LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED));
    }
}
