/*
 * Process-wide event bus backed by a LocalBroadcastManager: publish sends an Intent locally, and
 * subscribe registers one receiver per UUID key that forwards matching intents to a weakly held
 * Subscriber. The key-to-receiver map is the state shared by subscribe and unsubscribe.
 * Subscribing again under a key first removes the old receiver, and a receiver whose subscriber
 * has been garbage collected unsubscribes itself on its next delivery.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import csdk.gluads.util.Common;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LocalBroadcastManagerEventBus implements EventBus
{
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance. The
     * context from the first call is the one kept, and later contexts are ignored.
     */
    private static volatile EventBus sInstance;
    private final LocalBroadcastManager mLbm;
    private final Map<UUID, BroadcastReceiver> mReceivers;

    //------------------------------------------------------------------------
    // public

    public static EventBus getInstance(Context context)
    {
        Common.require(context != null, "context can't be null.");

        if (sInstance == null)
        {
            synchronized (LocalBroadcastManagerEventBus.class)
            {
                if (sInstance == null)
                {
                    sInstance = new LocalBroadcastManagerEventBus(context);
                }
            }
        }

        return sInstance;
    }

    public static boolean isSupported()
    {
        return true;
    }

    @Override
    public void publish(Intent intent)
    {
        Common.require(intent != null, "intent can't be null.");

        mLbm.sendBroadcast(intent);
    }

    @Override
    public void subscribe(UUID key, Subscriber weakSubscriber, Iterable<IntentFilter> filters)
    {
        Common.require(key != null, "key can't be null.");
        Common.require(weakSubscriber != null, "weakSubscriber can't be null.");
        Common.require(filters != null, "filters can't be null.");

        // Removing any previous registration first means a key never has two live receivers, so
        // re-subscribing replaces the old filters instead of adding to them.
        unsubscribe(key);
        SubscriberAdapter adapter = new SubscriberAdapter(key, weakSubscriber);

        // Only the map is guarded; registration with the LocalBroadcastManager happens outside the
        // lock.
        synchronized (this)
        {
            mReceivers.put(key, adapter);
        }

        for (IntentFilter filter : filters)
        {
            // The same adapter is registered once per filter, so a single unregisterReceiver call
            // in unsubscribe removes it for all of them.
            mLbm.registerReceiver(adapter, filter);
        }
    }

    @Override
    public void unsubscribe(UUID key)
    {
        Common.require(key != null, "key can't be null.");

        BroadcastReceiver receiver;

        synchronized (this)
        {
            receiver = mReceivers.remove(key);
        }

        // An unknown or already removed key does nothing here.
        if (receiver != null)
        {
            mLbm.unregisterReceiver(receiver);
        }
    }

    //------------------------------------------------------------------------
    // private

    private LocalBroadcastManagerEventBus(Context context)
    {
        mLbm = LocalBroadcastManager.getInstance(context);
        mReceivers = new HashMap<>();
    }

    private class SubscriberAdapter extends BroadcastReceiver
    {
        private final UUID mKey;
        private final Reference<Subscriber> mSubscriber;

        public SubscriberAdapter(UUID key, Subscriber subscriber)
        {
            mKey = key;
            // Held weakly so the bus does not keep a subscriber alive; callers must keep their own
            // strong reference, or deliveries stop.
            mSubscriber = new WeakReference<Subscriber>(subscriber);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Subscriber subscriber = mSubscriber.get();

            if (subscriber != null)
            {
                subscriber.onReceive(LocalBroadcastManagerEventBus.this, intent);
            }
            else
            {
                // Subscriber was collected; drop the receiver
                unsubscribe(mKey);
            }
        }
    }
}
