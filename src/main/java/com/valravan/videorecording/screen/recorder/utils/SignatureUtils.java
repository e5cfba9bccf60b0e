/*
 * Turns the app's signing certificate into a short tag and saves it in AppPrefs, so later calls
 * return the saved tag at once. On the first call, the first signature is hashed with MD5, written
 * in base 36, and compared against four fixed digests with known tags. Any other digest is
 * shortened to its first five characters.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.content.pm.Signature;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SignatureUtils {
    private static final boolean debug = FeatureFlags.recorderFlagA;
    public static String getSignature(Context context) {
        // A stored tag ends the call without looking at the package at all.
        String sigTag = AppPrefs.getSigTag();
        if (sigTag != null) {
            return sigTag;
        }

        if (FeatureFlags.recorderFlagA)
            Logger.info("SingnatureCheckUtil", "Not signature found in global config. try to get a new one");
        AppInfo appInfo = AppManager.getAppInfo(context.getPackageName());
        // If the package info or the signatures are missing, or hashing fails, null is returned
        // and nothing is stored, so the next call tries again.
        if (appInfo != null) {
            if (FeatureFlags.recorderFlagA)
                Logger.info("SingnatureCheckUtil", "appInfo label=" + appInfo.getLabel());
            Signature signatures[] = appInfo.getPackageInfo().signatures;
            if (signatures != null && signatures.length > 0) {
                String hash = digestBase36(signatures[0].toByteArray());
                if (hash != null) {
                    if (debug)
                        Logger.debug("SingnatureCheckUtil", "signature checksum: " + hash);
                    if ("2wioi4tb9idxctczzhx8jk2pa".equals(hash)) {
                        sigTag = "r1";
                    } else if ("3ya3kmvchr0sy572vwothpb3c".equals(hash)) {
                        sigTag = "r2";
                    } else if ("4xdm7oblwioop9e9sihzdiceo".equals(hash)) {
                        sigTag = "d1";
                    } else if ("6q2f72pbvsundumlbh8qo54ta".equals(hash)) {
                        sigTag = "d2";
                    } else {
                        sigTag = hash.substring(0, 5);
                    }

                    // 将tag存入config中
                    AppPrefs.setSigTag(sigTag);

                }
            }
        }
        return sigTag;
    }

    /**
     * Return the MD5 digest of the input buffer, as a base-36 string.
     */
    private static String digestBase36(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            // The digest bytes are read as a signed two's-complement number and made non-negative
            // before base-36 conversion. Leading zero bytes are dropped, so the length of the
            // result can vary.
            return new BigInteger(digest.digest()).abs().toString(36);
        } catch (Exception e) {
            if (debug)
                Logger.error("SingnatureCheckUtil", "Should never happen! Exception: " + e);
            return null;
        }
    }

    /**
     * Uses the platform default charset for the bytes.
     */
    public static String hashString(String string) {
        return digestBase36(string.getBytes());
    }
}
