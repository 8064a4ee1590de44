/*
 * Stand-in for the APK expansion downloader library's DownloadsDB: reads the downloads that the
 * downloader recorded in the app's database "DownloadsDB" (table downloads: file_index,
 * file_name); null when none were recorded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadsDB {
    private final Context mContext;

    private DownloadsDB(Context context) {
        mContext = context;
    }

    public static DownloadsDB getDB(Context context) {
        return new DownloadsDB(context);
    }

    public DownloadInfo[] getDownloads() {
        try (SQLiteDatabase database = mContext.openOrCreateDatabase("DownloadsDB", Context.MODE_PRIVATE, null)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS downloads (file_index INTEGER, file_name TEXT)");
            try (Cursor cursor = database.rawQuery("SELECT file_index, file_name FROM downloads", null)) {
                if (cursor.getCount() == 0) {
                    return null;
                }
                DownloadInfo[] downloads = new DownloadInfo[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    downloads[i] = new DownloadInfo(cursor.getInt(0), cursor.getString(1));
                }
                return downloads;
            }
        }
    }
}
