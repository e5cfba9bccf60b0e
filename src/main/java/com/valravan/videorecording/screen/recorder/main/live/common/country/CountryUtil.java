/*
 * Returns the device's current network operator code from TelephonyManager for the country
 * checkers, which match it by prefix. In debug builds, a value from the debug prefs can replace
 * it. Any exception thrown outside the inner catch makes the method return null.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.settings.debug.DebugPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class CountryUtil {
  static String getMcc(Context context) {
    String mcc = null;
    try {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
        // The operator string is the mobile country code followed by the network code, so callers
        // compare only its leading digits.
        mcc = tm.getNetworkOperator();
      }
      // In debug mode the network operator entered in the debug settings overrides the real one.
      if (FeatureFlags.DEBUG) {
        String ipo = DebugPrefs.getKey();
        Logger.info("CountryUtil", "debug input network operator:" + ipo);
        if (!TextUtils.isEmpty(ipo)) {
          try {
            // Only the first three characters are kept. Input shorter than that throws here, the
            // stack trace is printed, and the real operator value stays.
            mcc = ipo.substring(0, 3);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      Logger.info("CountryUtil", "current mcc:" + mcc);
      return mcc;
    } catch (Exception e) {
      return null;
    }
  }
}
