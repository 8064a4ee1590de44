/*
 * Passes AdColony SDK callbacks for ad availability, ad start, ad completion and rewards to native
 * code. Every listener method is declared native, so its native library must be loaded before the
 * SDK calls back.
 */
package com.valvizo.PvZ2;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class AdColonyDelegate implements AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener
{
    public native void onAdColonyAdAttemptFinished(AdColonyAd ad);
	public native void onAdColonyAdAvailabilityChange(boolean available, String zone_id);
	public native void onAdColonyAdStarted(AdColonyAd ad);
	public native void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
