/*
 * Stand-in for the legacy Google Mobile Ads NativeCustomTemplateAd: a placeholder ad of its
 * template with a "Headline" text and a "MainImage" image; clicks and impressions are logged under
 * the tag "GoogleAds".
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;
import android.util.Log;

public class NativeCustomTemplateAd {
    private final String mTemplateId;

    public interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }

    public NativeCustomTemplateAd(String templateId) {
        mTemplateId = templateId;
    }

    public CharSequence getText(String assetName) {
        return "Headline".equals(assetName) ? "Placeholder ad " + mTemplateId : null;
    }

    public NativeAd.Image getImage(String assetName) {
        return "MainImage".equals(assetName) ? new NativeAd.Image(Uri.parse("https://ads.invalid/" + mTemplateId + "/MainImage.png")) : null;
    }

    public void performClick(String assetName) {
        Log.i("GoogleAds", "click " + mTemplateId + " " + assetName);
    }

    public void recordImpression() {
        Log.i("GoogleAds", "impression " + mTemplateId);
    }
}
