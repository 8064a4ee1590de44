/*
 * Calls the legacy ad bridges the way the engine and the ad SDK callbacks do, then checks the
 * lines recorded by the EngineOutput rule and the log lines written under each tag. Each test
 * starts from a freshly set up game activity, and the recorded engine lines and the shadow log are
 * emptied first, so the assertions see only what that test caused. Ad network replies are
 * delivered by moving the main looper's clock forward in answer(). Network reachability is
 * switched by replacing the active network info on the shadowed connectivity service. The
 * interstitial handler is one shared instance, so a test leaves it showing nothing loaded when it
 * ends.
 */
package com.valvizo.SexyAppFramework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.valvizo.PvZ2.AdColonyDelegate;
import com.valvizo.PvZ2.GoogleNativeAdProviderWrapper;
import com.valvizo.PvZ2.MillennialWrapper;
import com.valvizo.PvZ2.PvZ2GameActivity;
import com.valvizo.PvZ2.SSAStateChangeListener;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.supersonicads.sdk.android.BrandConnectParameters;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleInterstitialAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The legacy ad bridges, called the way the engine and the ad SDKs call them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAdsTest {

    /**
     * Collects, in call order, each call the bridges make into the engine as one formatted string;
     * tests compare lines() against the expected list.
     */
    @Rule
    public final EngineOutput engine = new EngineOutput();

    private PvZ2GameActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(PvZ2GameActivity.class).setup().get();
        // Clearing after setup() drops whatever the activity's start-up wrote to the engine lines
        // and the log, so each test's assertions start from empty lists.
        engine.lines().clear();
        ShadowLog.clear();
    }

    /** Lets the ad network answer (a short round trip). */
    private static void answer() {
        // The main looper is paused in these tests, so replies only arrive when the clock moves;
        // idleFor runs every task due within the next 150 ms, which covers one load round trip
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // false installs a null active network, which the ad code sees as offline; true installs a
        // connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() {
        DoubleClickHandler ads = DoubleClickHandler.instance();
        // instance() returns the same object on every call, so load state carries over between
        // calls and tests.
        assertSame(ads, DoubleClickHandler.instance());
        ads.LoadAd("/6499/example/interstitial", true, true);
        // Loading: another load and a show are ignored.
        ads.LoadAd("/6499/example/interstitial", true, true);
        // While a load is in flight, ShowAd returns false and the repeated LoadAd adds nothing:
        // after the round trip only one notifyAdLoaded line is recorded.
        assertFalse(ads.ShowAd());
        answer();
        assertEquals(Collections.singletonList("notifyAdLoaded(true, )"), engine.lines());

        // Loaded: a load reports the ad again.
        ads.LoadAd("/6499/example/interstitial", true, true);
        // Loading an ad that is already loaded reports success again at once. The first ShowAd
        // succeeds and a second one right after fails, and notifyAdClosed arrives only after the
        // round trip, behind the two load reports.
        assertTrue(ads.ShowAd());
        assertFalse(ads.ShowAd());
        answer();
        assertEquals(Arrays.asList("notifyAdLoaded(true, )", "notifyAdLoaded(true, )", "notifyAdClosed()"), engine.lines());
        // After the close nothing is loaded, so showing fails until there is another load.
        assertFalse(ads.ShowAd());
    }

    @Test
    public void failedLoadsReportTheErrorAndGoBackToIdle() {
        DoubleClickHandler ads = DoubleClickHandler.instance();
        // An empty ad unit yields the invalid request error. The second load runs with no active
        // network and yields the network error. Both are reported as a failed load with the
        // message after the comma, and afterwards there is nothing to show.
        ads.LoadAd("", true, true);
        answer();
        setNetwork(false);
        ads.LoadAd("/6499/example/interstitial", true, true);
        answer();
        assertEquals(Arrays.asList("notifyAdLoaded(false, DoubleClick: Invalid request)",
                "notifyAdLoaded(false, DoubleClick: Network Error)"), engine.lines());
        assertFalse(ads.ShowAd());
    }

    @Test
    public void consentGoesIntoTheRequestAndToEveryNetwork() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // With both flags false, the AdMob extras ask for non-personalised ads and mark the user
        // as underage and opted out. The same call also passes consent to the other networks,
        // which the preference and log checks below read back.
        GoogleMobileAdsHelper.addConsentExtrasToRequest(builder, false, false);
        GoogleMobileAdsHelper.addThirdPartyExtrasToRequest(builder);
        PublisherAdRequest request = builder.build();
        Bundle admob = request.getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", admob.getString("npa"));
        assertEquals("yes", admob.getString("coppa"));
        assertTrue(admob.getBoolean("tag_for_under_age_of_consent"));
        assertEquals("yes", admob.getString("underage"));
        assertEquals("yes", admob.getString("optout"));
        assertFalse(request.getNetworkExtrasBundle(VungleAdapter.class).getBoolean("startMuted", true));
        // One Bundle object is registered for both Vungle adapter classes, so a change to either
        // one changes both.
        assertSame(request.getNetworkExtrasBundle(VungleAdapter.class), request.getNetworkExtrasBundle(VungleInterstitialAdapter.class));

        assertFalse(activity.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE).getBoolean("has_user_consent", true));
        assertTrue(activity.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE).getBoolean("is_age_restricted_user", false));
        assertEquals("consent false", ShadowLog.getLogsForTag("IronSource").get(0).msg);
        assertEquals("false", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString("gdpr.consent", null));
        assertEquals("consent OPTED_OUT (message 1.0.0)", ShadowLog.getLogsForTag("Vungle").get(0).msg);

        PublisherAdRequest.Builder adult = new PublisherAdRequest.Builder();
        // Both flags true turns every AdMob extra around and writes a second Vungle log line, this
        // time opted in.
        GoogleMobileAdsHelper.addConsentExtrasToRequest(adult, true, true);
        admob = adult.build().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals(Arrays.asList("0", "no", false, "no", "no"), Arrays.asList(admob.getString("npa"), admob.getString("coppa"),
                admob.getBoolean("tag_for_under_age_of_consent"), admob.getString("underage"), admob.getString("optout")));
        assertEquals("consent OPTED_IN (message 1.0.0)", ShadowLog.getLogsForTag("Vungle").get(1).msg);
    }

    @Test
    public void nativeAdLoadsAndGivesItsAssets() {
        // The constructor starts the load at once. Until the looper runs, each asset getter
        // returns an empty string. The id 42 is echoed back in onSuccessfulAdLoad.
        GoogleNativeAdProviderWrapper ad = new GoogleNativeAdProviderWrapper(true, true, 42L);
        assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(ad.GetHeadlineString(), ad.GetCaptionString(), ad.GetIconURL(), ad.GetImageURL()));
        answer();
        assertEquals(Collections.singletonList("onSuccessfulAdLoad(42)"), engine.lines());

        assertEquals("Placeholder ad 10063170", ad.GetHeadlineString());
        assertEquals("", ad.GetCaptionString());
        assertEquals("https://ads.invalid/10063170/MainImage.png", ad.GetImageURL());
        // The icon URL falls back to the same value as the main image URL.
        assertEquals(ad.GetImageURL(), ad.GetIconURL());

        ad.HandleClick();
        ad.HandleImpression();
        // idle() runs the tasks already due without moving the clock; the click and the impression
        // each leave one GoogleAds log line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("GoogleAds").size());
    }

    @Test
    public void failedNativeLoadRequestsAgain() {
        setNetwork(false);
        new GoogleNativeAdProviderWrapper(false, true, 7L);
        // With no network, two round trips report nothing to the engine: a failed native load
        // stays silent.
        answer();
        answer();
        assertTrue(engine.lines().isEmpty());

        // Once the network is back, success follows without another call from the test, so the
        // wrapper requests again by itself.
        setNetwork(true);
        answer();
        answer();
        assertEquals(Collections.singletonList("onSuccessfulAdLoad(7)"), engine.lines());
    }

    @Test
    public void sdkCallbacksReachTheEngine() {
        // Each SDK callback is forwarded to the engine as one line in call order, with object
        // arguments shown by their simple class name.
        AdColonyDelegate adColony = new AdColonyDelegate();
        adColony.onAdColonyAdAvailabilityChange(true, "zone-1");
        adColony.onAdColonyAdStarted(new AdColonyAd());
        adColony.onAdColonyAdAttemptFinished(new AdColonyAd());
        adColony.onAdColonyV4VCReward(new AdColonyV4VCReward());
        SSAStateChangeListener supersonic = new SSAStateChangeListener();
        supersonic.onInitSuccess(new BrandConnectParameters());
        supersonic.onAdFinished("main", 5);
        supersonic.noMoreOffers();
        supersonic.onInitFail("offline");
        assertEquals(Arrays.asList("onAdColonyAdAvailabilityChange(true, zone-1)", "onAdColonyAdStarted(AdColonyAd)",
                "onAdColonyAdAttemptFinished(AdColonyAd)", "onAdColonyV4VCReward(AdColonyV4VCReward)",
                "onInitSuccess(BrandConnectParameters)", "onAdFinished(main, 5)", "noMoreOffers()", "onInitFail(offline)"), engine.lines());

        // Initialisation returns true and logs the app's package name under the MMSDK tag.
        assertTrue(new MillennialWrapper().Millenial_SDKInitialize());
        assertEquals("initialized for com.ea.game.pvz2_row", ShadowLog.getLogsForTag("MMSDK").get(0).msg);
    }
}
