/*
 * Adapts IBroadcastManger to the local event bus: publish passes intents straight through, while
 * subscribe and unsubscribe go to the bus under this instance's random key, so unsubscribing one
 * manager leaves other managers' subscriptions alone.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;

import java.util.UUID;

/**
 * A broadcast manager over the app's local event bus; each instance subscribes under its own key.
 */
public class GluBroadcastManager implements IBroadcastManger {
    private final EventBus mEventBus;
    private final UUID mKey = UUID.randomUUID();

    private GluBroadcastManager(EventBus eventBus) {
        mEventBus = eventBus;
    }

    public static boolean isSupported() {
        return LocalBroadcastManagerEventBus.isSupported();
    }

    /**
     * Each call returns a new manager with a fresh key, even when the bus it wraps is the same.
     */
    public static IBroadcastManger getInstance(Context context) {
        return new GluBroadcastManager(LocalBroadcastManagerEventBus.getInstance(context));
    }

    @Override
    public void publish(Intent intent) {
        mEventBus.publish(intent);
    }

    @Override
    public void subscribe(Subscriber subscriber, Iterable<IntentFilter> filters) {
        mEventBus.subscribe(mKey, subscriber, filters);
    }

    @Override
    public void unsubscribe() {
        mEventBus.unsubscribe(mKey);
    }
}
