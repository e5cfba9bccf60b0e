/*
 * Gives live-platform presenters an abstract base that is a BaseLiveSession, passing the given
 * BaseApiRequest straight to its constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.base;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;

public abstract class LivePlatformPresenter extends BaseLiveSession {
    public LivePlatformPresenter(BaseApiRequest apiRequest) {
        super(apiRequest);
    }
}
