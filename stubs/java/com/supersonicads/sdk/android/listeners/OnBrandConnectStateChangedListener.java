/*
 * Stand-in for Supersonic's BrandConnect state listener.
 */
package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {
    void onInitFail(String message);

    void onInitSuccess(BrandConnectParameters parameters);

    void onAdFinished(String placement, int resourceAmount);

    void noMoreOffers();
}
