/*
 * Robolectric tests of the analytics plugin built around a fake IAnalytics that records each call
 * as one line of text. Calls go through AnalyticsHelper, the local broadcast bus with
 * AnalyticsSubscriber, and the performance dummy. The recorded lines, captured log messages or
 * returned values are then compared with fixed expectations, alongside checks of Conversion and of
 * NetworkReachability over shadowed connectivity.
 */
package com.nordanix.plugins.gluanalytics;

import static csdk.gluads.TestMaps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.network.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The analytics plugin, handed an IAnalytics and the app's event bus as its caller does. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginTest {

    /**
     * The fake appends one line per call in call order, and tests compare the whole list.
     */
    private final List<String> events = new ArrayList<>();

    private final IAnalytics analytics = new IAnalytics() {
        @Override
        public void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> data) {
            // Plain events print every argument, nulls included, for example "plain null null null
            // null null null".
            events.add(name + " " + st1 + " " + st2 + " " + st3 + " " + value + " " + level + " " + sorted(data));
        }

        @Override
        public void internal_logEvent_adImpression(String name, String st1, String st2, String st3, BigDecimal value, Long level, Map<String, ?> data) {
            // Impressions keep only the name, st3, value and data, so the other arguments go
            // unchecked.
            events.add("impression " + name + " " + st3 + " " + value + " " + sorted(data));
        }

        @Override
        public void internal_trackRevenueInUsd(double amountInUsd, String st1, String st2, String st3, Map<String, ?> data) {
            events.add("revenue " + amountInUsd + " " + st1 + " " + sorted(data));
        }
    };

    private static String sorted(Map<String, ?> data) {
        // A TreeMap sorts the keys so the printed map does not depend on the source map's order; a
        // null map stays null.
        return data == null ? null : new java.util.TreeMap<>(data).toString();
    }

    @Test
    public void helperBuildsEachEventFromItsTable() {
        // caller goes to two helpers so the final assertion can show which of them changed it.
        Map<String, Object> caller = map("session", "s1");
        // false is recorded as filled=0, and the error code is passed through as errorCode.
        AnalyticsHelper.logAdvertisementLoaded(analytics, "level_end", "cloudX", false, "interstitial", "no_fill", caller);
        // The expected row holds an ad_type and a network that were not passed in, plus
        // reward_amount=0, and true shows up as missed=1.
        AnalyticsHelper.logAdvertisementOpportunity(analytics, "shop", "gems", 0, true, null);
        // 0.015 USD is recorded as the value 1.500, that is 1.5 cents with three decimals.
        AnalyticsHelper.logAdvertisementShown(analytics, "level_end", "cloudX", "interstitial", 0.015, null);
        AnalyticsHelper.logCrossPromoBlocked(analytics, "level_end", "interstitial", caller);
        // The empty string, the nulls, Long.MIN_VALUE and -1 are all missing from the expected
        // data, which keeps only hc, item and item_category.
        AnalyticsHelper.logCurrencySink(analytics, 50, "hc", "sunflower", "plants", "", null, null, 100, Long.MIN_VALUE, -1, null);
        // Unlike -1 and Long.MIN_VALUE, 0 is kept and shows up as sc=0, next to tig=30.
        AnalyticsHelper.logCurrencySource(analytics, 7, "coins", "chest", null, null, null, null, Long.MIN_VALUE, 0, 30, null);
        // One purchase makes two calls: IAP_SUCCESS with a value of 199, and revenue of 1.99 USD
        // whose data keeps amt but drops other.
        AnalyticsHelper.logInAppPurchaseInCents(analytics, 199, "pack_1", "m1", null, null, Long.MIN_VALUE, Long.MIN_VALUE, -1, map("amt", 2, "other", 1));
        // An empty first argument gives a null event name, and the data holds only mid, mt and
        // tier.
        AnalyticsHelper.logMissionFailed(analytics, "", "m2", "daily", "3", Long.MIN_VALUE, Long.MIN_VALUE, -1, null);
        // The tutorial id joins the step and the name with the step padded to three digits, so 7
        // and intro give 007_intro; Long.MIN_VALUE with an empty name gives all its digits and a
        // bare underscore.
        AnalyticsHelper.logTutorialStepCompleted(analytics, "intro", 7, "t", 12, null);
        AnalyticsHelper.logTutorialStepCompleted(analytics, "", Long.MIN_VALUE, "t", -1, null);

        assertEquals(Arrays.asList(
                "level_end AD AD_REQUEST interstitial null null {ad_type=interstitial, errorCode=no_fill, filled=0, game_placement=level_end, network=cloudX, session=s1}",
                "shop AD AD_OPPORTUNITY rewardedInterstitial null null {ad_type=rewardedInterstitial, game_placement=shop, missed=1, network=moPub, reward_amount=0, reward_item=gems}",
                "impression level_end interstitial 1.500 {ad_type=interstitial, game_placement=level_end, network=cloudX}",
                "level_end SDK CROSS_PROMO BLOCKED null null {adType=interstitial, session=s1}",
                "null ECO HC_SINK null 50 null {hc=100, item=sunflower, item_category=plants}",
                "null ECO TC_SOURCE null 7 null {cur=coins, sc=0, source=chest, tig=30}",
                "null IAP IAP_SUCCESS null 199 null {amt=2, iap_pack=pack_1, mid=m1, other=1}",
                "revenue 1.99 null {amt=2, iap_pack=pack_1}",
                "null PROG MISSION_FAILED null null null {mid=m2, mt=daily, tier=3}",
                "intro PROG TUTORIAL_STEP_COMPLETED null null 7 {tid=007_intro, tig=12}",
                "null PROG TUTORIAL_STEP_COMPLETED null null null {tid=-9223372036854775808_}"), events);
        // Only the cross promotion block writes into the caller's map.
        assertEquals(map("session", "s1", "adType", "interstitial"), caller);
    }

    @Test
    public void conversionRoundsToTheNearestCent() {
        // 1.999 USD is 199.9 cents and comes out as 200, which shows rounding rather than
        // truncation.
        assertEquals(200, Conversion.usdToCents(1.999));
        assertEquals(199, Conversion.usdToCents(1.99));
        assertEquals(2.5, Conversion.centsToUsd(250), 1e-9);
        // The decimal form keeps one fractional digit, and BigDecimal.equals compares scale, so 10
        // or 10.00 would not match.
        assertEquals(new BigDecimal("10.0"), Conversion.usdToCentsInDecimal(0.1));
    }

    @Test
    public void broadcastsOnTheLocalBusReachTheAnalyticsClient() {
        Context context = RuntimeEnvironment.getApplication();
        EventBus bus = LocalBroadcastManagerEventBus.getInstance(context);
        UUID key = UUID.randomUUID();
        Subscriber subscriber = AnalyticsSubscriber.subscribe(bus, key, analytics);
        List<String> logged = new ArrayList<>();
        // Captures the messages logged by the subscriber so the unsupported action can be checked.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Added to the logger named after AnalyticsSubscriber and removed in finally, so that
        // other tests are not affected.
        Logger.getLogger(AnalyticsSubscriber.class.getName()).addHandler(handler);
        try {
            Bundle data = new Bundle();
            data.putString("world", "egypt");
            bus.publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "level_won").putExtra("v", 3.9)
                    .putExtra("l", 12).putExtra("st1", "PROG").putExtra("data", data));
            bus.publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "plain"));
            // The price is a float extra; the expected line widens 4.99f to double, which is not
            // exactly 4.99.
            bus.publish(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 4.99f).putExtra("st1", "IAP"));
            // With no extras, revenue is recorded as 0.0 with a null st1 and null data.
            bus.publish(new Intent("com.nordanix.intent.action.TRACK_REVENUE"));
            // Publishing only queues the delivery, and idling the main looper runs the receivers.
            shadowOf(Looper.getMainLooper()).idle();
            // The bus delivers only the two actions; another bus may hand on others.
            subscriber.onReceive(bus, new Intent("com.nordanix.intent.action.OTHER"));
            // v=3.9 becomes 3 and l=12 becomes level 12, so the value is cut toward zero rather
            // than rounded.
            assertEquals(Arrays.asList("level_won PROG null null 3 12 {world=egypt}", "plain null null null null null null",
                    "revenue " + (double) 4.99f + " IAP null", "revenue 0.0 null null"), events);
            // The handler received exactly one message, for the unsupported action.
            assertEquals(Arrays.asList("ANALYTICS.BROADCAST.ERROR m=unsupported-action v=com.nordanix.intent.action.OTHER"), logged);

            // A value that is not a number is a wrong type.
            bus.publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("v", "three"));
            try {
                // The ClassCastException comes out of idle, where delivery runs, not out of
                // publish.
                shadowOf(Looper.getMainLooper()).idle();
                fail();
            } catch (ClassCastException expected) {
            }

            // The list is cleared so that any delivery after unsubscribing would show up.
            events.clear();
            bus.unsubscribe(key);
            bus.publish(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "after"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.isEmpty());
        } finally {
            Logger.getLogger(AnalyticsSubscriber.class.getName()).removeHandler(handler);
        }
    }

    @Test
    public void networkTypeFollowsTheConnectedTransport() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkReachability reachability = new NetworkReachability(app);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals("Unknown", reachability.getNetworkType());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Existing shadow networks are removed so that network 7 is the only one the lookup can
        // find.
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).removeNetwork(network);
        }
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(network, connected);
        List<String> types = new ArrayList<>();
        // Each transport is set alone on the same network: Wifi, Ethernet and Mobile get names,
        // and Bluetooth falls back to Unknown.
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH}) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transport);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            types.add(reachability.getNetworkType());
        }
        assertEquals(Arrays.asList("Wifi", "Ethernet", "Mobile", "Unknown"), types);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Unknown", reachability.getNetworkType());
    }

    @Test
    public void performanceDummyMeasuresNothing() {
        IPerformance performance = new GluPerformanceDummy();
        performance.internal_SetAnalytics(analytics);
        performance.perfSampleStart("level", 60, null);
        assertTrue(performance.perfSampleAction("level", 1));
        performance.perfSampleEnd("level", null);
        performance.internal_LogLaunchOverhead();
        // Each perfGetValues call returns a different object.
        assertNotSame(performance.perfGetValues(), performance.perfGetValues());
        assertTrue(events.isEmpty());
    }
}
