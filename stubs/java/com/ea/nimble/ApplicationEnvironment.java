/*
 * Stand-in for the Nimble SDK's ApplicationEnvironment: keeps the current activity.
 */
package com.ea.nimble;

import android.app.Activity;

public class ApplicationEnvironment {
    private static Activity sCurrentActivity;

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = activity;
    }
}
