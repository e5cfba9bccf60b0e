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
                DataPipeManager pm = DataPipeManager.getInstance();
                SceneGuideParser.parseGuideConfig(pm.getPipeKey(1));
                OpenForcedConfig.apply(pm.getPipeKey(16));
                ShakeConfig.apply(pm.getPipeKey(17));
                FeatureConfigParser.parseFeatureConfig(pm.getPipeKey(14));
                PollIntervalParser.parse(pm.getPipeKey(18));
            }
        });
    }
}
