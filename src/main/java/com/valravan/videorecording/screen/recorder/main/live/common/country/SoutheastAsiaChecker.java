/*
 * Decides whether the device's operator code begins with a SoutheastAsiaMcc code, for one given
 * country or for any of the listed ones. Both paths fetch the code through CountryUtil with the
 * application context and treat a null or empty code as no match.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.country;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class SoutheastAsiaChecker {

  public static boolean isInCountry(SoutheastAsiaMcc country) {
    if (country == null) {
      return false;
    }

    String mcc = CountryUtil.
        getMcc(DuRecorderApplication.getAppContext().getApplicationContext());
    if (TextUtils.isEmpty(mcc)) {
      return false;
    }
    // Prefix match: an operator string such as "51010" starts with "510", so INDONESIA matches.
    return mcc.startsWith(country.getCode());
  }

  public static boolean isInSoutheastAsia() {
    return checkSoutheastAsia();
  }

  private static boolean checkSoutheastAsia() {
    String mcc = CountryUtil.getMcc(DuRecorderApplication.getAppContext().getApplicationContext());
    Logger.info("sacu", "mcc = " + mcc);
    if (TextUtils.isEmpty(mcc)) {
      return false;
    }
    SoutheastAsiaMcc[] countries = SoutheastAsiaMcc.values();
    for (SoutheastAsiaMcc country : countries) {
      if (mcc.startsWith(country.getCode())) {
        return true;
      }
    }
    return false;
  }

}
