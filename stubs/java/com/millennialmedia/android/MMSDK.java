/*
 * Stand-in for the Millennial Media SDK: initialization, logged under the tag "MMSDK".
 */
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMSDK {
    public static void initialize(Context context) {
        Log.i("MMSDK", "initialized for " + context.getPackageName());
    }
}
