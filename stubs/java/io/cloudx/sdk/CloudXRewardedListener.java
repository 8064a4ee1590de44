/*
 * Stand-in for the CloudX SDK's rewarded listener.
 */
package io.cloudx.sdk;

public interface CloudXRewardedListener extends CloudXInterstitialListener {
    void onUserRewarded(CloudXAd ad, CloudXReward reward);
}
