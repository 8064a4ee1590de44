/*
 * Drives the ads system end to end through the native bridge, the way the engine would, and checks
 * the lines the engine rule records. Each test starts the game activity, sets fixed fill values on
 * CloudX and LevelPlay and makes a bridge with the expected version string. It then builds an ads
 * object from the bundled ads_config.json, with extra top-level keys added in front when a test
 * needs them. The bridge hands back a queuing object whose delegate is built on another thread:
 * built() polls its private field by reflection while idling the main looper, and impl() unwraps
 * the outermost proxy to reach the AdvertisingImpl and its component handlers. Teardown destroys
 * the ads object before the bridge.
 */
package csdk.gluads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvizo.PvZ2.PvZ2GameActivity;
import com.valvizo.SexyAppFramework.EngineOutput;

import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.util.JsonUtil;

import io.cloudx.sdk.CloudX;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The ads system as the engine drives it, from GluAdsNativeBridge, with the README's example config. */
@RunWith(RobolectricTestRunner.class)
public class AdsSystemTest {

    /**
     * Records the calls that reach the engine as text lines; tests match placement events, rewards
     * and init calls against them.
     */
    @Rule
    public final EngineOutput engine = new EngineOutput();

    /**
     * Must match the version the bridge library expects; bridgeRefusesAnotherVersion shows that a
     * different string such as 8.4.0 makes the constructor throw.
     */
    private static final String VERSION = "8.5.1-cloudx-8e5a9d4";
    private GluAdsNativeBridge bridge;
    /**
     * Holds the queuing object returned by createGluAds, not the built delegate, so every load and
     * show in the tests goes through the queue.
     */
    private IAdvertising ads;

    @Before
    public void startGame() {
        // setup() creates, starts and resumes the game activity before any SDK is touched.
        Robolectric.buildActivity(PvZ2GameActivity.class).setup();
        // Fixed fill values for the CloudX and LevelPlay legs, set before any ads object is built
        // so every test starts from the same ones.
        CloudX.setTestFill(0.02);
        com.unity3d.mediation.LevelPlay.setTestFill(0.01);
        // Handle 1 is the first argument of each engine line the tests match, as in
        // onPlacementEvent(1, ...).
        bridge = new GluAdsNativeBridge(1L, VERSION);
        // Drops what starting the activity and building the bridge wrote, so the assertions see
        // only the test's own engine calls.
        engine.lines().clear();
    }

    @After
    public void destroyAds() {
        // A test that never called createGluAds, or one that destroyed and nulled it itself,
        // leaves ads null.
        if (ads != null) {
            ads.destroy();
        }
        // Runs even when the test has already destroyed the bridge, as the main test does.
        bridge.destroy();
    }

    private static String exampleConfig() throws Exception {
        // Reads the whole resource as UTF-8; if the resource were absent, getResourceAsStream
        // would return null and readAllBytes would throw NullPointerException.
        try (InputStream in = AdsSystemTest.class.getResourceAsStream("/ads_config.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The example config with some top-level keys added. */
    private static String config(String extraKeys) throws Exception {
        // Inserts the keys right after the first opening brace, so they become top-level keys
        // ahead of the existing ones; the added comma needs the object to have at least one key.
        // For example, with extraKeys "\"a\": true", {"x":1} becomes {"a": true,"x":1}.
        return exampleConfig().replaceFirst("\\{", "{" + extraKeys + ",");
    }

    private static Map<String, Object> privacy() {
        // GDPR applies with consent given, CCPA does not apply, and the user is neither under age
        // nor a teen; tests pass it as runtime context or through setCustomProperties.
        Map<String, Object> privacy = new HashMap<>();
        privacy.put("gdprApplies", true);
        privacy.put("hasConsent", true);
        privacy.put("ccpaApplies", false);
        privacy.put("underAgeUser", false);
        privacy.put("teen", false);
        return privacy;
    }

    private static void idle(long millis) throws InterruptedException {
        // The short real sleep gives the background build thread time to run, because idleFor only
        // advances Robolectric's clock and runs tasks queued on the main looper.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the queuing object hands on to, once the build on its thread has finished. */
    private IAdvertising built() throws Exception {
        // The delegate field is private and filled only once the build finishes, so reflection
        // reads it directly.
        Field delegate = QueuingAdvertising.class.getDeclaredField("mAdvertising");
        delegate.setAccessible(true);
        // Polls for up to 200 rounds, about 4 seconds of real sleep, then returns whatever is
        // there, possibly null, without failing.
        for (int i = 0; i < 200 && delegate.get(ads) == null; i++) {
            idle(50);
        }
        // One more idle once the delegate appears lets main-thread work posted by the build run
        // before callers inspect it.
        idle(50);
        return (IAdvertising) delegate.get(ads);
    }

    private IAdvertising create(String config, Map<String, Object> runtime) throws Exception {
        // The bridge's listener is attached right after createGluAds, before waiting for the
        // build, the same order the main test uses.
        ads = bridge.createGluAds(config, runtime);
        bridge.setAdvertisingListener();
        return built();
    }

    private static AdvertisingImpl impl(IAdvertising outermost) throws Exception {
        // next() is not public on AdvertisingProxy, so reflection calls it; the cast expects the
        // outermost proxy to wrap the AdvertisingImpl directly.
        Method next = AdvertisingProxy.class.getDeclaredMethod("next");
        next.setAccessible(true);
        return (AdvertisingImpl) next.invoke(outermost);
    }

    private List<String> placementLines(String status) {
        // Matches only engine placement lines with the status between commas, e.g.
        // "onPlacementEvent(1, interstitial, level_end, showStarted, null..." for showStarted,
        // kept in the order the engine recorded them.
        return engine.lines().stream().filter(line -> line.startsWith("onPlacementEvent(") && line.contains(", " + status + ","))
                .collect(Collectors.toList());
    }

    /**
     * A bridge built with a version other than the library's throws at construction, with both
     * strings in the message.
     */
    @Test
    public void bridgeRefusesAnotherVersion() {
        try {
            new GluAdsNativeBridge(2L, "8.4.0");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Bridge library is mismatched '8.5.1-cloudx-8e5a9d4' vs '8.4.0'", expected.getMessage());
        }
    }

    /**
     * The whole path: a build through the queuing object, a server reconfigure over the event bus,
     * then an interstitial show and a rewarded show reported to the engine, and no placement
     * events once the bridge is destroyed.
     */
    @Test
    public void exampleConfigRunsInterstitialAndRewardedAdsToTheEngine() throws Exception {
        ads = bridge.createGluAds(exampleConfig(), new HashMap<>());
        assertTrue(ads instanceof QueuingAdvertising);
        bridge.setAdvertisingListener();
        ads.setCustomProperties(privacy());
        // Called before the build has finished; the isLoaded check below passes with no second
        // load, so the queued call is carried out once the build is done.
        ads.load("interstitial", "level_end", null);
        // The server answers the config request.
        Map<String, Object> reply = new HashMap<>();
        reply.put("jsonConfig", exampleConfig());
        reply.put("source", "server");
        // Publishing the reconfigure event lets the build go ahead here; killSwitchGivesTheDummy
        // instead waits for the request to time out.
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAnalytics", "reconfigure", "@server", reply));
        IAdvertising outermost = built();
        // Without the kill switch, the outermost delegate is the suppression-rules proxy.
        assertTrue(outermost instanceof SuppressionRulesProxy);
        idle(200);
        assertTrue(ads.isLoaded("interstitial", "level_end", null));
        ads.show("interstitial", "level_end", null);
        idle(200);
        ads.load("rewardedInterstitial", "double_coins", null);
        idle(200);
        ads.show("rewardedInterstitial", "double_coins", null);
        idle(200);

        // One loadFinished for each of the two placements loaded.
        assertEquals(2, placementLines("loadFinished").size());
        assertTrue(placementLines("showStarted").get(0).startsWith("onPlacementEvent(1, interstitial, level_end, showStarted, null"));
        assertTrue(placementLines("showFinished").get(1).startsWith("onPlacementEvent(1, rewardedInterstitial, double_coins, showFinished, null"));
        // The reward line carries the handle, a network, the ad type, item gems, amount 5 and the
        // placement.
        assertTrue(engine.lines().stream().anyMatch(line -> line.matches("onRewardReceived\\(1, .+, rewardedInterstitial, gems, 5, double_coins\\)")));

        // After destroy the engine hears nothing more.
        bridge.destroy();
        // destroy(1) is the last engine call the bridge makes.
        assertEquals("destroy(1)", engine.lines().get(engine.lines().size() - 1));
        engine.lines().clear();
        ads.load("interstitial", "level_end", null);
        idle(200);
        // A load after the bridge is destroyed still runs on the ads object, but no placement
        // event reaches the engine.
        assertTrue(engine.lines().stream().noneMatch(line -> line.startsWith("onPlacementEvent")));
    }

    /**
     * With the runtime-config privacy and user-id keys switched on, the runtime context alone
     * supplies consent and the user id, and all four components are built without
     * setCustomProperties.
     */
    @Test
    public void privacyFromTheRuntimeContextBuildsEveryComponent() throws Exception {
        Map<String, Object> runtime = privacy();
        runtime.put("userIdentifier", "player-7");
        runtime.put("gemsData", "{\"level\":3}");
        IAdvertising outermost = create(config("\"csdk.gluAds.disabled.eventBus\": true, \"csdk.gluAds.disabled.privacyFlagsInRTConfig\": false,"
                + " \"csdk.gluAds.disabled.setUIDFromRTConf\": false"), runtime);
        Map<String, IAdvertising> handlers = impl(outermost).getComponentHandlers();
        // Sorted so the handler keys compare as one fixed text.
        assertEquals("[interstitial, nativeAd, offerWall, rewardedInterstitial]", handlers.keySet().stream().sorted().collect(Collectors.toList()).toString());
        assertTrue(ShadowLog.getLogsForTag("AdQuality").stream().anyMatch(item -> item.msg.equals("user player-7")));
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(item -> item.msg.equals("session started")));
        // Anzu is initialised through the engine with the configured key.
        assertTrue(engine.lines().contains("initAnzuSDK(com.ea.game.pvz2_row, anzu-key, 0, 1, 1, 0, 0, 0)"));

        ads.load("offerWall", "shop", null);
        idle(200);
        assertTrue(ads.isLoaded("offerWall", "shop", null));
        // A show before the load waits behind the loading screen, a floating dialog.
        ads.show("offerWall", "bank", null);
        assertTrue(ShadowDialog.getLatestDialog().getWindow().isFloating());
    }

    /**
     * With csdk.disabled.gluAds set, the build yields a DummyAdvertising, which answers a load at
     * once, with no idle, with a loadFinished carrying its error text.
     */
    @Test
    public void killSwitchGivesTheDummy() throws Exception {
        // Nobody answers the config request: the build starts when it times out.
        IAdvertising outermost = create(config("\"csdk.disabled.gluAds\": true"), new HashMap<>());
        assertTrue(outermost instanceof DummyAdvertising);
        ads.load("interstitial", "level_end", null);
        assertEquals("onPlacementEvent(1, interstitial, level_end, loadFinished, Dummy., null, 0)", placementLines("loadFinished").get(0));
    }

    @Test
    public void disabledKeysDropOrReplaceComponentsBuiltOnceWithTheConfigCaps() throws Exception {
        // Without CloudX the arbiter components fall back to LevelPlay alone; without Tapjoy's offer
        // wall and Anzu those components are left out.
        IAdvertising outermost = create(config("\"csdk.gluAds.disabled.eventBus\": true, \"csdk.gluAds.disabled.cloudX\": true,"
                + " \"csdk.gluAds.disabled.tapjoyOfferWall\": true, \"csdk.gluAds.disabled.anzu\": true,"
                + " \"csdk.gluAds.frequency\": {\"interstitial\": {\"level_end\": {\"cap\": 1}}}"), new HashMap<>());
        ads.setCustomProperties(privacy());
        // With the event bus disabled, the components are built by setCustomProperties here.
        Map<String, IAdvertising> handlers = impl(outermost).getComponentHandlers();
        assertEquals("[interstitial, rewardedInterstitial]", handlers.keySet().stream().sorted().collect(Collectors.toList()).toString());
        // A later consent update builds nothing again.
        ads.setCustomProperties(privacy());
        // Reference equality: the same map object, not just equal contents, so the second consent
        // update built nothing new.
        assertTrue(handlers == impl(outermost).getComponentHandlers());
        ads.load("interstitial", "level_end", null);
        idle(200);
        ads.show("interstitial", "level_end", null);
        idle(200);
        assertEquals(1, placementLines("showStarted").size());
        assertTrue(placementLines("showStarted").get(0).contains("showStarted, null"));
        assertFalse(engine.lines().stream().anyMatch(line -> line.startsWith("initAnzuSDK")));
        ads.load("interstitial", "level_end", null);
        idle(200);
        // The cap of 1 from csdk.gluAds.frequency is reached by the single show, so the next load
        // finishes with the cap error.
        assertTrue(placementLines("loadFinished").get(1).contains("FrequencyCap limit."));
    }

    /**
     * The error surfaces at setCustomProperties, where the components are built, not when the ads
     * object is created.
     */
    @Test
    public void invalidHandlersAreConfigurationErrors() throws Exception {
        for (String keys : new String[] {"\"csdk.gluAds.components.offerWall\": \"bank\"",
                "\"csdk.gluAds.components.interstitial\": \"ironSource\", \"csdk.gluAds.disabled.ironSourceInterstitial\": true"}) {
            create(config("\"csdk.gluAds.disabled.eventBus\": true, " + keys), new HashMap<>());
            try {
                ads.setCustomProperties(privacy());
                fail(keys);
            } catch (IllegalConfigurationException expected) {
                assertTrue(expected.getMessage().startsWith("Unsupported offerWall type: bank.") || expected.getMessage().equals("IronSource is disabled."));
            }
            // Destroyed and nulled each round so the next config starts fresh and destroyAds skips
            // it.
            ads.destroy();
            ads = null;
        }
    }
}
