package com.nordanix.plugins.gluanalytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.network.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The analytics example (README): does the part of the plugin's host, whose bridge stays out of the
 * build, and no more. It hands the plugin an IAnalytics that prints each call it gets and the app's
 * local broadcast bus, sends broadcasts, builds two events and prints the network type.
 * Run with: mvn -B test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    private final IAnalytics printing = new IAnalytics() {
        @Override
        public void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> data) {
            System.out.println("logEvent name=" + name + " st1=" + st1 + " st2=" + st2 + " st3=" + st3 + " value=" + value
                    + " level=" + level + " data=" + data);
        }

        @Override
        public void internal_logEvent_adImpression(String name, String st1, String st2, String st3, BigDecimal value, Long level, Map<String, ?> data) {
            System.out.println("logEvent_adImpression name=" + name + " st1=" + st1 + " st2=" + st2 + " st3=" + st3 + " value=" + value
                    + " level=" + level + " data=" + data);
        }

        @Override
        public void internal_trackRevenueInUsd(double amountInUsd, String st1, String st2, String st3, Map<String, ?> data) {
            System.out.println("trackRevenueInUsd amount=" + amountInUsd + " st1=" + st1 + " st2=" + st2 + " st3=" + st3 + " data=" + data);
        }
    };

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus bus = LocalBroadcastManagerEventBus.getInstance(app);
        UUID key = UUID.randomUUID();
        Subscriber subscriber = AnalyticsSubscriber.subscribe(bus, key, printing);

        Bundle data = new Bundle();
        data.putString("world", "egypt");
        System.out.println("broadcast LOG_EVENT n=level_won v=3.9 l=12 st1=PROG data={world=egypt}");
        bus.publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "level_won").putExtra("v", 3.9)
                .putExtra("l", 12).putExtra("st1", "PROG").putExtra("data", data));
        System.out.println("broadcast TRACK_REVENUE price-usd=4.99 st1=IAP");
        bus.publish(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 4.99).putExtra("st1", "IAP"));
        shadowOf(Looper.getMainLooper()).idle();
        // The local bus hands on only those two actions; another bus may hand on others.
        System.out.println("broadcast OTHER");
        subscriber.onReceive(bus, new Intent("com.nordanix.intent.action.OTHER"));

        System.out.println("AnalyticsHelper.logAdvertisementShown level_end cloudX interstitial 0.015 USD");
        AnalyticsHelper.logAdvertisementShown(printing, "level_end", "cloudX", "interstitial", 0.015, null);
        System.out.println("AnalyticsHelper.logInAppPurchaseInCents 199 cents pack_1 m1");
        AnalyticsHelper.logInAppPurchaseInCents(printing, 199, "pack_1", "m1", null, null, Long.MIN_VALUE, Long.MIN_VALUE, -1,
                Collections.singletonMap("amt", 2));

        // A device grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        System.out.println("NetworkReachability.getNetworkType = " + new NetworkReachability(app).getNetworkType());
        bus.unsubscribe(key);
    }
}
