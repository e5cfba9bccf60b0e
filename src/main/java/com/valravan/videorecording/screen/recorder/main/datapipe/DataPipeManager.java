/*
 * Wires the DataPipe library's categories, each named by an id string, into the app. registerPipes
 * installs one listener per category: some listeners only log the payload, others pass it straight
 * to a parser or config class elsewhere in the app. getPipeData lets callers pull the stored
 * payload of a category by a small integer type. Both methods choose between two parallel id sets
 * with the same FeatureFlags.recorderFlagB test, so the registration list and the lookup switch
 * must be edited together, id for id. The class holds no state beyond its single instance.
 */
package com.valravan.videorecording.screen.recorder.main.datapipe;

import com.daldato.library.notify.DataPipe;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.common.FeatureConfigParser;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollIntervalParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.LiveEnabledParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.LiveChatHelper;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DeviceMatcher;
import com.valravan.videorecording.screen.recorder.main.scene.guide.SceneGuideParser;
import com.valravan.videorecording.screen.recorder.main.settings.config.OpenForcedConfig;
import com.valravan.videorecording.screen.recorder.main.settings.config.ShakeConfig;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class DataPipeManager {

    /**
     * Lazily created by getInstance; the private constructor keeps other code from making more.
     */
    private static DataPipeManager instance;

    /**
     * Returns the one shared instance, creating it on the first call. The unlocked null check
     * skips the lock once the instance exists; the second check inside the lock stops a caller
     * that waited on the lock from building a second instance.
     */
    public static DataPipeManager getInstance() {
        if (instance == null) {
            synchronized (DataPipeManager.class) {
                if (instance == null) {
                    instance = new DataPipeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private and empty: the manager has no fields, so all its behaviour lives in the two public
     * methods.
     */
    private DataPipeManager() {
    }

    /**
     * Registers one listener per category id. Each id comes in two forms, picked by the same flag,
     * so the id passed here must match the one getPipeData reads for the same type. Otherwise a
     * lookup would read a category no listener handles.
     */
    public void registerPipes() {
        // the flag selects which of the two sets of category ids is used
        final boolean channelI = !FeatureFlags.recorderFlagB;
        // Unlike the other listeners here, this one logs the category id instead of the payload,
        // then hands the payload to the scene guide parser.
        DataPipe.register(channelI ? "58478359e4b003bda6f1696b" : "5847b9df7eaebee76c601980", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, cate id " + cateId);
                // Category read back by getPipeData type 1.
                SceneGuideParser.parseGuideConfig(data);
            }
        });
        // Category read back by getPipeData type 2: the update check reads the newest version there.
        DataPipe.register(channelI ? "5865fe5ee4b003bda6f16a90" : "587375367eaecd6018101383", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                // Nothing is parsed on arrival, so code that needs this category must pull it
                // through getPipeData.
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });
        // OpenForcedConfig.apply runs on every arrival and receives the raw body string unchanged.
        DataPipe.register(channelI ? "5847bd82e4b003bda6f1696d" : "5847ba0e7eaebee76c601981", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
                // Category read back by getPipeData type 16.
                OpenForcedConfig.apply(data);
            }
        });
        DataPipe.register(channelI ? "58745acbe4b003bda6f16b40" : "587375097eaecd6018101382", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
                // Category read back by getPipeData type 17.
                ShakeConfig.apply(data);
            }
        });
        // The listeners from here through type 14 only log the arrival. Their data is consumed
        // through getPipeData types 3, 4, 6, 8, 7, 9, 10, 11, 12 and 13, in registration order.
        DataPipe.register(channelI ? "591c31a3e4b0398c89fb3263" : "591e61cf7eaef59b689affbc", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });
        DataPipe.register(channelI ? "58b3b846e4b0c422b3b5b8f2" : "58b6385b7eae90011dd8bfbb", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });
        DataPipe.register(channelI ? "58c614f1e4b0c422b3b5b92d" : "58ca64057eae90011dd8bfe4", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });
        // Registered before the type 7 category but read back as type 8; the type numbers follow
        // getPipeData's switch, not registration order.
        DataPipe.register(channelI ? "59195dffe4b0398c89fb325e" : "591971fc7eaef59b689affb2", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });
        DataPipe.register(channelI ? "59195bebe4b0398c89fb325d" : "591972297eaef59b689affb3", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });

        DataPipe.register(channelI ? "592eba4de4b0398c89fb326c" : "592907a17eaef59b689affdf", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });

        // From here through the type 18 listener the log text says Promotion Data. Only the log
        // wording differs; the handling does not change.
        DataPipe.register(channelI ? "592813bfe4b0398c89fb326a" : "593911937eaef59b689afff1", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
            }
        });

        DataPipe.register(channelI ? "5940cbef84ae8813976c1447" : "593f93c07eaef59b689afff3", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
            }
        });

        DataPipe.register(channelI ? "595ca34484aed80b6b76b3d4" : "596319917eaef59b689b0065", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
            }
        });

        DataPipe.register(channelI ? "5965b94d84aed80b6b76b3f2" : "596319be7eaef59b689b0066", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
            }
        });

        DataPipe.register(channelI ? "5996831784aed80b6b76b473" : "59953cd77eaef59b689b00cb", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
                // Category read back by getPipeData type 14.
                FeatureConfigParser.parseFeatureConfig(data);
            }
        });


        // Read back as getPipeData type 15. Each arrival builds a new DeviceMatcher and runs
        // matchRemoteRules on the payload; the matcher is not kept after the callback returns.
        DataPipe.register(channelI ? "599e8e3a84aed80b6b76b48f" : "599f982e7eaef59b689b00e5", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
                DeviceMatcher deviceMatcher = new DeviceMatcher();
                deviceMatcher.matchRemoteRules(data);
            }
        });

        DataPipe.register(channelI ? "59e02cf484aed80b6b76b500" : "59df06087eaef59b689b0163", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + data);
                // Category read back by getPipeData type 18.
                PollIntervalParser.parse(data);
            }
        });

        // Read back as getPipeData type 19 and only logged on arrival.
        DataPipe.register(channelI ? "5a4c939384aed80b6b76b5c1" : "5a4f38397eaef59b689b026d", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });

        DataPipe.register(channelI ? "5a77f79684aed80b6b76b5ec" : "5a966e7a7eaef59b689b02b1", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });

        // Read back as getPipeData type 21 and only logged on arrival.
        DataPipe.register(channelI ? "5ab4c2a084aed80b6b76b607" : "5ac1c1a87eaef59b689b02f3", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });

        // Category read back by getPipeData type 22.
        DataPipe.register(channelI ? "5aba03bf84aed80b6b76b621" : "5aa63de87eaef59b689b02b5", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
                // The raw body goes to LiveChatHelper on every arrival, while getPipeData type 22
                // still returns the same stored payload on request.
                LiveChatHelper.syncRobotChannel(data);
            }
        });

        // Category read back by getPipeData type 23.
        DataPipe.register(channelI ? "5b3dab7a84aedd5e306e7fc8" : "5b4c214b7eaef59b689b0366", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
                // On every arrival the payload is handed to LiveEnabledParser, and the same
                // category can also be read back later.
                LiveEnabledParser.applyPipeData(data);
            }
        });


        // Category read back by getPipeData type 24.
        DataPipe.register(channelI ? "5b56e8d284aedd5e306e8010" : "5b714dfe7eaef59b689b03ac", new DataPipe.DataListener() {
            @Override
            public void onDataArrived(String cateId, String data) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + data);
            }
        });
    }

    /**
     * Looks up the data pipe entry for the given type; null for unknown types.
     * */
    public String getPipeData(int type) {
        // The flag is read again on every call instead of being captured at registration. It must
        // have the same value it had when registerPipes ran, or the lookup reads the other id set.
        final boolean channelI = !FeatureFlags.recorderFlagB;
        String ret;
        // Example: getPipeData(17) with the flag false makes channelI true. It then reads the
        // first id of case 17, the same id the ShakeConfig listener is registered under.
        switch (type) {
            case 1:
                ret = DataPipe.getData(channelI ? "58478359e4b003bda6f1696b" : "5847b9df7eaebee76c601980");
                break;
            case 2:
                ret = DataPipe.getData(channelI ? "5865fe5ee4b003bda6f16a90" : "587375367eaecd6018101383");
                break;
            case 3:
                ret = DataPipe.getData(channelI ? "591c31a3e4b0398c89fb3263" : "591e61cf7eaef59b689affbc");
                break;
            case 4:
                ret = DataPipe.getData(channelI ? "58b3b846e4b0c422b3b5b8f2" : "58b6385b7eae90011dd8bfbb");
                break;
            case 6:
                ret = DataPipe.getData(channelI ? "58c614f1e4b0c422b3b5b92d" : "58ca64057eae90011dd8bfe4");
                break;
            // Cases 7 and 8 read the fifth and fourth log-only categories registered, the reverse
            // of their order in registerPipes.
            case 7:
                ret = DataPipe.getData(channelI ? "59195bebe4b0398c89fb325d" : "591972297eaef59b689affb3");
                break;
            case 8:
                ret = DataPipe.getData(channelI ? "59195dffe4b0398c89fb325e" : "591971fc7eaef59b689affb2");
                break;
            case 9:
                ret = DataPipe.getData(channelI ? "592eba4de4b0398c89fb326c" : "592907a17eaef59b689affdf");
                break;
            case 10:
                ret = DataPipe.getData(channelI ? "592813bfe4b0398c89fb326a" : "593911937eaef59b689afff1");
                break;
            case 11:
                ret = DataPipe.getData(channelI ? "5940cbef84ae8813976c1447" : "593f93c07eaef59b689afff3");
                break;
            case 12:
                ret = DataPipe.getData(channelI ? "595ca34484aed80b6b76b3d4" : "596319917eaef59b689b0065");
                break;
            case 13:
                ret = DataPipe.getData(channelI ? "5965b94d84aed80b6b76b3f2" : "596319be7eaef59b689b0066");
                break;
            case 14:
                ret = DataPipe.getData(channelI ? "5996831784aed80b6b76b473" : "59953cd77eaef59b689b00cb");
                break;
            case 15:
                ret = DataPipe.getData(channelI ? "599e8e3a84aed80b6b76b48f" : "599f982e7eaef59b689b00e5");
                break;
            // Types 16 and 17 read categories that registerPipes adds third and fourth, ahead of
            // type 3.
            case 16:
                ret = DataPipe.getData(channelI ? "5847bd82e4b003bda6f1696d" : "5847ba0e7eaebee76c601981");
                break;
            case 17:
                ret = DataPipe.getData(channelI ? "58745acbe4b003bda6f16b40" : "587375097eaecd6018101382");
                break;
            case 18:
                ret = DataPipe.getData(channelI ? "59e02cf484aed80b6b76b500" : "59df06087eaef59b689b0163");
                break;
            case 19:
                ret = DataPipe.getData(channelI ? "5a4c939384aed80b6b76b5c1" : "5a4f38397eaef59b689b026d");
                break;
            case 21:
                ret = DataPipe.getData(channelI ? "5ab4c2a084aed80b6b76b607" : "5ac1c1a87eaef59b689b02f3");
                break;
            case 22:
                ret = DataPipe.getData(channelI ? "5aba03bf84aed80b6b76b621" : "5aa63de87eaef59b689b02b5");
                break;
            case 23:
                ret = DataPipe.getData(channelI ? "5b3dab7a84aedd5e306e7fc8" : "5b4c214b7eaef59b689b0366");
                break;
            case 24:
                ret = DataPipe.getData(channelI ? "5b56e8d284aedd5e306e8010" : "5b714dfe7eaef59b689b03ac");
                break;
            // The type numbers have gaps: 5 and 20 have no case. Those two, along with zero,
            // negatives and anything above 24, all land here and return null.
            default:
                ret = null;
                break;
        }
        return ret;
    }
}
