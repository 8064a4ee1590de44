/*
 * Stand-in for the legacy Google Mobile Ads PublisherInterstitialAd: a load is answered as
 * PublisherAdRequest describes; showing a loaded ad opens it, and the player closes it right
 * after.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public PublisherInterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        mLoaded = false;
        request.answer(mContext, mAdUnitId, () -> {
            mLoaded = true;
            mListener.onAdLoaded();
        }, mListener::onAdFailedToLoad);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            mListener.onAdOpened();
            new Handler(Looper.getMainLooper()).post(mListener::onAdClosed);
        }
    }
}
