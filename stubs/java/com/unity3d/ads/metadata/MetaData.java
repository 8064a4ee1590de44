/*
 * Stand-in for Unity Ads' MetaData: entries set and then committed to the app's preferences
 * "unityads-metadata", logged under the tag "UnityAds".
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Context mContext;
    private final Map<String, Object> mEntries = new HashMap<>();

    public MetaData(Context context) {
        mContext = context;
    }

    public boolean set(String key, Object value) {
        mEntries.put(key, value);
        return true;
    }

    public void commit() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : mEntries.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
        Log.i("UnityAds", "metadata " + mEntries);
    }
}
