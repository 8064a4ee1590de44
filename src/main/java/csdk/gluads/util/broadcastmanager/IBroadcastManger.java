package csdk.gluads.util.broadcastmanager;

import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.gluanalytics.util.Subscriber;

/**
 * In-process broadcasts for one user: what it subscribes is unsubscribed together.
 */
public interface IBroadcastManger {
    void publish(Intent intent);

    void subscribe(Subscriber subscriber, Iterable<IntentFilter> filters);

    void unsubscribe();
}
