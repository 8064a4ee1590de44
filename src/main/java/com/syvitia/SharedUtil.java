package com.syvitia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Restore state lives in a private preferences file. apply() writes asynchronously, so a value set
 * just before the process dies may be lost.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "BooleanMethodIsAlwaysInverted"})
public class SharedUtil {

    private final SharedPreferences preferences;

    public SharedUtil(Context context) {
        preferences = context.getSharedPreferences("Xwmqcfnb", Context.MODE_PRIVATE);
    }

    public void setRestoreFlag(boolean value) throws Exception {
        preferences.edit().putBoolean("restore_flag", value).apply();
    }

    public boolean getRestoreFlag() throws Exception {
        return preferences.getBoolean("restore_flag", false);
    }

    public void setVersionCode(int version_code) throws Exception {
        preferences.edit().putInt("version_code", version_code).apply();
    }

    public Integer getVersionCode() throws Exception {
        // -1 marks an unset value, so a stored version code of -1 also reads back as null.
        int version_code = preferences.getInt("version_code", -1);
        if (version_code == -1) {
            return null;
        }
        return version_code;
    }

    public void setStartCount(int start_count) throws Exception {
        preferences.edit().putInt("start_count", start_count).apply();
    }

    public Integer getStartCount() throws Exception {
        // The default of 0 means the first launch raises the count to 1.
        return preferences.getInt("start_count", 0);
    }
}
