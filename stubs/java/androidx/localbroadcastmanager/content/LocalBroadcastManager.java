/*
 * Stand-in for androidx's LocalBroadcastManager (an AAR outside Maven Central): broadcasts within
 * the process, delivered to each receiver whose filter matches, on the main looper.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> mRegistrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        mContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mRegistrations.add(new Object[] {receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mRegistrations.removeIf(registration -> registration[0] == receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (Object[] registration : mRegistrations) {
            IntentFilter filter = (IntentFilter) registration[1];
            // With resolve set to false, the intent's MIME type is used only as set on the intent.
            // Androidx's LocalBroadcastManager instead resolves the type from the intent's data
            // through the content resolver before matching, so content URIs can match differently
            // here.
            if (filter.match(mContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                BroadcastReceiver receiver = (BroadcastReceiver) registration[0];
                mHandler.post(() -> receiver.onReceive(mContext, intent));
                matched = true;
            }
        }
        return matched;
    }
}
