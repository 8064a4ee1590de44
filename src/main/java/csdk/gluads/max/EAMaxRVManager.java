/*
 * Runs rewarded ads through the AppLovin MAX SDK: it loads ads per placement, checks readiness
 * against a user identifier and frequency caps, shows ads with encoded custom parameters, and
 * turns SDK callbacks into placement events and reward notifications. load maps a placement to an
 * ad unit and then either goes through a cross-promo target check or calls directLoad, which
 * attaches one shared listener per ad unit and starts the SDK load. load and isLoaded refuse to
 * work until setUserIdentifier or internal_setGemsData has set a user identifier, so one of them
 * must run first. The reward table and the session data taken from gems data are written by setup
 * calls and read later by show and the reward callback.
 */
package csdk.gluads.max;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class EAMaxRVManager extends EAMaxManagerBase {
    /**
     * Used to split placement names into a reward label and amount in onUserRewarded, and passed
     * to RewardUtil.getPlacement when a show builds the placement name.
     */
    private final String mSeparator;
    /**
     * Holds "DEFAULT" when no client rewards were given (null or empty map) and "SDK (client)"
     * otherwise; show passes it as the source for the placement info.
     */
    private final AtomicReference<String> mRewardSource;
    /**
     * Reward entries keyed by source name; writers and readers also lock on the map so that a
     * clear followed by putAll looks like one step to getReward.
     */
    private final Map<String, Object> mRewards;
    private boolean mSendImpressionData;
    private boolean mShouldIgnoreGlobalFrequencyCapping;
    /**
     * Becomes true only after a non-empty identifier or a parsed gems payload is handed to the
     * SDK, and it is never reset to false here.
     */
    private boolean mHasUserID = false;
    private boolean mIsLoadedIgnoreFrequencyCapping;
    /**
     * Holds only the session id taken from gems data, which show sends as JSON under "customData".
     */
    private final Map<String, Object> mSdkData;

    EAMaxRVManager(final AppLovinSdk sdk, final EAMaxManagerBase ref, final String separator, final Map<String, Object> rewards, final boolean sendImpressionData, final boolean isLoadedIgnoreFrequencyCapping, final boolean shouldIgnoreGlobalFrequencyCapping) {
        super(sdk, ref);
        this.mSeparator = separator;
        this.mRewardSource = new AtomicReference<>("DEFAULT");
        this.mRewards = new ConcurrentHashMap<>();
        this.mSdkData = Common.createMap();

        if (rewards != null) {
            synchronized (this.mRewards) {
                this.mRewards.putAll(rewards);
            }

            // Example: an empty map gives "DEFAULT", while a map with any entry gives "SDK
            // (client)"; a null map leaves the initial "DEFAULT".
            this.mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }

        mSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;

        // Global frequency capping is turned on unless the caller asked to ignore it.
        if (!mShouldIgnoreGlobalFrequencyCapping)
            frequencyController().enableGlobalFrequencyCapping();
    }

    @Override
    protected String adType() {
        // Used as the ad type in reward events and as the first argument of the default-reward
        // lookup.
        return "rewardedInterstitial";
    }

    @Override
    protected void directLoad(final String placement, final Map<String, Object> params) {
        // The special placement "max_debugger" opens the mediation debugger instead of loading
        // anything.
        if (TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        String adUnitId = getAdUnitId(placement);
        MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitId, getSdk(), getActivity());
        if (ad == null) {
            sendPlacementEvent(placement, "loadFinished", new IllegalArgumentException("Not able to get instance for ad unit ID" + adUnitId + "."), params);
            return;
        }
        // An ad that is already ready reports loadFinished at once without making a new request.
        if (ad.isReady()) {
            sendPlacementEvent(placement, "loadFinished", null, params);
            return;
        }

        if (super.crossPromoMappingContains(adUnitId)) {
            this.setCrossPromoLoaded(adUnitId);
        }

        // Only one listener is registered per ad unit; later placements that share the unit join
        // the same listener's loading set, so a single SDK load callback finishes all of them.
        EAMaxListener listener = super.getListenerForAdUnitId(adUnitId);
        if (listener == null) {
            listener = new EAMaxRVListener();
            super.addListenerForAdUnitId(listener, adUnitId);
            ad.setListener((MaxRewardedAdListener) listener);
        }

        listener.addLoadingPlacement(placement);

        // Select the test network, from the params first, then from the test placement config.
        AppLovinSdkSettings settings = getSdk().getSettings();
        // A network given in params wins; otherwise a test placement uses its configured network,
        // and any other placement leaves the settings untouched.
        String testDeviceAdvertisingId = ConfigUtil.getString(params, "test_mode_network");
        if (testDeviceAdvertisingId != null) {
            settings.setExtraParameter("test_mode_network", testDeviceAdvertisingId);
        } else if (isTestPlacement(placement)) {
            String testPlacementTestDeviceAdvertisingId = getTestNetwork(placement);
            settings.setExtraParameter("test_mode_network", testPlacementTestDeviceAdvertisingId);
        }

        // Load a new ad
        ad.loadAd();
    }

    @Override
    public Reward getReward(final String placement, final String rewardSource) {
        Object reward = null;

        synchronized (this.mRewards) {
            // The lookup uses rewardSource alone, and only a Map value is converted; a missing
            // entry or any other type gives null.
            reward = this.mRewards.get(rewardSource);
        }

        return (reward != null && reward instanceof Map) ? RewardUtil.toReward(rewardSource, reward) : null;
    }

    @Override
    public void internal_setGemsData(final String gemsData, final Map<String, Object> params) {
		mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", gemsData, "l", "max");

        // A null or empty payload does nothing, so the user id state stays as it was.
        if (!TextUtils.isEmpty(gemsData)) {
            try {
                Map<String, Object> json = JsonUtil.parseJsonObject(gemsData);
                String sessionId = ConfigUtil.getString(json, "sessionId");
                // The session id is kept locally and removed from the payload before the rest of
                // the map is base64-encoded into the SDK user identifier.
                if (!TextUtils.isEmpty(sessionId)) {
                    // NOTE: Don't send sessionId to AppLovin
                    json.remove("sessionId");
                    this.mSdkData.put("sessionId", sessionId);
                }
                String userId = GemsDataUtil.base64EncodeMap(json);
                getSdk().setUserIdentifier(userId);
                this.mHasUserID = true;
            } catch (JSONException e) {
				// A parse failure is only logged; no identifier is set and mHasUserID keeps its
				// previous value.
				mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "e", e, "l", "max");
            }
        }
    }

    @Override
    public void internal_updateRewardList(final Map<String, Object> rewards) {
        // The whole table is replaced, but mRewardSource keeps the value set in the constructor.
        synchronized (this.mRewards) {
            this.mRewards.clear();
            this.mRewards.putAll(rewards);
        }
    }

    @Override
    public boolean isLoaded(final String placement, final String ref, final Map<String, Object> params) {
        // Example: with a user id set and a ready ad whose placement is capped, the result is
        // false unless mIsLoadedIgnoreFrequencyCapping is true, in which case it is true.
        if (!this.mHasUserID) return false;

        String adUnitId = getAdUnitId(ref);
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitId, getSdk(), getActivity());
        return ad != null && ad.isReady() && (mIsLoadedIgnoreFrequencyCapping || !super.isCapped(ref));
    }

    @Override
    public void load(final String placement, final String ref, final Map<String, Object> params) {
        if (TextUtils.equals(ref, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }
        if (!this.mHasUserID) {
            // Without a user identifier the load is rejected as a loadStarted error before any ad
            // unit lookup.
            sendPlacementEvent(ref, "loadStarted", new IllegalArgumentException("UserId is empty."), params);
            return;
        }

        String adUnitId = getAdUnitId(ref, false);
        if (TextUtils.isEmpty(adUnitId)) {
            sendPlacementEvent(ref, "loadFinished", new IllegalArgumentException("No mapping for " + ref + "."), params);
            return;
        }

        // For cross-promo units, the campaign_name from the impression mapping for the ad unit is
        // passed to the target-app check instead of loading directly.
        boolean isCrossPromo = super.crossPromoMappingContains(adUnitId);
        if (isCrossPromo) {
            String placementName = ConfigUtil.getString(ConfigUtil.getMap(this.getImpressionMapping(), adUnitId), "campaign_name");
            this.loadAdOnCrossPromoTargetAppCheck(ref, placementName, params);
        } else {
            this.directLoad(ref, params);
        }
    }

    @Override
    public void setUserIdentifier(final String gemsUserId, final Map<String, Object> params) {
		mLog.d("REWARDED_INTERSTITIAL.SET.USERID", "v", gemsUserId, "l", "max");

        // An empty id is ignored, so a later load still fails until a non-empty id or gems payload
        // arrives.
        if (!TextUtils.isEmpty(gemsUserId)) {
            getSdk().setUserIdentifier(gemsUserId);
            this.mHasUserID = true;
        }
    }

    @Override
    public void show(final String placement, final String ref, final Map<String, Object> params) {
        if (TextUtils.equals(ref, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        // isLoaded checks the user id, readiness and capping again; any failure is reported as a
        // showStarted error and nothing is shown.
        if(!isLoaded(placement, ref, params)) {
            sendPlacementEvent(ref, "showStarted", new IllegalStateException("Not ready"), params);
            return;
        }

        sendPlacementEvent(ref, "showAttempt", null, params);

        String adUnitId = getAdUnitId(ref);
        MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitId, getSdk(), getActivity());

        // The resulting name goes to showAd as the SDK placement, and onUserRewarded later splits
        // that same name with mSeparator to get the reward.
        PlacementInfo placementInfo = RewardUtil.getPlacement(new PlacementInfo(this.mRewardSource.get(), ref), this.mRewards, params, this.mSeparator);
        String placementName = placementInfo.mName;

		mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", placementName, "source", placementInfo.mSource, "l", "max");
        // The caller's customData becomes "gameData" and the stored session data becomes
        // "customData"; the tags string stays null when neither is present.
        Map<String, Object> customParameters = Common.createMap();
        if (params != null) {
            String gameData = ConfigUtil.getString(params, "customData");

            if (!TextUtils.isEmpty(gameData)) {
                customParameters.put("gameData", gameData);
            }
        }

        if (!this.mSdkData.isEmpty()) {
            customParameters.put("customData", JsonUtil.toJson(this.mSdkData));
        }

        String tagsJson = null;

        if (!customParameters.isEmpty()) {
            tagsJson = GemsDataUtil.base64EncodeMap(customParameters);
            mLog.d("REWARDED_INTERSTITIAL.SHOW", "n", ref, "customParams", JsonUtil.toJson(customParameters));
        }

        // Records which placement is showing so that the listener's click, display and reward
        // callbacks are reported against it.
        EAMaxManagerBase.EAMaxListener listener = super.getListenerForAdUnitId(adUnitId);
        if (listener != null) {
            listener.setShowingPlacement(ref);
        }

        boolean isCrossPromo = super.isCrossPromo(adUnitId);
        if (isCrossPromo) {
            String message = "Calling show for RV cross promo with ad unit id " + adUnitId + " associated with placement " + ref;
			mLog.d("REWARDED_INTERSTITIAL.LOAD", "v", ref, "placement", adUnitId, "adUnitID", "max");
        }

        // The revenue listener is replaced on every show so that revenue is tied to this placement
        // and its params.
        ad.setRevenueListener(this.makeRevenueListener(ref, params, mSendImpressionData));
        ad.showAd(placementName, tagsJson);
    }

    /**
     * Shared by every placement on one ad unit; load callbacks report to all of its loading
     * placements, while show callbacks report to the single showing placement.
     */
    class EAMaxRVListener extends EAMaxListener implements MaxRewardedAdListener {

        @Override
        public void onAdClicked(MaxAd ad) {
            Map<String, Object> params = Common.createMap();
            // Starts from the listener's mExtra; cross-promo clicks also get an isCrossPromo flag
            // and that ad unit's impression mapping entries.
            params.putAll(mExtra);

            boolean isCrossPromo = EAMaxRVManager.this.isCrossPromo(ad.getAdUnitId());
            if (isCrossPromo) {
                params.put("isCrossPromo", 1);

                Map<String, Object> map = ConfigUtil.getMap(EAMaxRVManager.this.getImpressionMapping(), ad.getAdUnitId());
                if (map != null) {
                    params.putAll(map);
                }
            }

            sendSinglePlacementEvent(showingPlacement(), "clicked", null, params);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            IllegalStateException exception = new IllegalStateException("Failed to show ad: " + error.toString());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", exception);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // The cross-promo entry is removed using the ad's placement name as the key.
            EAMaxRVManager.this.getCrossPromos().remove(ad.getPlacement());
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            boolean isCrossPromo = EAMaxRVManager.this.isCrossPromo(ad.getAdUnitId());
            // The show is counted toward frequency capping before showFinished is sent, so a later
            // isLoaded call already sees the new count.
            EAMaxRVManager.this.frequencyController().increaseCount(isCrossPromo, showingPlacement());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", null);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            String msg = String.format("{code:%s, msg:%s, waterfall:%s}",
                    error.getCode(), error.getMessage(), error.getWaterfall());
            // The numeric error code becomes the cause's message; every loading placement gets the
            // failure and the set is then cleared.
            Throwable throwable = new Throwable(String.valueOf(error.getCode()));
            IllegalStateException exception = new IllegalStateException("Failed to show ad: " + msg, throwable);

            sendLoadPlacementEvent("loadFinished", exception, null);
            clearLoadingPlacements();
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            sendLoadPlacementEvent("loadFinished", null, null);
            // Clearing the set after reporting ensures the next load callback only reaches
            // placements that asked again.
            clearLoadingPlacements();
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            int rewardAmount = reward.getAmount();
            String rewardLabel = reward.getLabel();

            // The separator is treated as a regular expression; example: with "_" the placement
            // "coins_50" gives label "coins" and amount 50, replacing the values reported by the
            // SDK.
            String[] nameSplit = ad.getPlacement().split(EAMaxRVManager.this.mSeparator);
            if (nameSplit.length > 1) {
                // NOTE: If we could parse/extract the reward data from the placement name then override values returned from event.
                rewardLabel = nameSplit[0];
                rewardAmount = Integer.parseInt(nameSplit[1]);
            }

            // When the amount is still zero or negative, the "defaultReward" entry from the reward
            // table supplies both the label and the amount.
            if (rewardAmount <= 0) {
                // NOTE: If we couldn't parse/extract the reward data from the placement name then look up values returned from config.
				Reward rewardEvtData = EAMaxRVManager.this.getReward(EAMaxRVManager.this.adType(), "defaultReward");
                if (rewardEvtData != null) {
                    rewardLabel = rewardEvtData.item;
                    rewardAmount = rewardEvtData.amount;
                }
            }

            // If neither the placement name nor the default entry gives a positive amount, no
            // reward is sent.
            if (rewardAmount <= 0) {
				EAMaxRVManager.this.mLog.e("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(),"Skipping reward callback because no valid reward amount can be determined");
                return;
            }

			EAMaxRVManager.this.mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward", rewardLabel, "amount", rewardAmount);
			// Each reward event gets a fresh uuid and is attributed to the currently showing
			// placement.
			Reward rewardEvtData = new Reward(Common.uuid(), showingPlacement(), "max", EAMaxRVManager.this.adType(), rewardLabel, rewardAmount);

            EAMaxRVManager.this.listener().onRewardReceived(rewardEvtData);
        }
    }
}
