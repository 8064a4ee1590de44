/*
 * Stand-in for the APK expansion downloader library's Helpers: the expansion file naming of
 * Android's OBB convention, main.<version>.<package>.obb under <shared storage>/Android/obb/<package>.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
                + File.separator + context.getPackageName() + File.separator + fileName;
    }
}
