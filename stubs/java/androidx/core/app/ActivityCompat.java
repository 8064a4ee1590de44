/*
 * Stand-in for androidx.core's ActivityCompat (an AAR outside Maven Central): the permission
 * request, handed on to the framework; the check comes from ContextCompat.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
