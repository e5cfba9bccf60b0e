/*
 * Decides from a country code whether consent must be asked for. The SIM country comes first, and
 * the locale's country is used when the SIM gives none. The code is then lower-cased and looked up
 * in a fixed set.
 */
package com.valvatec.checker.report;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The GDPR rule: consent is required for users in the European Economic Area, the United Kingdom
 * or Switzerland, told by the SIM's country, or the locale's without a SIM.
 */
public class ConsentRequirement {

    private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
            "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no",
            "gb", "ch"));

    public static boolean isRequired(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            // Without a telephony service or SIM the country comes from the configuration locale,
            // whose empty country matches nothing and gives false.
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        return country != null && GDPR_COUNTRIES.contains(country.toLowerCase(Locale.US));
    }
}
