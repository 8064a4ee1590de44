/*
 * Stand-in for the APK expansion downloader library's DownloadInfo: one recorded download.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

public class DownloadInfo {
    public int mIndex;
    public String mFileName;

    public DownloadInfo(int index, String fileName) {
        mIndex = index;
        mFileName = fileName;
    }

    public void logVerboseInfo() {
        Log.v("DownloadInfo", "Index: " + mIndex + " FileName: " + mFileName);
    }
}
