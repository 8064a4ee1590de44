package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;

/**
 * Receives the intents an {@link EventBus} delivers to it.
 */
public interface Subscriber {
    void onReceive(EventBus bus, Intent message);
}
