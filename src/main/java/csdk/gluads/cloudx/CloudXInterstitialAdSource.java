/*
 * Wraps a CloudX interstitial ad as an arbiter ad source. load() asks the SDK to fetch an ad, and
 * the inner CXListener turns SDK callbacks into a stored ArbiterBid and forwards lifecycle events
 * to the current listener. The arbiter reads bid() and isAdReady() to decide whether to call
 * show(). The bid and listener live in AtomicReferences because SDK callbacks write them while
 * callers read them. The age-restriction check is applied on every load, readiness and bid query.
 */
package csdk.gluads.cloudx;

import android.app.Activity;

import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXInterstitialAd;
import io.cloudx.sdk.CloudXInterstitialListener;

import java.util.concurrent.atomic.AtomicReference;

public class CloudXInterstitialAdSource implements IArbiterAdSource {
    private static final String AD_FORMAT = "interstitial";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Activity mActivity;
    private final CloudXInterstitialAd mInterstitialAd;
    /**
     * Never holds null: it starts as the no-op listener, setListener swaps null for it, and
     * destroy resets to it, so callbacks call listener() without checks.
     */
    private final AtomicReference<IArbiterAdSourceListener> mListener;
    /**
     * Null means there is nothing to offer. It is set only when a load succeeds and is cleared on
     * load failure, hide, display failure, an age-restricted load and destroy.
     */
    private final AtomicReference<ArbiterBid> mBid;
    private final CloudXImpressionReporter mImpressionReporter;

    public CloudXInterstitialAdSource(Activity activity, String id, boolean isRewarded) {
        mActivity = activity;
        mListener = new AtomicReference<>(NullArbiterAdSourceListener.INSTANCE);
        mBid = new AtomicReference<>();
        mImpressionReporter = new CloudXImpressionReporter(isRewarded);
        // The ad is created from the application context; the stored activity is only handed to
        // the SDK at show time.
        mInterstitialAd = CloudX.createInterstitial(activity.getApplicationContext(), id);
        mInterstitialAd.setListener(new CXListener());
    }

    private IArbiterAdSourceListener listener() {
        return mListener.get();
    }

    @Override
    public String platform() {
        return "cloudX";
    }

    @Override
    public void setUserIdentifier(String id) {
        // not supported
    }

    @Override
    public void setListener(IArbiterAdSourceListener listener) {
        mListener.set(listener != null ? listener : NullArbiterAdSourceListener.INSTANCE);
    }

    @Override
    public void load(String placement) {
        // When age-restricted, the SDK is never asked to load; failure is reported at once and any
        // earlier bid is dropped.
        if (EACloudX.isAgeRestricted()) {
            mLog.d("ARBITER.LEG.LOAD.AGE_RESTRICTED", "n", placement, "l", platform(), "t", AD_FORMAT);
            mBid.set(null);
            listener().onAdSourceLoadFailed(this, new IllegalStateException("CloudX is not used for underage or teen players"));
            return;
        }
        mLog.d("ARBITER.LEG.LOAD", "n", placement, "l", platform(), "t", AD_FORMAT);
        mInterstitialAd.load();
    }

    @Override
    public boolean isAdReady() {
        // Restriction is checked on each call, so an ad loaded before restriction applied reports
        // not ready.
        return !EACloudX.isAgeRestricted() && mInterstitialAd.isAdReady();
    }

    @Override
    public void show(String placement) {
        mLog.d("ARBITER.LEG.SHOW", "n", placement, "l", platform(), "t", AD_FORMAT);
        mInterstitialAd.show(mActivity, placement);
    }

    @Override
    public ArbiterBid bid() {
        // Same per-call gate as isAdReady: a stored bid is hidden, not cleared, while restricted.
        return EACloudX.isAgeRestricted() ? null : mBid.get();
    }

    @Override
    public void destroy() {
        // The listener is swapped to the no-op one before the SDK ad is destroyed, so any callback
        // still routed to CXListener reaches nobody.
        mListener.set(NullArbiterAdSourceListener.INSTANCE);
        mInterstitialAd.setListener(null);
        mBid.set(null);
        mInterstitialAd.destroy();
    }

    @Override
    public boolean handleDebugPlacement(String placement) {
        return false;
    }

    @Override
    public boolean isPlacementCapped(String placement) {
        return false;
    }

    private class CXListener implements CloudXInterstitialListener {
        @Override
        public void onAdLoaded(CloudXAd cloudXAd) {
            // The loaded CloudXAd is kept as the bid's native ad, which the arbiter uses to build
            // a CloudX bid. The bid is stored before notifying, so the listener can already read
            // it through bid().
            mBid.set(new ArbiterBid(platform(), cloudXAd.getNetworkName(), cloudXAd.getRevenue(), cloudXAd.getRevenuePrecision(), cloudXAd));

            listener().onAdSourceLoaded(CloudXInterstitialAdSource.this);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, CloudXError cloudXError) {
            mBid.set(null);
            listener().onAdSourceLoadFailed(CloudXInterstitialAdSource.this, new IllegalStateException("Failed to load ad: " + cloudXError.getFormattedMessage()));
        }

        @Override
        public void onAdDisplayed(CloudXAd cloudXAd) {
            listener().onAdSourceImpression(CloudXInterstitialAdSource.this, mImpressionReporter.impression(cloudXAd));
        }

        @Override
        public void onAdHidden(CloudXAd cloudXAd) {
            // A shown ad is not offered again; bid() stays null until a new load succeeds.
            mBid.set(null);
            listener().onAdSourceClosed(CloudXInterstitialAdSource.this);
        }

        @Override
        public void onAdDisplayFailed(CloudXAd cloudXAd, CloudXError cloudXError) {
            mBid.set(null);
            listener().onAdSourceShowFailed(CloudXInterstitialAdSource.this, new IllegalStateException("Failed to show ad: " + cloudXError.getFormattedMessage()));
        }

        @Override
        public void onAdClicked(CloudXAd cloudXAd) {
            listener().onAdSourceClicked(CloudXInterstitialAdSource.this);
        }
    }
}
