/*
 * Turns two flags, targetingEnabled and ageVerified, into privacy settings for an ad request and
 * for several mediation SDKs. addConsentExtrasToRequest adds AdMob extras and a child-directed tag
 * to the builder. It also sets consent on the AppLovin, IronSource, Unity and Vungle SDKs, which
 * affects more than this one request. addThirdPartyExtrasToRequest adds Vungle playback extras,
 * and AdLoader calls both methods on one builder before building it.
 */
package com.valvizo.SexyAppFramework;

import android.os.Bundle;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleConsent;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;
import com.vungle.warren.Vungle;

public class GoogleMobileAdsHelper {
	public static void addConsentExtrasToRequest(PublisherAdRequest.Builder builder,boolean targetingEnabled, boolean ageVerified) {
		// Named personalization constants to help prevent typos.
		final String PERSONALIZED_ADS = "0";
		final String NON_PERSONALIZED_ADS = "1";

		final String PERSONALIZATION_COPPA_FLAG = "coppa";
		final String PERSONALIZATION_COPPA_YES = "yes";
		final String PERSONALIZATION_COPPA_NO = "no";

		final String PERSONALIZATION_TFCD_FLAG = "tag_for_under_age_of_consent";

		final String PERSONALIZATION_UNDERAGE_FLAG = "underage";
		final String PERSONALIZATION_UNDERAGE_YES = "yes";

		final String PERSONALIZATION_OPTOUT_FLAG = "optout";
		final String PERSONALIZATION_OPT_OUT = "yes";

		// Example: targetingEnabled true and ageVerified false give npa "0", coppa "yes", optout
		// "no" and underage "yes".
		String npaValue = targetingEnabled ? PERSONALIZED_ADS : NON_PERSONALIZED_ADS;
		String coppaValue = ageVerified ? PERSONALIZATION_COPPA_NO : PERSONALIZATION_COPPA_YES;
		String optoutValue = targetingEnabled ? PERSONALIZATION_COPPA_NO : PERSONALIZATION_OPT_OUT;
		String underageValue = ageVerified ? PERSONALIZATION_COPPA_NO : PERSONALIZATION_UNDERAGE_YES;
		
		// These SDK-wide settings are applied again on every call; the age-restricted flag is the
		// inverse of ageVerified.
		AppLovinPrivacySettings.setHasUserConsent(targetingEnabled, SexyAppFrameworkActivity.instance());
		AppLovinPrivacySettings.setIsAgeRestrictedUser(!ageVerified, SexyAppFrameworkActivity.instance());
		
        // Consent extras for the AdMob adapter.
        Bundle npaBundle = new Bundle();
        npaBundle.putString("npa", npaValue);
        npaBundle.putString(PERSONALIZATION_COPPA_FLAG, coppaValue);
        // Stored as a boolean, unlike the string flags, and true whenever age is not verified.
        npaBundle.putBoolean(PERSONALIZATION_TFCD_FLAG, !ageVerified);
        npaBundle.putString(PERSONALIZATION_UNDERAGE_FLAG, underageValue);
        npaBundle.putString(PERSONALIZATION_OPTOUT_FLAG, optoutValue);
        builder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
        // The child-directed tag follows the same inverse of ageVerified as the bundle flags.
        builder.tagForChildDirectedTreatment(!ageVerified);

		IronSource.setConsent(targetingEnabled);

		// Unity consent is stored as metadata and takes effect only once commit is called.
		MetaData metaData = new MetaData(SexyAppFrameworkActivity.instance());
		metaData.set("gdpr.consent", targetingEnabled);
		metaData.commit();


		// Vungle consent is opted in or out according to targetingEnabled alone.
		if (targetingEnabled) {
			VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
		}
		else {
			VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
		}
	}

    public static void addThirdPartyExtrasToRequest(PublisherAdRequest.Builder builder) {
		// Start Vungle ads unmuted.
		final Bundle vungleExtras = new VungleExtrasBuilder(null )
				.setStartMuted(false)
				.build();
		builder.addNetworkExtrasBundle(VungleAdapter.class, vungleExtras);
		builder.addNetworkExtrasBundle(VungleInterstitialAdapter.class, vungleExtras);
	}
}
