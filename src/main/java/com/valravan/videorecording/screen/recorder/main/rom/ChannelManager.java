/*
 * Picks one LaunchStateHandler for the device and caches it in a static field. getHandler builds
 * the vendor handlers in a fixed order and keeps the first whose isSupported returns true. If none
 * match, it uses CommonPermissionHandler. Later calls return the same instance.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager {

    private static LaunchStateHandler handler = null;

    /**
     * Order matters because the first supported entry wins: a device that passes two checks gets
     * the earlier handler.
     */
    private static List<LaunchStateHandler> createHandlers() {
        List<LaunchStateHandler> supports = new ArrayList<>();

        supports.add(new OppoPermissionHandler("oppo"));
        supports.add(new MeizuPermissionHandler("meizu"));
        supports.add(new MiuiPermissionHandler("xiaomi"));
        supports.add(new VivoPermissionHandler("vivo"));
        supports.add(new HuaweiPermissionHandler("huawei"));
        return supports;
    }

    public static LaunchStateHandler getHandler() {
        if (handler == null) {
            synchronized (ChannelManager.class) {
                List<LaunchStateHandler> supports = createHandlers();
                for (LaunchStateHandler romHandler : supports) {
                    if (romHandler.isSupported()) {
                        handler = romHandler;
                        break;
                    }
                }
                if (handler == null) {
                    handler = new CommonPermissionHandler("common");
                }
            }
        }
        return handler;
    }
}
