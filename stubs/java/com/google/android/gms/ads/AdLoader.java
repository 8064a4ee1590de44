/*
 * Stand-in for the legacy Google Mobile Ads AdLoader for custom-template native ads: a load is
 * answered as PublisherAdRequest describes, with a placeholder ad of the template.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {
    private final Builder mBuilder;

    private AdLoader(Builder builder) {
        mBuilder = builder;
    }

    public void loadAd(PublisherAdRequest request) {
        request.answer(mBuilder.mContext, mBuilder.mAdUnitId,
                () -> mBuilder.mLoadedListener.onCustomTemplateAdLoaded(new NativeCustomTemplateAd(mBuilder.mTemplateId)),
                mBuilder.mAdListener::onAdFailedToLoad);
    }

    public static class Builder {
        private final Context mContext;
        private final String mAdUnitId;
        private String mTemplateId;
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener mLoadedListener;
        private AdListener mAdListener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            mContext = context;
            mAdUnitId = adUnitId;
        }

        /**
         * This stub ignores the click listener and keeps a single template, whereas Google Mobile
         * Ads calls the listener on custom clicks and accepts several templates.
         */
        public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            mTemplateId = templateId;
            mLoadedListener = loadedListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        /**
         * The options are dropped here; the real builder applies them to loaded ads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
