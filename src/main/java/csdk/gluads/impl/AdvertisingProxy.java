/*
 * Forwards each IAdvertising call unchanged to a wrapped instance and returns that instance's
 * result, so subclasses such as SuppressionRulesProxy override only the calls they intercept. init
 * sets the wrapped instance and may replace it at any time. Every forwarding method reads it
 * afresh on each call, so a replacement takes effect from the next call.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;

/**
 * Hands every call on to the IAdvertising it wraps; subclasses intercept what they need. init may
 * be called again to wrap another one.
 */
public class AdvertisingProxy implements IAdvertising {
    /**
     * Volatile, so a replacement made by init on one thread is seen by forwarding calls on other
     * threads. It is null until init, and any forwarding call made before then throws
     * NullPointerException.
     */
    private volatile IAdvertising mNext;

    /**
     * Replaces the target outright, with no locking. A call already running keeps the target it
     * read, and passing null makes every later forwarding call throw.
     */
    public void init(IAdvertising next) {
        mNext = next;
    }

    /**
     * Gives subclasses the current target, for example to call it themselves once they have
     * decided a call may pass.
     */
    protected IAdvertising next() {
        return mNext;
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> hints) {
        mNext.setUserIdentifier(userIdentifier, hints);
    }

    @Override
    public void setCustomProperties(Map<String, Object> customProperties) {
        mNext.setCustomProperties(customProperties);
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        mNext.setAdvertisingListener(listener);
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> options) {
        mNext.load(advertisementType, placement, options);
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> options) {
        mNext.show(advertisementType, placement, options);
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> options) {
        return mNext.isLoaded(advertisementType, placement, options);
    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> options) {
        mNext.discard(advertisementType, placement, options);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        mNext.internal_updatePrivacyStatus(status);
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> advertisementFrequency) {
        mNext.internal_updateAdsFrequency(advertisementFrequency);
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList) {
        mNext.internal_updateRewardList(rewardList);
    }

    @Override
    public void internal_updateCrossPromotion(String placement, Map<String, Object> crossPromotionFrequency, Map<String, Object> customProperties) {
        mNext.internal_updateCrossPromotion(placement, crossPromotionFrequency, customProperties);
    }

    @Override
    public void internal_onNewSession() {
        mNext.internal_onNewSession();
    }

    @Override
    public void internal_setGemsData(String gameData, Map<String, Object> adSDKSpecMap) {
        mNext.internal_setGemsData(gameData, adSDKSpecMap);
    }

    /**
     * The target's answer is returned as it is; the proxy keeps no state of its own beyond the
     * target.
     */
    @Override
    public boolean internal_needsLoad(String adType, String placement, Map<String, Object> options) {
        return mNext.internal_needsLoad(adType, placement, options);
    }

    @Override
    public Reward getReward(String adType, String placement) {
        return mNext.getReward(adType, placement);
    }

    @Override
    public void onAdvertisementImpression(String adType, String placement, Map<String, Object> options) {
        mNext.onAdvertisementImpression(adType, placement, options);
    }

    @Override
    public void onAdvertisementClick(String adType, String placement, Map<String, Object> options) {
        mNext.onAdvertisementClick(adType, placement, options);
    }

    /**
     * destroy is forwarded like any other call. The target stays set, so later calls still reach
     * the destroyed instance unless init swaps in another.
     */
    @Override
    public void destroy() {
        mNext.destroy();
    }

    @Override
    public void onResume() {
        mNext.onResume();
    }

    @Override
    public void onPause() {
        mNext.onPause();
    }
}
