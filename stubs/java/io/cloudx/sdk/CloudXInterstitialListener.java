/*
 * Stand-in for the CloudX SDK's interstitial listener.
 */
package io.cloudx.sdk;

public interface CloudXInterstitialListener {
    void onAdLoaded(CloudXAd ad);

    void onAdLoadFailed(String adUnitId, CloudXError error);

    void onAdDisplayed(CloudXAd ad);

    void onAdHidden(CloudXAd ad);

    void onAdDisplayFailed(CloudXAd ad, CloudXError error);

    void onAdClicked(CloudXAd ad);
}
