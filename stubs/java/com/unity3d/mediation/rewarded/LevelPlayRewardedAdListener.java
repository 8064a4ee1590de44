/*
 * Stand-in for LevelPlay's rewarded listener.
 */
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

public interface LevelPlayRewardedAdListener extends LevelPlayInterstitialAdListener {
    void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo);
}
