/*
 * Loads one native custom-template ad for a native caller identified by instancePtr and exposes
 * its text and image fields as strings. The constructor builds an AdLoader on the UI thread with
 * the template ID and requests an ad. On load the ad is kept in mNativeAd and onSuccessfulAdLoad
 * passes instancePtr back to native code, while a failed load requests again at once. Getters
 * return an empty string until an ad has loaded or when an asset is absent, and click and
 * impression reports are posted to the UI thread and do nothing without an ad.
 */
package com.valvizo.PvZ2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.valvizo.SexyAppFramework.GoogleMobileAdsHelper;
import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;

public class GoogleNativeAdProviderWrapper extends AdListener implements NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
  private AdLoader mAdLoader = null;
  private NativeCustomTemplateAd mNativeAd = null;
  /**
   * Opaque handle from the native side, only ever passed back through onSuccessfulAdLoad.
   */
  private long mInstancePtr = 0;
  private boolean mHadConsent = false, mOverAgeOfConsent = false;
  
  public GoogleNativeAdProviderWrapper(boolean hadConsent, boolean overAgeOfConsent, long instancePtr) {
    mInstancePtr = instancePtr;
    mHadConsent = hadConsent;
    mOverAgeOfConsent = overAgeOfConsent;
    // Inside the anonymous Runnable, "this" would mean the Runnable, so the wrapper is captured
    // here to register it as both template and ad listener.
    final GoogleNativeAdProviderWrapper thisRef = this;
    
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mAdLoader = new AdLoader.Builder(SexyAppFrameworkActivity.instance(), "/6499/example/native")
        .forCustomTemplateAd("10063170", thisRef, null)
        .withAdListener(thisRef)
        .withNativeAdOptions(new NativeAdOptions.Builder()
          .setReturnUrlsForImageAssets(true)
          .build())
        .build();
        
        internalRequestAd();
      }
    });
  }
  
  private void internalRequestAd() {
    // mAdLoader stays null until the constructor's UI-thread runnable has built it, so an earlier
    // call does nothing.
    if(mAdLoader == null) {
      return;
    }
    
    PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
    
    GoogleMobileAdsHelper.addConsentExtrasToRequest(adBuilder, mHadConsent, mOverAgeOfConsent);
    
    GoogleMobileAdsHelper.addThirdPartyExtrasToRequest(adBuilder);
    
    PublisherAdRequest request = adBuilder.build();
    mAdLoader.loadAd(request);
  }
  
  /**
   * Implemented in native code; tells it, by the pointer given at construction, that the getters
   * now have data.
   */
  private native void onSuccessfulAdLoad(long instancePtr);
  
  public String GetCaptionString() {
    if(mNativeAd == null) {
      return "";
    }
    
    CharSequence text = mNativeAd.getText("Caption");
    
    if(text == null) {
      return "";
    }
    
    return text.toString();
  }
  
  public String GetHeadlineString() {
    if(mNativeAd == null) {
      return "";
    }
    
    CharSequence text = mNativeAd.getText("Headline");
    
    if(text == null) {
      return "";
    }
    
    return text.toString();
  }
  
  /**
   * Reads the same "MainImage" asset as GetImageURL, so both return the same URI.
   */
  public String GetIconURL() {
    if(mNativeAd == null) {
      return "";
    }
    
    NativeAd.Image image = mNativeAd.getImage("MainImage"); 
    
    if(image == null) {
      return "";
    }
    
    // A URI is available because the loader was built with setReturnUrlsForImageAssets(true).
    return image.getUri().toString();
  }
  
  public String GetImageURL() {
    if(mNativeAd == null) {
      return "";
    }
    
    NativeAd.Image image = mNativeAd.getImage("MainImage"); 
    
    if(image == null) {
      return "";
    }
    
    return image.getUri().toString();
  }
  
  public void HandleClick() {
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(mNativeAd == null) {
          return;
        }
        
        mNativeAd.performClick("MainImage");
      }
    });
  }

  public void HandleImpression() {
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(mNativeAd == null) {
          return;
        }
        
        mNativeAd.recordImpression();
      }
    });
  }
  
  @Override
  public void onAdFailedToLoad(int errorCode) {
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        internalRequestAd();
      }
    });
  }
  
  @Override
  public void onCustomTemplateAdLoaded(NativeCustomTemplateAd nativeAd) {
    // Replaces any earlier ad, so the getters and click or impression calls then refer to this
    // one.
    mNativeAd = nativeAd;
    onSuccessfulAdLoad(mInstancePtr);
  }
}
