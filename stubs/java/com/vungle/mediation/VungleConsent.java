/*
 * Stand-in for the Vungle mediation consent setting: the consent status, logged under the
 * tag "Vungle".
 */
package com.vungle.mediation;

import android.util.Log;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion) {
        Log.i("Vungle", "consent " + consent + " (message " + consentMessageVersion + ")");
    }
}
