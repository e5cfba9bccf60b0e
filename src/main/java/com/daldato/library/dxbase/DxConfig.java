/*
 * Holds mutable static switches for the notify library, which AppContext.init and other callers
 * read at run time.
 */
package com.daldato.library.dxbase;

/**
 * Switches of the notify library: debug logging, and safe mode, in which pooled tasks catch
 * what they throw.
 */
public class DxConfig {

    public static boolean DEBUG = false;

    public static boolean safeMode = true;
}
