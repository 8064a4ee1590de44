/*
 * Stand-in for Firebase Crashlytics: keeps the collection switch, user id and custom keys, and
 * writes breadcrumbs and non-fatal reports to the log under the tag "Crashlytics" instead of
 * sending them.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mCollectionEnabled;
    private String mUserId;
    private final Map<String, String> mCustomKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /** No crash report is kept between runs here. */
    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) {
            Log.w(TAG, "non-fatal (user " + mUserId + ", keys " + mCustomKeys + ")", throwable);
        }
    }
}
