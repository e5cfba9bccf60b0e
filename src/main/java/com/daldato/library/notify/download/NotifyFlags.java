/*
 * Compile-time switches for logging and tracing, both turned off.
 */
package com.daldato.library.notify.download;

public class NotifyFlags {
    public static final boolean ENABLE_LOG = false;
    public static final boolean ENABLE_TRACE = false;
}
