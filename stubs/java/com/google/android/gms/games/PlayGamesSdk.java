/*
 * Stand-in for Play Games Services v2's PlayGamesSdk: nothing to set up for the stand-in clients.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
