/*
 * Wraps one LevelPlay rewarded ad so that an arbiter can load it, read its bid, show it and hear
 * its events. The constructor creates the ad, attaches the inner LPListener and registers an
 * impression reporter whose sink forwards impressions to the current listener. LPListener's
 * callbacks update the shared mBid (set on load; cleared on load failure, display failure and
 * close) and forward every event through mListener. mListener falls back to a no-op listener, so
 * callbacks never test for null. prepareShow writes server params and a dynamic user ID into
 * global LevelPlay state, not into this ad object, and destroy detaches both listeners and
 * unregisters the reporter.
 */
package csdk.gluads.cloudx;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import csdk.gluads.Consts;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rewarded ad source backed by the LevelPlay (IronSource) Rewarded Ad.
 */
public class LevelPlayRewardedAdSource implements IArbiterRewardedAdSource {

    /**
     * Placement name that opens the LevelPlay test suite instead of showing an ad; see
     * handleDebugPlacement.
     */
    private static final String DEBUG_PLACEMENT = "IS_debugger";

    private static final String AD_FORMAT = "rewarded_video";
    /**
     * Metadata key under which prepareShow stores its list of "key=value" server params.
     */
    private static final String SERVER_PARAMS_KEY = "LevelPlay_Rewarded_Server_Params";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Activity mActivity;
    private final LevelPlayRewardedAd mRewardedAd;
    /**
     * Bid from the latest successful load. It is null before any load and after a load failure, a
     * display failure, a close or destroy.
     */
    private final AtomicReference<ArbiterBid> mBid;
    /**
     * Never null: setListener and destroy substitute the no-op listener, so callbacks can call
     * listener() directly.
     */
    private final AtomicReference<IArbiterAdSourceListener> mListener;
    /**
     * Not final because destroy nulls it after unregistering, so a second destroy skips the
     * unregister.
     */
    private LevelPlayImpressionReporter mImpressionReporter;

    public LevelPlayRewardedAdSource(Activity activity, String appKey, boolean isDebugMode) {
        mActivity = activity;
        mListener = new AtomicReference<>(NullArbiterAdSourceListener.INSTANCE);
        mBid = new AtomicReference<>();

        mRewardedAd = new LevelPlayRewardedAd(appKey);
        // Every SDK callback for this ad goes through LPListener, which reads and writes the
        // shared mBid and mListener.
        mRewardedAd.setListener(new LPListener());

        mImpressionReporter = new LevelPlayImpressionReporter(
                AD_FORMAT,
                ISAdQualityAdType.REWARDED_VIDEO,
                isDebugMode,
                new LevelPlayImpressionReporter.Sink() {
                    @Override
                    public void onImpression(ArbiterImpression impression) {
                        // The listener is read at impression time, so impressions follow whatever
                        // setListener installed last.
                        listener().onAdSourceImpression(LevelPlayRewardedAdSource.this, impression);
                    }
                }
        );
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
    public void setListener(IArbiterAdSourceListener listener) {
        // A null listener becomes the no-op listener, keeping mListener non-null.
        mListener.set(listener != null ? listener : NullArbiterAdSourceListener.INSTANCE);
    }

    @Override
    public void setUserIdentifier(String uid) {
        // Forward a non-empty identifier to the ad quality SDK.
        if (!TextUtils.isEmpty(uid)) {
            EAIronSource.setAdQualityUserID(uid);
        }
    }

    @Override
    public void load(String nameViaServer) {
        mLog.d("ARBITER.LEG.LOAD",
                "n", nameViaServer,
                "l", platform(),
                "t", AD_FORMAT);
        // The outcome comes back through LPListener.onAdLoaded or onAdLoadFailed; nothing is
        // returned here.
        mRewardedAd.loadAd();
    }

    @Override
    public boolean isAdReady() {
        return mRewardedAd.isAdReady();
    }

    @Override
    public boolean isPlacementCapped(String name) {
        // Static check on the placement name, independent of this instance's loaded ad.
        return LevelPlayRewardedAd.isPlacementCapped(name);
    }

    @Override
    public void prepareShow(ArbiterRewardedShowData data) {
        // For example, gemsData "abc" with gameData "x" gives ["gemsData=abc", "gameData=" +
        // base64 of "x"]. With both empty, an empty list is still stored, replacing any earlier
        // params.
        List<String> serverParams = new ArrayList<>();
        String encodedGemsData = data.encodedGemsData();
        if (!TextUtils.isEmpty(encodedGemsData)) {
            serverParams.add("gemsData" + "=" + encodedGemsData);
        }
        if (!TextUtils.isEmpty(data.gameData)) {
            // gameData is base64-encoded here, while gemsData arrives already encoded.
            serverParams.add("gameData" + "=" + GemsDataUtil.base64Encode(data.gameData));
        }
        LevelPlay.setMetaData(SERVER_PARAMS_KEY, serverParams);

        String dynamicUserId = data.encodedUserId;
        if (dynamicUserId != null) {
            // The check is strictly less than the limit, so an ID whose length equals the limit is
            // only logged. A null ID leaves any previously set dynamic ID in place.
            if (dynamicUserId.length() < Consts.IRONSOURCE_DYNAMIC_USER_ID_MAX_LENGTH) {
                LevelPlay.setDynamicUserId(dynamicUserId);
            } else {
                mLog.d("ARBITER.LEG.SHOW",
                        "e", "Dynamic user ID exceeds max length.",
                        "l", platform());
            }
        }
    }

    @Override
    public void show(String nameViaServer) {
        mLog.d("ARBITER.LEG.SHOW",
                "n", nameViaServer,
                "l", platform(),
                "t", AD_FORMAT);
        // The server-provided name is passed as the LevelPlay placement name.
        mRewardedAd.showAd(mActivity, nameViaServer);
    }

    @Override
    public ArbiterBid bid() {
        // Null when no ad is loaded, or after a failure or close.
        return mBid.get();
    }

    @Override
    public boolean handleDebugPlacement(String placement) {
        if (!DEBUG_PLACEMENT.equals(placement)) {
            return false;
        }
        // Uses the application context. The true result tells the caller the placement was
        // consumed as a debug request.
        LevelPlay.launchTestSuite(mActivity.getApplicationContext());
        return true;
    }

    @Override
    public void destroy() {
        // The listener is replaced first, so callbacks arriving during teardown go to the no-op
        // listener.
        mListener.set(NullArbiterAdSourceListener.INSTANCE);
        mRewardedAd.setListener(null);
        mBid.set(null);
        if (mImpressionReporter != null) {
            mImpressionReporter.unregister();
            mImpressionReporter = null;
        }
    }

    private class LPListener implements LevelPlayRewardedAdListener {

        @Override
        public void onAdLoaded(LevelPlayAdInfo adInfo) {
            // The bid is set before the listener is told, so bid() already returns it inside
            // onAdSourceLoaded. The raw adInfo travels with the bid.
            mBid.set(new ArbiterBid(
                    platform(),
                    adInfo.getAdNetwork(),
                    adInfo.getRevenue(),
                    adInfo.getPrecision(),
                    adInfo
            ));
            listener().onAdSourceLoaded(LevelPlayRewardedAdSource.this);
        }

        @Override
        public void onAdLoadFailed(LevelPlayAdError error) {
            // Cleared before reporting, so a listener checking bid() in its callback sees null.
            mBid.set(null);
            listener().onAdSourceLoadFailed(
                    LevelPlayRewardedAdSource.this,
                    new IllegalStateException("Failed to load ad: " + error));
        }

        @Override
        public void onAdDisplayed(LevelPlayAdInfo adInfo) {
        }

        @Override
        public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
            mBid.set(null);
            listener().onAdSourceShowFailed(
                    LevelPlayRewardedAdSource.this,
                    new IllegalStateException("Failed to show ad: " + error));
        }

        @Override
        public void onAdClicked(LevelPlayAdInfo adInfo) {
            listener().onAdSourceClicked(LevelPlayRewardedAdSource.this);
        }

        @Override
        public void onAdClosed(LevelPlayAdInfo adInfo) {
            // A closed ad is spent, so its bid is dropped before the listener is notified.
            mBid.set(null);
            listener().onAdSourceClosed(LevelPlayRewardedAdSource.this);
        }

        @Override
        public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
            // The reward's name and amount are passed through unchanged.
            listener().onAdSourceRewarded(
                    LevelPlayRewardedAdSource.this, reward.getName(), reward.getAmount());
        }
    }
}
