/*
 * Stand-in for the Java side of the Anzu SDK: the context its native side works in.
 */
package com.anzu.sdk;

import android.content.Context;

public class Anzu {
    private static Context sContext;

    public static void SetContext(Context context) {
        sContext = context;
    }
}
