/*
 * Translates H.264 profile_idc and level_idc numbers into Android CodecProfileLevel flags and
 * returns -1 for any number not listed. isCompatible treats two level flags as interchangeable
 * when both fall in the same major level band: 1 (with 1b), 2, 3, 4 or 5. A value outside these
 * bands, including -1 and any level above 5.2, is never compatible, not even with itself.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaCodecInfo.CodecProfileLevel;

public class CodecProfileUtil {
    /**
     * Both arguments must already be flags, such as those from levelToFlag, not raw level_idc
     * numbers. Example: 31 and 30 map to AVCLevel31 and AVCLevel3, both in band 3, so the result
     * is true; 31 against 40 gives false.
     */
    public static boolean isCompatible(int level1, int level2) {
        if (isGroupOneFlag(level1) && isGroupOneFlag(level2))
            return true;

        if (isGroupTwoFlag(level1) && isGroupTwoFlag(level2))
            return true;

        if (isGroupThreeFlag(level1) && isGroupThreeFlag(level2))
            return true;

        if (isGroupFourFlag(level1) && isGroupFourFlag(level2))
            return true;

        if (isGroupFiveFlag(level1) && isGroupFiveFlag(level2))
            return true;

        return false;
    }

    // Maps an H.264 profile_idc to its CodecProfileLevel flag.
    public static int profileToFlag(int profile) {
        // Stays -1 for any profile_idc not listed here, so callers must check for -1 before using
        // the value as a flag.
        int result = -1;
        switch (profile) {
            case 66:
                result = CodecProfileLevel.AVCProfileBaseline;
                break;
            case 77:
                result = CodecProfileLevel.AVCProfileMain;
                break;
            case 88:
                result = CodecProfileLevel.AVCProfileExtended;
                break;
            case 100:
                result = CodecProfileLevel.AVCProfileHigh;
                break;
            case 110:
                result = CodecProfileLevel.AVCProfileHigh10;
                break;
            case 122:
                result = CodecProfileLevel.AVCProfileHigh422;
                break;
            case 244:
                result = CodecProfileLevel.AVCProfileHigh444;
                break;
            default:
                break;
        }
        return result;
    }

    // Maps an H.264 level_idc to its CodecProfileLevel flag.
    public static int levelToFlag(int level) {
        // level_idc is ten times the level, so 31 means 3.1 and 52 means 5.2. Here 11 always maps
        // to level 1.1, and only 9 yields 1b.
        int result = -1;
        switch (level) {
            case 9:
                result = CodecProfileLevel.AVCLevel1b;
                break;
            case 10:
                result = CodecProfileLevel.AVCLevel1;
                break;
            case 11:
                result = CodecProfileLevel.AVCLevel11;
                break;
            case 12:
                result = CodecProfileLevel.AVCLevel12;
                break;
            case 13:
                result = CodecProfileLevel.AVCLevel13;
                break;
            case 20:
                result = CodecProfileLevel.AVCLevel2;
                break;
            case 21:
                result = CodecProfileLevel.AVCLevel21;
                break;
            case 22:
                result = CodecProfileLevel.AVCLevel22;
                break;
            case 30:
                result = CodecProfileLevel.AVCLevel3;
                break;
            case 31:
                result = CodecProfileLevel.AVCLevel31;
                break;
            case 32:
                result = CodecProfileLevel.AVCLevel32;
                break;
            case 40:
                result = CodecProfileLevel.AVCLevel4;
                break;
            case 41:
                result = CodecProfileLevel.AVCLevel41;
                break;
            case 42:
                result = CodecProfileLevel.AVCLevel42;
                break;
            case 50:
                result = CodecProfileLevel.AVCLevel5;
                break;
            case 51:
                result = CodecProfileLevel.AVCLevel51;
                break;
            case 52:
                result = CodecProfileLevel.AVCLevel52;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Each group method tests membership in one major band. A level added to levelToFlag must also
     * be added to a band here; otherwise isCompatible returns false for it.
     */
    private static boolean isGroupOneFlag(int flag) {
        switch (flag) {
            case CodecProfileLevel.AVCLevel1b:
            case CodecProfileLevel.AVCLevel1:
            case CodecProfileLevel.AVCLevel11:
            case CodecProfileLevel.AVCLevel12:
            case CodecProfileLevel.AVCLevel13:
                return true;
        }
        return false;
    }

    private static boolean isGroupTwoFlag(int flag) {
        switch (flag) {
            case CodecProfileLevel.AVCLevel2:
            case CodecProfileLevel.AVCLevel21:
            case CodecProfileLevel.AVCLevel22:
                return true;
        }
        return false;
    }

    private static boolean isGroupThreeFlag(int flag) {
        switch (flag) {
            case CodecProfileLevel.AVCLevel3:
            case CodecProfileLevel.AVCLevel31:
            case CodecProfileLevel.AVCLevel32:
                return true;
        }
        return false;
    }

    private static boolean isGroupFourFlag(int flag) {
        switch (flag) {
            case CodecProfileLevel.AVCLevel4:
            case CodecProfileLevel.AVCLevel41:
            case CodecProfileLevel.AVCLevel42:
                return true;
        }
        return false;
    }

    private static boolean isGroupFiveFlag(int flag) {
        switch (flag) {
            case CodecProfileLevel.AVCLevel5:
            case CodecProfileLevel.AVCLevel51:
            case CodecProfileLevel.AVCLevel52:
                return true;
        }
        return false;
    }
}
