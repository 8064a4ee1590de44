package com.almeto.game.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread from any thread, including ones without a Looper.
 */
public class HandlerHelper {

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
