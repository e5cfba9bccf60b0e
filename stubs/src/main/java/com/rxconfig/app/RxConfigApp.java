package com.rxconfig.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote-config SDK: no config server is reached, so every node is empty and
 * each read gives the caller's default.
 */
public class RxConfigApp {
    private static final RxConfigApp INSTANCE = new RxConfigApp();

    private final Node node1 = new Node();

    public static RxConfigApp get() {
        return INSTANCE;
    }

    /** Nothing is ever fetched here, so there is never a reason to fetch. */
    public static boolean mustFetch() {
        return false;
    }

    public static void fetch() {
    }

    public Node getNode1() {
        return node1;
    }

    /** One group of config values. */
    public static class Node {
        private final Map<String, String> values = new HashMap<>();

        public String getString(String key, String defaultValue) {
            String value = values.get(key);
            return value != null ? value : defaultValue;
        }
    }
}
