/*
 * Returns true when the operator code from CountryUtil starts with any UsaMcc code. A null or
 * empty code, as when no telephony service is present, gives false.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.country;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class UsaChecker {

  public static boolean isInUsa() {
    return checkUsa();
  }

  private static boolean checkUsa() {
    String mcc = CountryUtil.getMcc(DuRecorderApplication.getAppContext().getApplicationContext());
    Logger.info("usa", "mcc = " + mcc);
    if (TextUtils.isEmpty(mcc)) {
      return false;
    }

    UsaMcc[] countries = UsaMcc.values();
    for (UsaMcc country : countries) {
      if (mcc.startsWith(country.getMcc())) {
        return true;
      }
    }
    return false;
  }

}
