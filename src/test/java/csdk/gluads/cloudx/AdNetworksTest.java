/*
 * Exercises each ad network manager directly against an AdvertisingImpl built in setUp, with no
 * bridge or queuing layer. setUp creates the game activity, wires the impl to a recording listener
 * and a disconnected event bus, and sets fixed LevelPlay and CloudX fill values. The listener
 * turns each placement event and reward into a short text line in heard, keeping the extras of the
 * latest singularAdRevenueReport. Most tests start CloudX through startCloudX, build a manager
 * from the ARBITER config, register it with keep so tearDown destroys it, and run answer() after
 * each call before comparing heard, ShadowLog tags or engine lines.
 */
package csdk.gluads.cloudx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.mediation.LevelPlay;
import com.valvizo.PvZ2.PvZ2GameActivity;
import com.valvizo.SexyAppFramework.EngineOutput;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.CustomSettings;
import csdk.gluads.EAAnzu;
import csdk.gluads.GluAdsNativeBridge;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;

import io.cloudx.sdk.CloudX;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The ad networks behind the ads SDK, over their stand-ins: the CloudX/LevelPlay arbiter, Tapjoy and Anzu. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {

    /**
     * Records calls that reach the engine; only the Anzu test checks it.
     */
    @Rule
    public final EngineOutput engine = new EngineOutput();

    /**
     * The default privacy status with user id u1; the other statuses in the tests differ from it
     * in their flags and user id.
     */
    private static final PrivacyStatus ADULT = new PrivacyStatus(true, true, false, false, false, false, "u1");
    /**
     * A copy-on-write list, so adds from any thread don't disturb iteration in the assertions.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Extras of the latest singularAdRevenueReport event, for checking what the revenue report
     * carries.
     */
    private Map<String, Object> singular;
    /**
     * Managers registered by keep(), destroyed in tearDown.
     */
    private final List<IAdvertising> managers = new ArrayList<>();
    private Activity activity;
    /**
     * Always returns the activity built in setUp.
     */
    private Callable<Activity> activityGetter;
    private AdvertisingImpl impl;

    private final IAdvertisingListener listener = new IAdvertisingListener() {
        @Override
        public void onCustomActionReceived(CustomAction customAction) {
        }

        @Override
        public void onPlacementEvent(PlacementEvent e) {
            // The network name from the extras, or null when there are none.
            Object network = e.extra == null ? null : e.extra.get("mediationNetwork");
            // Type, placement, status and network, then the error message if any, e.g.
            // "interstitial level_end loadFinished ironSource FrequencyCap limit."
            heard.add(e.advertisementType + " " + e.placement + " " + e.status + " " + network + (e.error == null ? "" : " " + e.error.getMessage()));
            if (e.status.equals("singularAdRevenueReport")) {
                singular = e.extra;
            }
        }

        @Override
        public void onRewardReceived(Reward reward) {
            // Rewards become "reward <amount> <item> <network> <placement>", e.g. "reward 5 gems
            // ironSource double_coins".
            heard.add("reward " + reward.amount + " " + reward.item + " " + reward.network + " " + reward.placement);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PvZ2GameActivity.class).setup().get();
        activityGetter = () -> activity;
        // A bare impl with an empty handler map; the networks started in the tests report their
        // start and privacy results to it.
        impl = new AdvertisingImpl(DummyBroadcastManger.INSTANCE, activity);
        impl.setComponentHandlers(new HashMap<>());
        impl.setAdvertisingListener(listener);
        // Initialised with a no-op callback and an event handler subscribed on the disconnected
        // bus token.
        impl.initialize(() -> { }, null, GluAdsEventHandler.subscribe(GluEventBus.DISCONNECTED, null, impl));
        // The fills the arbiter tests start from, LevelPlay 0.01 and CloudX 0.02; some tests raise
        // LevelPlay to 0.05.
        LevelPlay.setTestFill(0.01);
        CloudX.setTestFill(0.02);
        // Clears what activity startup wrote, so logs() and the engine lines hold only the test's
        // own output.
        engine.lines().clear();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        managers.forEach(IAdvertising::destroy);
        // setPlacementCapped is static, so the flag is reset after every test for the tests that
        // follow.
        LevelPlay.setPlacementCapped("level_end", false);
    }

    private static Map<String, Object> config(String json) throws Exception {
        return JsonUtil.parseJsonObject(json);
    }

    /**
     * CloudX and ironSource sections, each with an app key and interstitial and rewarded ad units,
     * plus a reward under "*" that double_coins picks up as 5 gems.
     */
    private static final String ARBITER = "{\"csdk.gluAds\": {\"cloudX\": {\"appKey\": \"cx-app\", \"interstitialAdUnitId\": \"cx-int\","
            + " \"rewardedAdUnitId\": \"cx-rv\"}, \"ironSource\": {\"appKey\": \"is-app\", \"interstitialAdUnitId\": \"is-int\","
            + " \"rewardedInsterstitialAdUnitId\": \"is-rv\", \"rewards\": {\"*\": {\"item\": \"gems\", \"amount\": 5}}}}}";

    /** Lets the networks answer and the arbiter decide. */
    private static void answer() {
        // 150 ms of looper time lets posted callbacks run; nothing waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private void startCloudX(PrivacyStatus privacyStatus) throws Exception {
        // Start events reach the recording listener through impl, so heard is cleared afterwards
        // and tests see only their own events.
        EACloudX.createCloudX(activityGetter, config(ARBITER), privacyStatus, impl);
        answer();
        heard.clear();
    }

    private IAdvertising keep(IAdvertising manager) {
        // Every manager registered here is destroyed in tearDown, even when the test fails.
        managers.add(manager);
        manager.setAdvertisingListener(listener);
        return manager;
    }

    private List<String> logs(String tag) {
        // Only the message text is kept, in the order ShadowLog recorded it, since setUp cleared
        // the log.
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    /**
     * sInitialized is reset by reflection so this test sees a first start of CloudX, whatever
     * earlier tests did.
     */
    @Test
    public void cloudXStartsWithThePrivacyStatusUnlessTheUserIsAgeRestricted() throws Exception {
        Field initialized = CloudX.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);

        // With ARBITER and ADULT the future yields the network name, and CloudX logs the consent
        // flag it was given.
        assertEquals("cloudX", EACloudX.createCloudX(activityGetter, config(ARBITER), ADULT, impl).get());
        answer();
        assertEquals(Collections.singletonList("cloudX * sdkInitialized null"), heard);
        assertEquals(Collections.singletonList("consent true"), logs("CloudX"));

        // An empty config and an age-restricted status each make the future fail with the cause
        // message "disabled"; the second also leaves isAgeRestricted true.
        for (Future<?> disabled : Arrays.asList(
                EACloudX.createCloudX(activityGetter, config("{}"), ADULT, impl),
                EACloudX.createCloudX(activityGetter, config(ARBITER), new PrivacyStatus(false, true, false, false, false, true, ""), impl))) {
            try {
                disabled.get();
                fail();
            } catch (ExecutionException expected) {
                assertEquals("disabled", expected.getCause().getMessage());
            }
        }
        assertTrue(EACloudX.isAgeRestricted());
    }

    /**
     * The interstitial arbiter holds a CloudX leg and a LevelPlay leg; with CloudX at 0.02 and
     * LevelPlay at 0.01, CloudX's ad is shown, although loadFinished names ironSource.
     */
    @Test
    public void interstitialArbiterShowsTheHighestBidAndCountsTheShow() throws Exception {
        startCloudX(ADULT);
        IAdvertising manager = keep(EACloudX.createArbiterInterstitialManager(activityGetter, config(ARBITER), false));
        manager.load("interstitial", "level_end", null);
        answer();
        assertTrue(manager.isLoaded("interstitial", "level_end", null));
        manager.show("interstitial", "level_end", null);
        answer();
        assertEquals(Arrays.asList("interstitial level_end loadFinished ironSource", "interstitial level_end showStarted cloudX",
                "interstitial level_end singularAdRevenueReport cloudX", "interstitial level_end showFinished cloudX"), heard);

        // The winner is cleared after the close; the first ready leg, LevelPlay's, shows next.
        heard.clear();
        // A cap of 1 set before the second show, so that show reaches the cap and the following
        // load is refused.
        manager.internal_updateAdsFrequency(config("{\"interstitial\": {\"level_end\": {\"cap\": 1}}}"));
        manager.show("interstitial", "level_end", null);
        answer();
        assertEquals("interstitial level_end showStarted ironSource", heard.get(0));
        // The singular report from the second show carries the ad type.
        assertEquals("interstitial", singular.get("withAdType"));
        // AdQuality logs the LevelPlay show as self-mediated, with the placement and 0.01, the
        // value set as LevelPlay's fill.
        assertTrue(logs("AdQuality").get(0).startsWith("revenue SELF_MEDIATED INTERSTITIAL level_end 0.01"));

        // The show after the rule reached its cap: the placement no longer loads.
        heard.clear();
        manager.load("interstitial", "level_end", null);
        // The refusal is immediate: no answer() is needed before checking isLoaded or heard.
        assertFalse(manager.isLoaded("interstitial", "level_end", null));
        assertEquals(Collections.singletonList("interstitial level_end loadFinished ironSource FrequencyCap limit."), heard);
    }

    /**
     * A capped LevelPlay placement is skipped despite its higher fill; after a restart with an
     * age-restricted status the LevelPlay leg shows; the IS_debugger placement opens LevelPlay's
     * test suite and reports no event.
     */
    @Test
    public void arbiterSkipsCappedAndAgeRestrictedLegsAndHandlesTheDebugPlacement() throws Exception {
        startCloudX(ADULT);
        IAdvertising manager = keep(EACloudX.createArbiterInterstitialManager(activityGetter, config(ARBITER), false));
        LevelPlay.setTestFill(0.05);
        LevelPlay.setPlacementCapped("level_end", true);
        manager.load("interstitial", "level_end", null);
        answer();
        manager.show("interstitial", "level_end", null);
        answer();
        // Index 1 is the first event after loadFinished, the showStarted.
        assertEquals("interstitial level_end showStarted cloudX", heard.get(1));

        heard.clear();
        // CloudX is started again with a different status while the same manager is reused.
        startCloudX(new PrivacyStatus(false, true, false, false, true, false, ""));
        LevelPlay.setPlacementCapped("level_end", false);
        manager.load("interstitial", "level_end", null);
        answer();
        manager.show("interstitial", "level_end", null);
        answer();
        assertEquals("interstitial level_end showStarted ironSource", heard.get(1));

        heard.clear();
        manager.load("interstitial", "IS_debugger", null);
        assertTrue(heard.isEmpty());
        assertEquals(Collections.singletonList("test suite"), logs("LevelPlay"));
    }

    /**
     * The reward comes from the ARBITER wildcard; the user id, gems data and the show's customData
     * reach LevelPlay's log in the form checked below.
     */
    @Test
    public void rewardedArbiterHandsOnTheShowDataAndTheReward() throws Exception {
        startCloudX(ADULT);
        IAdvertising manager = keep(EACloudX.createArbiterRewardedInterstitialManager(activityGetter, config(ARBITER), false));
        // With LevelPlay raised to 0.05, the show below comes from ironSource.
        LevelPlay.setTestFill(0.05);
        manager.setUserIdentifier("player-7", null);
        manager.internal_setGemsData("{\"level\": 3}", null);
        manager.load("rewardedInterstitial", "double_coins", null);
        answer();
        manager.show("rewardedInterstitial", "double_coins", Collections.singletonMap("customData", "{\"boost\":1}"));
        answer();
        assertEquals(Arrays.asList("rewardedInterstitial double_coins loadFinished ironSource",
                "rewardedInterstitial double_coins showStarted ironSource", "rewardedInterstitial double_coins singularAdRevenueReport ironSource",
                "reward 5 gems ironSource double_coins", "rewardedInterstitial double_coins showFinished ironSource"), heard);
        assertEquals(Arrays.asList("meta data LevelPlay_Rewarded_Server_Params=[gemsData=eyJsZXZlbCI6M30=, gameData=eyJib29zdCI6MX0=]",
                "dynamic user id cGxheWVyLTc="), logs("LevelPlay"));
        assertEquals("user player-7", logs("AdQuality").get(0));

        // A per-placement update replaces the wildcard's 5 gems for double_coins with 200 coins.
        manager.internal_updateRewardList(config("{\"double_coins\": {\"item\": \"coins\", \"amount\": 200}}"));
        assertEquals(200, manager.getReward("rewardedInterstitial", "double_coins").amount);
    }

    /**
     * An ironSource-only manager holds one source and the arbiter holds two; createIronSource with
     * the same config yields its name and logs consent and two privacy meta data entries.
     */
    @Test
    public void ironSourceManagersHoldTheLevelPlayLegAlone() throws Exception {
        startCloudX(ADULT);
        assertEquals(1, ((ArbiterAdManagerBase) keep(EAIronSource.createIronSourceInterstitialManager(activityGetter, config(ARBITER), false))).sources().size());
        assertEquals(2, ((ArbiterAdManagerBase) keep(EACloudX.createArbiterInterstitialManager(activityGetter, config(ARBITER), false))).sources().size());
        Future<?> started = EAIronSource.createIronSource(activityGetter, config(ARBITER), false, ADULT, impl, true);
        answer();
        assertEquals("ironSource", started.get());
        assertEquals(Arrays.asList("consent true", "meta data do_not_sell=[false]", "meta data is_child_directed=[false]"), logs("LevelPlay"));
    }

    @Test
    public void offerWallShowsTheMappedTapjoyPlacement() {
        // A mutable copy of the mapping; only shop has a Tapjoy placement, so bank fails.
        Map<String, String> mapping = new HashMap<>(Collections.singletonMap("shop", "tj_shop"));
        TapjoyConnectState state = new TapjoyConnectState();
        LoadingScreen loadingScreen = new LoadingScreen();
        loadingScreen.initialize(activityGetter);
        TapjoyOfferWallManager offerWall = new TapjoyOfferWallManager(activityGetter, mapping, null, loadingScreen);
        // The offer wall listens to the connect state, so set(false) releases the waiting load.
        state.setListener(offerWall);
        keep(offerWall);

        // Loads wait while Tapjoy connects.
        state.set(true);
        // With the state set true, as while connecting, the load produces no event until
        // set(false).
        offerWall.load("offerWall", "shop", null);
        answer();
        assertTrue(heard.isEmpty());
        state.set(false);
        answer();
        assertTrue(offerWall.isLoaded("offerWall", "shop", null));
        offerWall.show("offerWall", "shop", null);
        answer();
        // A placement with no mapping finishes at once with an error, without answer().
        offerWall.load("offerWall", "bank", null);
        assertEquals(Arrays.asList("offerWall shop loadFinished tapjoy", "offerWall shop showStarted tapjoy", "offerWall shop showFinished tapjoy",
                "offerWall bank loadFinished tapjoy No Tapjoy placement for bank."), heard);
    }

    /**
     * Anzu's native ads go through the engine handle of a bridge built with id 77; the engine
     * lines record each call in order.
     */
    @Test
    public void anzuNativeAdsGoThroughTheEngine() throws Exception {
        // Built only for its side effect; id 77 then shows up in the engine calls.
        new GluAdsNativeBridge(77L, "8.5.1-cloudx-8e5a9d4");
        Map<String, Object> config = config("{\"csdk.gluAds.anzu.appKey\": \"anzu-key\"}");
        assertEquals("anzu", EAAnzu.createAnzu(activityGetter, config, new CustomSettings(), false, ADULT, impl).get());
        // Every network in SDK_ARRAY_AD_NETWORKS other than anzu is marked disabled before the
        // privacy update.
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
            if (!network.equals("anzu")) {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, network, "disabled", null, impl);
            }
        }
        // initAnzuSDK is recorded with the configured key after this privacy update.
        impl.internal_updatePrivacyStatus(ADULT);

        IAdvertising nativeAds = EAAnzu.createNativeAdManager(activityGetter, config, false);
        nativeAds.setAdvertisingListener(listener);
        nativeAds.load("nativeAd", "billboard", Collections.singletonMap("size", "large"));
        nativeAds.show("nativeAd", "billboard", null);
        nativeAds.discard("nativeAd", "billboard", null);
        nativeAds.onPause();
        nativeAds.onResume();
        nativeAds.destroy();
        assertEquals(Arrays.asList("getCurrentActivity(77) = PvZ2GameActivity",
                "initAnzuSDK(com.ea.game.pvz2_row, anzu-key, 0, 1, 1, 0, 0, 0)", "initNativeAdImpl(77, 0, anzu.electronicarts)",
                "setListener(77, NativeAdListener)", "loadNativeAd(77, billboard, {\"size\":\"large\"})", "showNativeAd(77, billboard, null)",
                "discardNativeAd(77, billboard)", "pauseAnzu(77)", "resumeAnzu(77)", "destroyAnzuSDK()"), engine.lines());

        // What the engine reports comes back as a native ad event.
        Field wrapper = nativeAds.getClass().getDeclaredField("mListener");
        // The private wrapper listener is reached by reflection; an event it receives with type
        // anzu reaches heard as a nativeAd event.
        wrapper.setAccessible(true);
        ((IAdvertisingListener) wrapper.get(nativeAds)).onPlacementEvent(new PlacementEvent("anzu", "billboard", "loadFinished", null, null));
        assertEquals(Collections.singletonList("nativeAd billboard loadFinished anzu"), heard);
    }
}
