/*
 * Stand-in for AppLovin's privacy settings: kept in the app's preferences "applovin_privacy",
 * where the SDK keeps them, and logged under the tag "AppLovin".
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {

    private static void put(String key, boolean value, Context context) {
        context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        Log.i("AppLovin", key + " " + value);
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        put("has_user_consent", hasUserConsent, context);
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        put("is_age_restricted_user", isAgeRestrictedUser, context);
    }
}
