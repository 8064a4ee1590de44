/*
 * Stand-in for the CloudX SDK's interstitial: a load answers as CloudX describes; a shown ad is
 * displayed and then closed by the player.
 */
package io.cloudx.sdk;

import android.app.Activity;

public class CloudXInterstitialAd {
    final String mAdUnitId;
    CloudXInterstitialListener mListener;
    CloudXAd mAd;

    CloudXInterstitialAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setListener(CloudXInterstitialListener listener) {
        mListener = listener;
    }

    public void load() {
        CloudX.later(() -> {
            Double fill = CloudX.fill();
            mAd = fill == null ? null : new CloudXAd(mAdUnitId, fill, null);
            if (mListener == null) {
                return;
            }
            if (mAd != null) {
                mListener.onAdLoaded(mAd);
            } else {
                mListener.onAdLoadFailed(mAdUnitId, new CloudXError("No fill"));
            }
        });
    }

    public boolean isAdReady() {
        return mAd != null;
    }

    public void show(Activity activity, String placement) {
        CloudXAd ad = mAd == null ? null : mAd.at(placement);
        mAd = null;
        if (ad == null) {
            mListener.onAdDisplayFailed(null, new CloudXError("Not ready"));
            return;
        }
        mListener.onAdDisplayed(ad);
        rewardAndClose(ad);
    }

    void rewardAndClose(CloudXAd ad) {
        CloudX.later(() -> {
            if (mListener != null) {
                mListener.onAdHidden(ad);
            }
        });
    }

    public void destroy() {
        mAd = null;
    }
}
