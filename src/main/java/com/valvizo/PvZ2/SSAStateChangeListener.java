/*
 * Passes Supersonic BrandConnect events (init failure or success, ad completion with placement and
 * amount, no more offers) to native methods, with no Java logic.
 */
package com.valvizo.PvZ2;

import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

public class SSAStateChangeListener implements OnBrandConnectStateChangedListener {

	public native void onInitFail(String message);
	
	public native void onInitSuccess(BrandConnectParameters parameters);
	
	public native void onAdFinished(String placement, int resourceAmount);
	
	public native void noMoreOffers();
}
