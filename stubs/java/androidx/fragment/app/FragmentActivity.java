/*
 * Stand-in for androidx.fragment's FragmentActivity (an AAR outside Maven Central). The project
 * uses no fragments, so the framework Activity is all it needs.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
