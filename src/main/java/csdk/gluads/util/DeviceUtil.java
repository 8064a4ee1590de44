package csdk.gluads.util;

import android.content.Context;

public class DeviceUtil {

    /**
     * Tablets have a smallest screen width of at least 600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
