/*
 * Stand-in for LevelPlay's rewarded ad: as the interstitial, and the player earns the reward of
 * the placement, which has none configured here (an empty name and 0), before closing.
 */
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

public class LevelPlayRewardedAd extends LevelPlayInterstitialAd {

    public LevelPlayRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        super.setListener(listener);
    }

    @Override
    protected String adFormat() {
        return "rewarded_video";
    }

    @Override
    protected void rewardAndClose(LevelPlayAdInfo adInfo) {
        ((LevelPlayRewardedAdListener) mListener).onAdRewarded(new LevelPlayReward("", 0), adInfo);
        super.rewardAndClose(adInfo);
    }
}
