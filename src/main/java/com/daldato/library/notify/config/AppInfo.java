/*
 * Storage choice for a served app; external starts false and can be set only from within this
 * package.
 */
package com.daldato.library.notify.config;

/**
 * What the notify library knows of an app it serves: where its files go.
 */
public class AppInfo {

    public Storage storage = new Storage();

    public static class Storage {
        boolean external;

        public boolean isExternal() {
            return external;
        }
    }
}
