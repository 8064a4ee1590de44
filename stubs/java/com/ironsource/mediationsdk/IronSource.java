/*
 * Stand-in for the IronSource mediation SDK: the consent, logged under the tag "IronSource".
 */
package com.ironsource.mediationsdk;

import android.util.Log;

public class IronSource {
    public static void setConsent(boolean consent) {
        Log.i("IronSource", "consent " + consent);
    }
}
