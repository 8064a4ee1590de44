/*
 * A do-nothing IBroadcastManger: publish drops the intent and subscribe registers nothing, so no
 * subscriber is ever called and unsubscribe has nothing to undo.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.gluanalytics.util.Subscriber;

/**
 * Used where broadcasts are not supported: nothing is sent or received.
 */
public class DummyBroadcastManger implements IBroadcastManger {
    /**
     * A single shared instance is enough because it holds no state.
     */
    public static final DummyBroadcastManger INSTANCE = new DummyBroadcastManger();

    @Override
    public void publish(Intent intent) {
    }

    @Override
    public void subscribe(Subscriber subscriber, Iterable<IntentFilter> filters) {
    }

    @Override
    public void unsubscribe() {
    }
}
