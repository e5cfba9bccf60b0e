/*
 * Holds app-wide configuration strings: an app code, two encoded strings TOS and POL, and default
 * ad unit identifiers for two ad providers. The fields are public, static and non-final, so any
 * code can reassign them.
 */
package com.a.b;

public class RXConstant {

    public static String APP_CODE = "YOUR_APP_CODE";
    public static String TOS = "aHR0cHM6Ly9kb2NzLmdvb2dsZS5jb20vZG9jdW1lbnQvZC9lLzJQQUNYLTF2UVpZWDVZb2c1V3l0Z2VDY1lCMk5SLXB4ODNFTU5yWVg5bC1YNVhKa1pqdnI2NmRJZnhOLUg4SDlKUzdKbXg1anYtWWpsR1FwSUNjelgwL3B1Yg==";
    public static String POL = "aHR0cHM6Ly9kb2NzLmdvb2dsZS5jb20vZG9jdW1lbnQvZC9lLzJQQUNYLTF2UUIxS24yVGZiVGZGZlB0cXQwUURqN2ZHaHVkRHB5ZnhUNkluWms5aExJa0NsRTFIVER2Tjd0cWVXWWJYM0ExMUxVNXN3Z1lUOFAtRHg4L3B1Yg==";

    public static String MVT_APP_ID = "YOUR_MVT_APP_ID";
    public static String MVT_DEF_INTERSTITIAL_ID = "YOUR_MVT_INTERSTITIAL_ID";
    public static String MVT_DEF_NATIVE_ID = "YOUR_MVT_NATIVE_ID";

    public static String YM_DEF_INTERSTITIAL_ID = "YOUR_YM_INTERSTITIAL_ID";
    public static String YM_DEF_NATIVE_ID = "YOUR_YM_NATIVE_ID";

}
