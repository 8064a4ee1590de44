/*
 * Tests the ads SDK core with no real networks. AdvertisingImpl is wired with the project's
 * DummyAdvertising for interstitials and a recording proxy for rewarded interstitials, so routing
 * shows up either as listener events in heard or as method calls in calls. Other tests cover
 * QueuingAdvertising's replay and hand-off, FrequencyController's stored counts and reset rules,
 * GemsDataUtil's encoding and size limits, ConfigUtil's flat and nested lookups, and the bus
 * handlers that publish ad activity and apply incoming events.
 */
package csdk.gluads;

import static csdk.gluads.TestMaps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.log.YLoggerFactory;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The ads SDK's core: the impl and queuing layers, privacy, frequency capping, gems data and the bus. */
@RunWith(RobolectricTestRunner.class)
public class AdsFoundationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so each test starts with empty calls and
     * heard lists.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    /** A component that records the calls it gets. */
    private IAdvertising recorder() {
        // The proxy records the method name and its deep-printed arguments. It returns false for
        // boolean methods and null for everything else, which is why isLoaded reads false and
        // getReward reads null.
        return (IAdvertising) Proxy.newProxyInstance(IAdvertising.class.getClassLoader(), new Class<?>[] {IAdvertising.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    private final IAdvertisingListener listener = new IAdvertisingListener() {
        @Override
        public void onCustomActionReceived(CustomAction customAction) {
            heard.add(customAction.action);
        }

        @Override
        public void onPlacementEvent(PlacementEvent e) {
            // Each placement event becomes one string: type, placement, status, the error message
            // or null, then the extra map.
            heard.add(e.advertisementType + " " + e.placement + " " + e.status + " " + (e.error == null ? null : e.error.getMessage()) + " " + e.extra);
        }

        @Override
        public void onRewardReceived(Reward reward) {
            heard.add(reward.amount + " " + reward.item);
        }
    };

    private AdvertisingImpl impl(Runnable onInit) {
        // Handlers are set before the listener, and the recorder's first recorded call is
        // setAdvertisingListener with the impl itself, so the impl sits between its components and
        // the client's listener.
        AdvertisingImpl impl = new AdvertisingImpl(GluBroadcastManager.getInstance(context), context);
        Map<String, IAdvertising> handlers = new HashMap<>();
        handlers.put("interstitial", new DummyAdvertising());
        handlers.put("rewardedInterstitial", recorder());
        impl.setComponentHandlers(handlers);
        impl.setAdvertisingListener(listener);
        impl.initialize(onInit, null, GluAdsEventHandler.subscribe(GluEventBus.DISCONNECTED, null, impl));
        return impl;
    }

    @Test
    public void implRoutesByTypeAndRelaysWhatTheClientMaySee() {
        AdvertisingImpl impl = impl(() -> { });
        // Interstitial calls go to the Dummy, which answers with events. A type with no handler,
        // here banner, gets an error event. Rewarded calls reach the recorder, and after
        // updateUserAge(25) a load with null extras carries keyword_age m_age:25, while isLoaded
        // and discard keep null.
        impl.load("interstitial", "p1", null);
        impl.show("banner", "p2", null);
        impl.updateUserAge(25);
        impl.load("rewardedInterstitial", "p3", null);
        assertFalse(impl.isLoaded("rewardedInterstitial", "p3", null));
        impl.discard("rewardedInterstitial", "p3", null);
        assertNull(impl.getReward("rewardedInterstitial", "p3"));
        assertEquals(Arrays.asList("setAdvertisingListener [" + impl + "]", "load [rewardedInterstitial, p3, {keyword_age=m_age:25}]",
                "isLoaded [rewardedInterstitial, p3, null]", "discard [rewardedInterstitial, p3, null]",
                "getReward [rewardedInterstitial, p3]"), calls);

        // Of these four events, the showAttempt and the click with no placement are not relayed.
        // The interstitial click is relayed with its extra removed, while the nativeAd click keeps
        // its extra.
        impl.onPlacementEvent(new PlacementEvent("interstitial", "p1", "showAttempt", null, null));
        impl.onPlacementEvent(new PlacementEvent("interstitial", null, "clicked", null, null));
        impl.onPlacementEvent(new PlacementEvent("interstitial", "p1", "clicked", null, map("k", 1)));
        impl.onPlacementEvent(new PlacementEvent("nativeAd", "n1", "clicked", null, map("k", 1)));
        impl.onRewardReceived(new Reward("r", "p3", "ironSource", "rewardedInterstitial", "gems", 5));
        impl.onCustomActionReceived(new CustomAction("openStore"));
        assertEquals(Arrays.asList("interstitial p1 loadFinished Dummy. null",
                "banner p2 showFinished Unknown advertisementType: banner. null",
                "interstitial p1 clicked null null", "nativeAd n1 clicked null {k=1}", "5 gems", "openStore"), heard);
        try {
            // Ad clicks are not supported on the impl and throw.
            impl.onAdvertisementClick("banner", "p2", null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // The application going to the background and back pauses and resumes every component.
        calls.clear();
        // Only the recorder's calls are recorded: onResume from the setup's resume, then onPause
        // once the activity leaves the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        assertEquals(Arrays.asList("onResume", "onPause"), calls);
    }

    @Test
    public void privacyIsAcceptedOnceEveryNetworkHasReportedAndThenInitRuns() {
        // A one-element array lets the lambda change the counter.
        int[] inits = {0};
        AdvertisingImpl impl = impl(() -> inits[0]++);
        PrivacyStatus status = new PrivacyStatus(true, true, false, false, false, false, "u1");
        List<String> applied = new ArrayList<>();
        String[] networks = Consts.SDK_ARRAY_AD_NETWORKS;
        for (int i = 0; i < networks.length; i++) {
            String network = networks[i];
            // Network 0 is "started", then stages cycle by index mod 3; for example index 1 is
            // added, 2 unsupported, 3 disabled and 4 added again.
            String stage = i == 0 ? "started" : i % 3 == 0 ? "disabled" : i % 3 == 1 ? "added" : "unsupported";
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, network, stage, s -> applied.add(network + " " + s.userID), impl);
        }
        try {
            // While a network is still starting, the privacy update throws and init does not run.
            impl.internal_updatePrivacyStatus(status);
            fail("A network is still starting.");
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(0, inits[0]);
        // The broadcasts arrive: every network has reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, inits[0]);

        // With network 0 now added, properties holding all four privacy keys reach every
        // registered handler once, so applied grows to one entry per network with the new user id.
        // A string "false" is accepted for ccpaApplies.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, networks[0], "added", s -> applied.add(networks[0] + " " + s.userID), impl);
        impl.setCustomProperties(map("gdprApplies", true, "ccpaApplies", "false", "underAgeUser", false, "teen", false, "userID", "u2"));
        assertEquals(networks.length, applied.size());
        assertTrue(applied.contains("anzu u2"));
        // Without all four privacy keys the properties only reach the components.
        impl.setCustomProperties(map("gdprApplies", true));
        // applied keeps the same size after the partial properties.
        assertEquals(networks.length, applied.size());
        shadowOf(Looper.getMainLooper()).idle();
        // init still ran only once; a later accepted status does not run it again.
        assertEquals(1, inits[0]);
        // A component that registers later gets the last accepted status at once.
        impl.setInitHandler("late", s -> applied.add("late " + s.userID));
        assertTrue(applied.contains("late u2"));
    }

    @Test
    public void queuingAdvertisingReplaysInOrderThenHandsOnUntilDestroyed() {
        QueuingAdvertising queuing = new QueuingAdvertising();
        queuing.setAdvertisingListener(listener);
        queuing.load("interstitial", "a", map("k", 1));
        queuing.show("interstitial", "b", null);
        // Before delegateTo, calls are only queued: isLoaded is false and no event reaches the
        // listener.
        assertFalse(queuing.isLoaded("interstitial", "a", null));
        assertTrue(heard.isEmpty());

        // The project's own DummyAdvertising answers the replayed load and show.
        queuing.delegateTo(new DummyAdvertising());
        // The replayed load keeps its {k=1} extras and the show's null extras become {}. The queue
        // is already emptied into the Dummy, so this second delegateTo passes nothing to the
        // recorder.
        queuing.delegateTo(recorder());
        assertEquals(Arrays.asList("interstitial a loadFinished Dummy. {k=1}", "interstitial b showFinished Dummy. {}"), heard);

        QueuingAdvertising second = new QueuingAdvertising();
        // Queued calls replay in order with null extras turned into {}, and getReward returns null
        // while queued. After destroy, a load is dropped and isLoaded stays false without reaching
        // the recorder.
        second.internal_onNewSession();
        second.load("rewardedInterstitial", "c", null);
        second.internal_updateCrossPromotion("interstitial", null, null);
        assertNull(second.getReward("rewardedInterstitial", "c"));
        second.delegateTo(recorder());
        second.onPause();
        second.destroy();
        second.load("rewardedInterstitial", "d", null);
        assertEquals(Arrays.asList("internal_onNewSession", "load [rewardedInterstitial, c, {}]",
                "internal_updateCrossPromotion [interstitial, null, null]", "onPause", "destroy"), calls);
        assertFalse(second.isLoaded("rewardedInterstitial", "d", null));
    }

    @Test
    public void frequencyCapsPersistAndResetByRule() {
        // Per ad type, placements have a cap plus optional timestamp, session and crossPromo
        // rules; "type" holds a cap for the ad type as a whole.
        Map<String, Object> freq = map("interstitial", map(
                "level", map("cap", 2, "timestamp", 1, "crossPromo", map("cap", 1, "spacing", 1)),
                "shop", map("cap", 1, "session", 1)),
                "type", map("interstitial", map("cap", 3)));
        FrequencyController controller = new FrequencyController("interstitial", context, freq);
        // Cross promotion rules arrive with an update.
        controller.update(freq);
        // Nothing is counted yet, so the level count is 0, below its cap of 2.
        assertFalse(controller.isLimitReached("level"));
        // Spacing 1: every second show may be a cross promotion.
        assertFalse(controller.shouldShowCrossPromo("level"));
        // After one normal show the next show may be a cross promotion. That cross-promo show
        // brings the level count to 2, which reaches the cap and uses up the cross-promo cap of 1.
        controller.increaseCount(false, "level");
        assertTrue(controller.shouldShowCrossPromo("level"));
        controller.increaseCount(true, "level");
        assertTrue(controller.isLimitReached("level"));
        assertFalse(controller.shouldShowCrossPromo("level"));

        // Counts are kept in the preferences, and a changed timestamp resets them.
        FrequencyController reopened = new FrequencyController("interstitial", context, null);
        // A controller with no config reads its counts from the "gluFrequencyINT" preferences; the
        // stored JSON has level at 2, so the cross-promo show was counted too.
        assertTrue(reopened.isLimitReached("level"));
        assertEquals("{\"level\":2}", context.getSharedPreferences("gluFrequencyINT", Context.MODE_PRIVATE).getString("frequencyCountKey", null));
        // Changing the timestamp from 1 to 2 resets the level count.
        reopened.update(map("interstitial", map("level", map("cap", 2, "timestamp", 2))));
        assertFalse(reopened.isLimitReached("level"));

        // A session rule resets the count after the given number of new sessions.
        controller.increaseCount(false, "shop");
        // shop has cap 1 and session 1: one show reaches the cap, the first new session keeps it
        // and the second one clears it.
        assertTrue(controller.isLimitReached("shop"));
        controller.onNewSession();
        assertTrue(controller.isLimitReached("shop"));
        controller.onNewSession();
        assertFalse(controller.isLimitReached("shop"));

        // The cap per ad type counts only once opted in.
        FrequencyController typed = new FrequencyController("rewardedInterstitial", context,
                map("type", map("rewardedInterstitial", map("cap", 2))));
        // The show on "a" comes before opting in, so it does not count. After opting in, b and c
        // make 2, which reaches the type cap for every placement, including d, which was never
        // shown.
        typed.increaseCount(false, "a");
        typed.enableGlobalFrequencyCapping();
        typed.increaseCount(false, "b");
        assertFalse(typed.isLimitReached("c"));
        typed.increaseCount(false, "c");
        assertTrue(typed.isLimitReached("d"));
    }

    @Test
    public void gemsDataIsEncodedAndSizeChecked() throws Exception {
        // Encoding and decoding round-trip a string with a multi-byte character. Input that cannot
        // be decoded gives null, and a null map encodes to an empty string.
        assertEquals("aMOpbGxv", GemsDataUtil.base64Encode("héllo"));
        assertEquals("héllo", GemsDataUtil.base64Decode("aMOpbGxv"));
        assertNull(GemsDataUtil.base64Decode("a"));
        assertEquals("", GemsDataUtil.base64EncodeMap(null));
        // The player-id part keeps only playerId, encoded; the custom data part keeps every other
        // key.
        assertEquals(map("playerId", "p7"), GemsDataUtil.base64DecodeJsonObject(GemsDataUtil.gemsPlayerIDEncoded("{\"playerId\":\"p7\",\"x\":1}")));
        assertEquals(map("x", 1), GemsDataUtil.gemsCustomData("{\"playerId\":\"p7\",\"x\":1}"));
        // With a null map, a new map is created that holds the reward's currency name and amount.
        assertEquals(map("currencyName", "gems", "currencyAmount", 5),
                GemsDataUtil.withRewardInfo(null, new Reward("r", "p", "n", "t", "gems", 5)));

        csdk.gluads.util.log.YLogger logger = YLoggerFactory.getLogger("gems");
        // The result is JSON with the custom data as its raw string and the SDK data as an encoded
        // map.
        Map<String, Object> split = JsonUtil.parseJsonObject(GemsDataUtil.buildSplitIDCustomData("{\"level\":3}", map("sid", 9), "p", logger));
        assertEquals(map("customData", "{\"level\":3}", "sdkData", GemsDataUtil.base64EncodeMap(map("sid", 9))), split);
        // Invalid JSON, SDK data over 1K and custom data over the overall 6K are dropped.
        assertEquals(map("sdkData", GemsDataUtil.base64EncodeMap(map("sid", 9))),
                JsonUtil.parseJsonObject(GemsDataUtil.buildSplitIDCustomData("{level", map("sid", 9), "p", logger)));
        // 1000 characters already exceed the 1K SDK limit before encoding, so only the custom data
        // remains.
        char[] big = new char[1000];
        Arrays.fill(big, 'x');
        String sdkOver = GemsDataUtil.buildSplitIDCustomData("{}", map("big", new String(big)), "p", logger);
        assertEquals(map("customData", "{}"), JsonUtil.parseJsonObject(sdkOver));
        // 6200 spaces plus "{}" exceed the 6K overall limit, so the custom data is dropped; a null
        // SDK map encodes to "".
        char[] huge = new char[6200];
        Arrays.fill(huge, ' ');
        assertEquals(map("sdkData", ""), JsonUtil.parseJsonObject(GemsDataUtil.buildSplitIDCustomData("{}" + new String(huge), null, "p", logger)));
    }

    @Test
    public void configIsReadFlatOrNestedWithDefaults() throws Exception {
        Map<String, Object> config = JsonUtil.parseJsonObject("{\"csdk.gluAds.components.interstitial\": \"cloudXArbiter\","
                + " \"csdk\": {\"gluAds\": {\"disabled\": {\"tapjoy\": \"true\"}, \"frequency.interstitial\": {\"p\": {\"cap\": 2}},"
                + " \"tapjoy\": {\"mapping\": {\"*\": \"a\"}, \"mappingTablet\": {\"*\": 7}}, \"timeout\": \"2.5\"}}}");
        // The component is found under the flat dotted key, and the nested disabled map turns the
        // string "true" into true; a missing network reads as false.
        assertEquals("cloudXArbiter", ConfigUtil.getString(ConfigUtil.configComponents(config), "interstitial"));
        assertTrue(ConfigUtil.getBoolean(ConfigUtil.configDisabled(config), "tapjoy"));
        assertFalse(ConfigUtil.getBoolean(ConfigUtil.configDisabled(config), "anzu"));
        Map<String, Object> sdk = ConfigUtil.configSdk(config);
        // A dotted name first matches a key holding that literal text, and a longer dotted name
        // walks into the map below it; a missing map gives null.
        assertEquals(map("p", map("cap", 2)), ConfigUtil.getMap(sdk, "frequency.interstitial"));
        assertEquals(map("cap", 2), ConfigUtil.getMap(sdk, "frequency.interstitial.p", null));
        assertNull(ConfigUtil.getMap(sdk, "frequency.rewarded"));
        // The string "2.5" is parsed as a double, and a missing long gives the default 5.
        assertEquals(2.5, ConfigUtil.getDouble(sdk, "timeout", 5.0), 0);
        assertEquals(5L, ConfigUtil.getLong(sdk, "missing", 5));
        // true picks the tablet variant of the mapping and false picks the plain one.
        assertEquals(map("*", 7), ConfigUtil.getConfigMapVariant(sdk, "tapjoy.mapping", true, null));
        assertEquals(map("*", "a"), ConfigUtil.getConfigMapVariant(sdk, "tapjoy.mapping", false, null));
        // This disabled map only turns off tapjoy, and impression data is still sent.
        assertTrue(ConfigUtil.shouldSendImpressionData(ConfigUtil.configDisabled(config)));
    }

    @Test
    public void busHandlerPublishesWhatTheAdsDoAndAppliesReplies() {
        List<GluEventBus.Event> published = new CopyOnWriteArrayList<>();
        // The spy listens on the global token for every ads event and records it in order.
        Object spy = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.spy", Collections.singletonList("#csdk.gluAds.evt"),
                (bus, token, id, evt) -> published.add(evt));
        AdvertisingImpl impl = impl(() -> { });
        GluAdsEventHandler handler = GluAdsEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, impl);
        try {
            // Auto rules fetch on show makes the showStarted event publish a second
            // rulesConfigRequested, tagged with placement p1. The reward amount is published as a
            // long.
            handler.enableImpressionMapping();
            handler.enableAutoRulesTagFetchOnShow();
            handler.onInit("8.5.1", null);
            handler.requestRulesConfig("{\"type\":{}}", null);
            handler.onPlacementEvent(new PlacementEvent("interstitial", "p1", "showStarted", null, map("revenue", 0.5)));
            handler.onRewardReceived(new Reward("r", "p1", "ironSource", "rewardedInterstitial", "gems", 5));
            List<String> actions = new ArrayList<>();
            published.forEach(evt -> actions.add(evt.action));
            assertEquals(Arrays.asList("init", "rulesConfigRequested", "placementEvent", "rulesConfigRequested", "reward"), actions);
            assertEquals(map("revenue", 0.5), published.get(2).data.get("extra"));
            assertEquals("p1", published.get(3).data.get("tag"));
            assertEquals(5L, published.get(4).data.get("amount"));

            calls.clear();
            // Incoming reward list and new session events reach the recorder as internal_ calls,
            // and the user age is applied to the next load as m_age:30.
            GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "updateRewardList", "@server",
                    map("rewards", map("p1", map("amount", 10)))));
            GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "newSession", "@server", null));
            GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "updateUserAge", "@server", map("age", 30)));
            impl.load("rewardedInterstitial", "p1", null);
            assertEquals(Arrays.asList("internal_updateRewardList [{p1={amount=10}}]", "internal_onNewSession",
                    "load [rewardedInterstitial, p1, {keyword_age=m_age:30}]"), calls);

            // After onDestroy the handler no longer applies bus events, so calls stays at 3, and
            // the last published event is destroy.
            handler.onDestroy();
            GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "newSession", "@server", null));
            assertEquals(3, calls.size());
            assertEquals("destroy", published.get(published.size() - 1).action);
        } finally {
            // The spy is removed in finally because the shared bus outlives this test.
            GluEventBus.SHARED.unsubscribe(spy);
        }
    }

    @Test
    public void configGetterInitsOnceWithTheReplyOrTheDefault() {
        List<String> inits = new ArrayList<>();
        // The first getter gets the server reply and inits once with source "server". The second
        // one gets no reply, so after its 1000 ms timeout it inits with the default "{}" and
        // source app-timeout. Two seconds covers that timeout, and the first getter does not init
        // a second time.
        ConfigGetterEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, (json, source) -> inits.add(source + " " + json), "{}")
                .requestConfig(1000);
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAnalytics", "reconfigure", "@server",
                map("jsonConfig", "{\"a\":1}", "source", "server")));
        ConfigGetterEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, (json, source) -> inits.add(source + " " + json), "{}")
                .requestConfig(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("server {\"a\":1}", "app-timeout {}"), inits);
    }
}
