/*
 * Process-wide singleton wrapping one rewarded video ad for the activity returned by
 * SexyAppFrameworkActivity.instance(). setup() must be called once first; it stores the consent
 * flags and ad unit ID, then on the UI thread obtains the ad object, registers that activity as
 * its listener and starts a load. showRewardedVideo() shows a loaded ad or reports it closed, and
 * pause, resume and destroy forward lifecycle calls only once setup has completed. Every request
 * carries consent and third-party extras added by GoogleMobileAdsHelper.
 */
package com.valvizo.PvZ2;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.valvizo.SexyAppFramework.GoogleMobileAdsHelper;
import com.valvizo.SexyAppFramework.SexyAppFrameworkActivity;

public class GoogleMobileAdsProviderWrapper {
  private static final String TAG = "GoogleMobileAdsProviderWrapper";

  
  private static GoogleMobileAdsProviderWrapper sInstance;
  
  public static GoogleMobileAdsProviderWrapper instance() {
    if(sInstance == null) {
      sInstance = new GoogleMobileAdsProviderWrapper();
    }
    
    return sInstance;
  }
  
  private RewardedVideoAd mRewardedVideoAd = null;
  /**
   * Replaced by setup() or setAdUnitID(); the value is read only when a request is sent.
   */
  private String mAdUnitID = "YOUR_REWARDED_VIDEO_AD_UNIT_ID";
  /**
   * mWasInitialized becomes true only inside setup()'s UI-thread runnable, so until that runs, the
   * lifecycle guards still see false and the show guard still throws.
   */
  private boolean mWasInitialized = false, mHadConsent = false, mOverAgeOfConsent = false;
  
  private void loadRewardedVideo() {
    if(!mWasInitialized) {
      throw new NullPointerException("Called loadRewardedVideo without calling setup first");
    }
    
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loadRewardedVideoInternal();
        }
    });
  }
  
  /**
   * Must run on the UI thread after mRewardedVideoAd is set; the request is rebuilt each time so
   * the current consent flags apply.
   */
  private void loadRewardedVideoInternal() {
    PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
    
    GoogleMobileAdsHelper.addConsentExtrasToRequest(adBuilder, mHadConsent, mOverAgeOfConsent);
    
    GoogleMobileAdsHelper.addThirdPartyExtrasToRequest(adBuilder);
    
    PublisherAdRequest request = adBuilder.build();
    mRewardedVideoAd.loadAd(mAdUnitID, request); 
  }
  
  public void destroy() {
    if(mWasInitialized) {
      mRewardedVideoAd.destroy(SexyAppFrameworkActivity.instance());
    }
  }
  
  public void pause() {
    if(mWasInitialized) {
      mRewardedVideoAd.pause(SexyAppFrameworkActivity.instance());
    }
  }
  
  public void resume() {
    if(mWasInitialized) {
      mRewardedVideoAd.resume(SexyAppFrameworkActivity.instance());
    }
  }
  
  public void setAdUnitID(String adUnitId) {
    mAdUnitID = adUnitId;
  }
  
  /**
   * Affects only requests built after this call; an ad already loading keeps the old flags.
   */
  public void setConsentChanged(boolean hadConsent, boolean overAgeOfConsent) {
    mHadConsent = hadConsent;
    mOverAgeOfConsent = overAgeOfConsent;
  }
  
  public void setup(String appId, String adUnitId, boolean hadConsent, boolean overAgeOfConsent) {
    // A second setup() call throws, but only once the first call's runnable has set the flag.
    if(mWasInitialized) {
      throw new IllegalStateException("Called setupSupersonic multiple times");
    }
    
    mHadConsent = hadConsent;
    mOverAgeOfConsent = overAgeOfConsent;
    
    mAdUnitID = adUnitId;
    
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(SexyAppFrameworkActivity.instance());
        mRewardedVideoAd.setRewardedVideoAdListener(SexyAppFrameworkActivity.instance());
        mWasInitialized = true;
        loadRewardedVideoInternal(); // Loads the rewarded video now that we've been initialized
      }
    });
  }

  public void showRewardedVideo() {
    if(!mWasInitialized) {
      throw new NullPointerException("Called showRewardedVideo without calling setup first");
    }
    
    // Shows the ad if one is loaded; otherwise reports it as closed right away
    SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
          } else {
            // Calls the activity's closed handler directly so the game continues as if an ad had
            // been shown and dismissed.
            SexyAppFrameworkActivity.instance().onRewardedVideoAdClosed();
          }
        } 
    });
  }
}
