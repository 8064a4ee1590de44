/*
 * Arbiter ad source backed by a single LevelPlay interstitial ad unit. The constructor creates the
 * ad and attaches an internal listener that turns LevelPlay callbacks into arbiter callbacks. It
 * also registers an impression reporter filtered to the interstitial format; destroy undoes both.
 * A successful load stores a bid built from the ad info. bid() returns it until a load failure,
 * show failure, close or destroy clears it. Listener calls go through an atomic holder that starts
 * as NullArbiterAdSourceListener.INSTANCE, so callbacks never meet a null listener.
 */
package csdk.gluads.cloudx;

import android.app.Activity;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.concurrent.atomic.AtomicReference;

public class LevelPlayInterstitialAdSource implements IArbiterAdSource {

    private static final String AD_FORMAT = "interstitial";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private static final String DEBUG_PLACEMENT = "IS_debugger";

    private final Activity mActivity;
    private final LevelPlayInterstitialAd mInterstitialAd;
    private final AtomicReference<IArbiterAdSourceListener> mListener;
    private final AtomicReference<ArbiterBid> mBid;

    /**
     * Not final because destroy clears it. The null check there makes a second destroy skip
     * unregistering.
     */
    private LevelPlayImpressionReporter mImpressionReporter;

    public LevelPlayInterstitialAdSource(Activity activity,
                                         String adUnitId,
                                         boolean sendImpressionData) {
        mActivity = activity;
        mListener = new AtomicReference<>(NullArbiterAdSourceListener.INSTANCE);
        mBid = new AtomicReference<>();

        mInterstitialAd = new LevelPlayInterstitialAd(adUnitId);
        mInterstitialAd.setListener(new LPListener());

        mImpressionReporter = new LevelPlayImpressionReporter(AD_FORMAT,
                ISAdQualityAdType.INTERSTITIAL,
                sendImpressionData,
                new LevelPlayImpressionReporter.Sink() {
                    @Override
                    public void onImpression(ArbiterImpression impression) {
                        listener().onAdSourceImpression(LevelPlayInterstitialAdSource.this,
                                impression);
                    }
                });
        // Registration is global in LevelPlay, so this reporter keeps receiving impressions until
        // destroy unregisters it.
        mImpressionReporter.register();
    }

    private IArbiterAdSourceListener listener() {
        return mListener.get();
    }

    @Override
    public String platform() {
        return "ironSource";
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        // Not used by this ad source
    }

    @Override
    public void setListener(IArbiterAdSourceListener listener) {
        // A null listener is replaced by NullArbiterAdSourceListener.INSTANCE, which keeps the
        // holder non-null for every callback.
        mListener.set(listener != null ? listener : NullArbiterAdSourceListener.INSTANCE);
    }

    @Override
    public void load(String placement) {
        // The placement is only logged because loadAd takes none; the placement is applied at show
        // time instead.
        mLog.d("ARBITER.LEG.LOAD", "n", placement, "l", platform(), "t", AD_FORMAT);
        mInterstitialAd.loadAd();
    }

    @Override
    public boolean isAdReady() {
        return mInterstitialAd.isAdReady();
    }

    @Override
    public boolean isPlacementCapped(String placement) {
        // Capping is checked through LevelPlay's static per-placement state, not through this ad
        // instance.
        return LevelPlayInterstitialAd.isPlacementCapped(placement);
    }

    @Override
    public void show(String placement) {
        mLog.d("ARBITER.LEG.SHOW", "n", placement, "l", platform(), "t", AD_FORMAT);
        mInterstitialAd.showAd(mActivity, placement);
    }

    @Override
    public ArbiterBid bid() {
        return mBid.get();
    }

    @Override
    public boolean handleDebugPlacement(String inPlacement) {
        // Only the exact string IS_debugger matches. It launches LevelPlay's test suite instead of
        // showing an ad, and returning true tells the caller the placement was handled.
        if (!DEBUG_PLACEMENT.equals(inPlacement)) {
            return false;
        }

        LevelPlay.launchTestSuite(mActivity.getApplicationContext());
        return true;
    }

    @Override
    public void destroy() {
        // The arbiter listener is swapped out first, so callbacks that still arrive during
        // teardown reach the null listener instead of the arbiter.
        mListener.set(NullArbiterAdSourceListener.INSTANCE);
        mInterstitialAd.setListener(null);
        mBid.set(null);

        if (mImpressionReporter != null) {
            mImpressionReporter.unregister();
            mImpressionReporter = null;
        }
    }

    private class LPListener implements LevelPlayInterstitialAdListener {

        @Override
        public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {
            // The bid records platform, winning network, revenue, precision and the raw ad info.
            // It is stored before notifying, so bid() is already valid inside onAdSourceLoaded.
            mBid.set(new ArbiterBid(platform(),
                    levelPlayAdInfo.getAdNetwork(),
                    levelPlayAdInfo.getRevenue(),
                    levelPlayAdInfo.getPrecision(),
                    levelPlayAdInfo));
            listener().onAdSourceLoaded(LevelPlayInterstitialAdSource.this);
        }

        @Override
        public void onAdLoadFailed(LevelPlayAdError levelPlayAdError) {
            mBid.set(null);
            // The LevelPlay error is folded into the message of an IllegalStateException; the
            // error object itself is not passed on.
            listener().onAdSourceLoadFailed(
                    LevelPlayInterstitialAdSource.this,
                    new IllegalStateException("Failed to load ad: " + levelPlayAdError));
        }

        @Override
        public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {
            // Impressions are reported through LevelPlayImpressionReporter
        }

        @Override
        public void onAdDisplayFailed(LevelPlayAdError levelPlayAdError,
                                      LevelPlayAdInfo levelPlayAdInfo) {
            mBid.set(null);
            // A display failure clears the bid as well, so bid() returns null until the next
            // successful load.
            listener().onAdSourceShowFailed(
                    LevelPlayInterstitialAdSource.this,
                    new IllegalStateException("Failed to show ad: " + levelPlayAdError));
        }

        @Override
        public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
            listener().onAdSourceClicked(LevelPlayInterstitialAdSource.this);
        }

        @Override
        public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
            // After close, bid() returns null until the next successful load.
            mBid.set(null);
            listener().onAdSourceClosed(LevelPlayInterstitialAdSource.this);
        }
    }
}
