/*
 * Stand-in for Tapjoy's privacy policy: each setting is logged under "Tapjoy".
 */
package com.tapjoy;

import android.util.Log;

public class TJPrivacyPolicy {
    public void setUserConsent(TJStatus status) {
        Log.i("Tapjoy", "user consent " + status);
    }

    public void setSubjectToGDPR(TJStatus status) {
        Log.i("Tapjoy", "subject to GDPR " + status);
    }

    public void setUSPrivacy(String privacy) {
        Log.i("Tapjoy", "US privacy " + privacy);
    }

    public void setBelowConsentAge(TJStatus status) {
        Log.i("Tapjoy", "below consent age " + status);
    }
}
