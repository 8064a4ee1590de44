/*
 * Stand-in for IronSource AdQuality: revenue reports and the user id, logged under "AdQuality".
 */
package com.ironsource.adqualitysdk.sdk;

import android.util.Log;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void sendCustomMediationRevenue(ISAdQualityCustomMediationRevenue revenue) {
        Log.i("AdQuality", "revenue " + revenue);
    }

    public void setUserId(String userId) {
        Log.i("AdQuality", "user " + userId);
    }
}
