/*
 * Wraps a CloudX rewarded ad as an arbiter ad source, following the same load, bid and callback
 * flow as the interstitial source, plus reward forwarding and custom data for show. prepareShow()
 * builds a custom-data string from the show data and stores it. show() then passes that string to
 * the SDK, or shows without it when it is null. Bid, listener and custom data are held in
 * AtomicReferences shared between caller threads and SDK callbacks.
 */
package csdk.gluads.cloudx;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXReward;
import io.cloudx.sdk.CloudXRewardedAd;
import io.cloudx.sdk.CloudXRewardedListener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CloudXRewardedAdSource implements IArbiterRewardedAdSource {
    private static final String AD_FORMAT = "rewarded_video";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Activity mActivity;
    private final CloudXRewardedAd mRewardedAd;
    private final AtomicReference<IArbiterAdSourceListener> mListener;
    private final AtomicReference<ArbiterBid> mBid;
    /**
     * Holds the value from the latest prepareShow; it is not cleared after a show, so a show
     * without a new prepareShow reuses it. Only destroy resets it.
     */
    private final AtomicReference<String> mCustomData;
    private final CloudXImpressionReporter mImpressionReporter;

    public CloudXRewardedAdSource(Activity activity, String id, boolean isRewarded) {
        mActivity = activity;
        mListener = new AtomicReference<>(NullArbiterAdSourceListener.INSTANCE);
        mBid = new AtomicReference<>();
        mCustomData = new AtomicReference<>();
        mImpressionReporter = new CloudXImpressionReporter(isRewarded);
        mRewardedAd = CloudX.createRewarded(activity.getApplicationContext(), id);
        mRewardedAd.setListener(new CXListener());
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
        // When age-restricted, no SDK load happens; failure is reported immediately and any
        // earlier bid is dropped.
        if (EACloudX.isAgeRestricted()) {
            mLog.d("ARBITER.LEG.LOAD.AGE_RESTRICTED", "n", placement, "l", platform(), "t", AD_FORMAT);
            mBid.set(null);
            listener().onAdSourceLoadFailed(this, new IllegalStateException("CloudX is not used for underage or teen players"));
            return;
        }
        mLog.d("ARBITER.LEG.LOAD", "n", placement, "l", platform(), "t", AD_FORMAT);
        mRewardedAd.load();
    }

    @Override
    public boolean isAdReady() {
        return !EACloudX.isAgeRestricted() && mRewardedAd.isAdReady();
    }

    @Override
    public void prepareShow(ArbiterRewardedShowData arbiterRewardedShowData) {
        // Overwrites any earlier value, including with null, so stale data never carries into the
        // next show. The argument must be non-null because buildCustomData reads its fields
        // directly.
        mCustomData.set(buildCustomData(arbiterRewardedShowData));
    }

    /**
     * With no gemsData map, it falls back to the pre-encoded string, or null if that is empty.
     * Otherwise it shallow-clones the map so the caller's map is not changed, adds gameData when
     * non-empty, and base64-encodes the result. For example, gemsData {"a":1} with gameData "x" is
     * encoded as {"a":1,"gameData":"x"}.
     */
    private String buildCustomData(ArbiterRewardedShowData arbiterRewardedShowData) {
        if (arbiterRewardedShowData.gemsData == null) {
            String gemsDataEncoded = arbiterRewardedShowData.encodedGemsData();
            if (TextUtils.isEmpty(gemsDataEncoded)) {
                return null;
            }
            mLog.d("ARBITER.LEG.SHOW.CUSTOM_DATA", "e", "GemsData is not an encoded json object.", "l", platform());
            return gemsDataEncoded;
        }

        Map gemsData = Common.shallowClone(arbiterRewardedShowData.gemsData);

        if (!TextUtils.isEmpty(arbiterRewardedShowData.gameData)) {
            gemsData.put("gameData", arbiterRewardedShowData.gameData);
        }
        return GemsDataUtil.base64EncodeMap(gemsData);
    }

    @Override
    public void show(String placement) {
        mLog.d("ARBITER.LEG.SHOW", "n", placement, "l", platform(), "t", AD_FORMAT);
        String customData = mCustomData.get();
        // Null custom data selects the SDK overload without it rather than passing null through.
        if (customData != null) {
            mRewardedAd.show(mActivity, placement, customData);
        } else {
            mRewardedAd.show(mActivity, placement);
        }
    }

    @Override
    public ArbiterBid bid() {
        // Restriction is checked per call, so a bid stored earlier is hidden while restricted.
        return EACloudX.isAgeRestricted() ? null : mBid.get();
    }

    @Override
    public void destroy() {
        // The listener is reset before the SDK ad is torn down, so late callbacks go to the no-op
        // listener. Custom data is cleared too.
        mListener.set(NullArbiterAdSourceListener.INSTANCE);
        mRewardedAd.setListener(null);
        mBid.set(null);
        mCustomData.set(null);
        mRewardedAd.destroy();
    }

    @Override
    public boolean handleDebugPlacement(String placement) {
        return false;
    }

    @Override
    public boolean isPlacementCapped(String placement) {
        return false;
    }

    private class CXListener implements CloudXRewardedListener {
        @Override
        public void onAdLoaded(CloudXAd cloudXAd) {
            // The CloudXAd is kept in the bid so the arbiter can build a CloudX bid from it. The
            // bid is stored before the listener is notified.
            mBid.set(new ArbiterBid(platform(), cloudXAd.getNetworkName(), cloudXAd.getRevenue(), cloudXAd.getRevenuePrecision(), cloudXAd));

            listener().onAdSourceLoaded(CloudXRewardedAdSource.this);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, CloudXError cloudXError) {
            mBid.set(null);
            listener().onAdSourceLoadFailed(CloudXRewardedAdSource.this, new IllegalStateException("Failed to load ad: " + cloudXError.getFormattedMessage()));
        }

        @Override
        public void onAdDisplayed(CloudXAd cloudXAd) {
            listener().onAdSourceImpression(CloudXRewardedAdSource.this, mImpressionReporter.impression(cloudXAd));
        }

        @Override
        public void onAdHidden(CloudXAd cloudXAd) {
            // Once hidden, the ad is no longer offered; a new load is needed before bid() returns
            // a value.
            mBid.set(null);
            listener().onAdSourceClosed(CloudXRewardedAdSource.this);
        }

        @Override
        public void onUserRewarded(CloudXAd cloudXAd, CloudXReward cloudXReward) {
            // The SDK's reward label and amount are passed through unchanged.
            listener().onAdSourceRewarded(CloudXRewardedAdSource.this, cloudXReward.getLabel(), cloudXReward.getAmount());
        }

        @Override
        public void onAdDisplayFailed(CloudXAd cloudXAd, CloudXError cloudXError) {
            mBid.set(null);
            listener().onAdSourceShowFailed(CloudXRewardedAdSource.this, new IllegalStateException("Failed to show ad: " + cloudXError.getFormattedMessage()));
        }

        @Override
        public void onAdClicked(CloudXAd cloudXAd) {
            listener().onAdSourceClicked(CloudXRewardedAdSource.this);
        }
    }
}
