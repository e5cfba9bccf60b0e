/*
 * Loads several data-pipe entries on a background thread and hands each to its parser or config
 * applier, so the caller is not blocked. The steps run one after another in a single task. Each
 * channel number selects the pipe entry that its consumer receives.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollIntervalParser;
import com.valravan.videorecording.screen.recorder.main.scene.guide.SceneGuideParser;
import com.valravan.videorecording.screen.recorder.main.settings.config.OpenForcedConfig;
import com.valravan.videorecording.screen.recorder.main.settings.config.ShakeConfig;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public class PreloadManager {
    public static void preloadSettings() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing here catches exceptions, so a failure in one step skips all the steps
                // after it.
                DataPipeManager pm = DataPipeManager.getInstance();
                SceneGuideParser.parseGuideConfig(pm.getPipeData(1));
                OpenForcedConfig.apply(pm.getPipeData(16));
                ShakeConfig.apply(pm.getPipeData(17));
                FeatureConfigParser.parseFeatureConfig(pm.getPipeData(14));
                PollIntervalParser.parse(pm.getPipeData(18));
            }
        });
    }
}
