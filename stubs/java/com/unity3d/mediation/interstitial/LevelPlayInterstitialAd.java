/*
 * Stand-in for LevelPlay's interstitial: a load answers as LevelPlay describes; a shown ad is
 * displayed, reports its impression and is then closed by the player.
 */
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.impression.LevelPlayImpressionData;

public class LevelPlayInterstitialAd {
    protected final String mAdUnitId;
    protected LevelPlayInterstitialAdListener mListener;
    private LevelPlayAdInfo mAdInfo;

    public LevelPlayInterstitialAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static boolean isPlacementCapped(String placement) {
        return LevelPlay.isCapped(placement);
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        LevelPlay.later(() -> {
            Double fill = LevelPlay.fill();
            mAdInfo = fill == null ? null : new LevelPlayAdInfo(fill);
            if (mListener == null) {
                return;
            }
            if (mAdInfo != null) {
                mListener.onAdLoaded(mAdInfo);
            } else {
                mListener.onAdLoadFailed(new LevelPlayAdError("No fill"));
            }
        });
    }

    public boolean isAdReady() {
        return mAdInfo != null;
    }

    protected String adFormat() {
        return "interstitial";
    }

    /**
     * The activity is ignored and nothing is drawn, unlike LevelPlay, which shows the ad over it;
     * onAdClicked is never called here.
     */
    public void showAd(Activity activity, String placement) {
        LevelPlayAdInfo adInfo = mAdInfo;
        mAdInfo = null;
        if (adInfo == null || isPlacementCapped(placement)) {
            mListener.onAdDisplayFailed(new LevelPlayAdError(adInfo == null ? "Not ready" : "Placement capped"), adInfo);
            return;
        }
        mListener.onAdDisplayed(adInfo);
        LevelPlay.reportImpression(new LevelPlayImpressionData(adFormat(), placement, adInfo.getRevenue(), mAdUnitId));
        rewardAndClose(adInfo);
    }

    protected void rewardAndClose(LevelPlayAdInfo adInfo) {
        LevelPlay.later(() -> {
            if (mListener != null) {
                mListener.onAdClosed(adInfo);
            }
        });
    }
}
