/*
 * Holds global flags that the crypto stream classes read to decide whether to log.
 */
package com.daldato.library.crypto;

public class CryptoConfig {

    public static boolean debug = false;

    /**
     * Copied once when the class initializes, so changing debug later does not change this flag.
     */
    public static boolean logEnabled = debug;
}
