/*
 * Persists restore state in a private SharedPreferences file: the completion flag, the version
 * code saved at completion and the start counter, each under a key from Config. Writes use apply,
 * which commits them asynchronously.
 */
package com.syvitia;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings({"ResultOfMethodCallIgnored", "BooleanMethodIsAlwaysInverted"})
public class SharedUtil {

    private final SharedPreferences preferences;

    public SharedUtil(Context context) {
        preferences = context.getSharedPreferences("Xwmqcfnb", Context.MODE_PRIVATE);
    }

    public void setRestoreFlag(boolean value) throws Exception {
        preferences.edit().putBoolean(Config.keyRestoreFlag, value).apply();
    }

    public boolean getRestoreFlag() throws Exception {
        return preferences.getBoolean(Config.keyRestoreFlag, false);
    }

    public void setVersionCode(int version_code) throws Exception {
        preferences.edit().putInt(Config.keyVersionCode, version_code).apply();
    }

    public Integer getVersionCode() throws Exception {
        // -1 means never saved and is returned as null, which isResetRestoreFinish treats as no
        // upgrade.
        int version_code = preferences.getInt(Config.keyVersionCode, -1);
        if (version_code == -1) {
            return null;
        }
        return version_code;
    }

    public void setStartCount(int start_count) throws Exception {
        preferences.edit().putInt(Config.keyStartCount, start_count).apply();
    }

    public Integer getStartCount() throws Exception {
        // Defaults to 0 when never set.
        return preferences.getInt(Config.keyStartCount, 0);
    }
}
