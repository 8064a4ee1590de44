/*
 * Stand-in for androidx.core's ContextCompat (an AAR outside Maven Central): the permission check,
 * handed on to the framework.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
