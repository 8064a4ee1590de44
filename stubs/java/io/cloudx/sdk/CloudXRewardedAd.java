/*
 * Stand-in for the CloudX SDK's rewarded ad: as the interstitial, and the player earns the reward
 * of the ad unit, which has none configured here (an empty label and 0), before closing.
 */
package io.cloudx.sdk;

import android.app.Activity;

public class CloudXRewardedAd extends CloudXInterstitialAd {

    CloudXRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public void setListener(CloudXRewardedListener listener) {
        super.setListener(listener);
    }

    public void show(Activity activity, String placement, String customData) {
        show(activity, placement);
    }

    @Override
    void rewardAndClose(CloudXAd ad) {
        ((CloudXRewardedListener) mListener).onUserRewarded(ad, new CloudXReward("", 0));
        super.rewardAndClose(ad);
    }
}
