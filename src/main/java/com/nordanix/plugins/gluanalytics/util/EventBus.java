package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * In-process broadcasts: intents published to the subscribers whose filters match them.
 */
public interface EventBus {
    void publish(Intent intent);

    /**
     * Subscribes under the key, replacing what was subscribed under it before. The bus may hold the
     * subscriber weakly.
     */
    void subscribe(UUID key, Subscriber weakSubscriber, Iterable<IntentFilter> filters);

    void unsubscribe(UUID key);
}
