/*
 * Entry point for consent: createBuilder returns a ConsentBuilder that configures and shows the
 * consent screen, and isConsented reads the stored agreement from ConsentPrefs.
 */
package com.valvatec.checker;

import android.content.Context;

import com.valvatec.checker.ui.ConsentBuilder;

public class ConsentHelper {

    /**
     * Gets true when consent is given or not needed, and false when the consent screen is left
     * with back.
     */
    public interface ConsentCallback {
        void onResult(boolean isConsentAgreed);
    }

    public static ConsentBuilder createBuilder(Context context) {
        return new ConsentBuilder(context);
    }

    public static boolean isConsented(Context context) {
        return ConsentPrefs.isUserAgreed(context);
    }

}
