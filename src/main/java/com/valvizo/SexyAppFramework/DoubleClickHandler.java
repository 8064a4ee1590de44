/*
 * Drives one interstitial ad through the states Idle, Loading, Loaded, ShowQueued, Showing and
 * back to Idle, and reports load results and closes to native code. LoadAd and ShowAd check and
 * advance mState on the calling thread, then post the actual SDK work to the activity's UI thread.
 * The SDK then calls the AdListener overrides here, which move the state on and call
 * notifyAdLoaded or notifyAdClosed. Each load replaces mInterstitialAd and stamps mStartTime for
 * the elapsed-time logs.
 */
package com.valvizo.SexyAppFramework;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class DoubleClickHandler extends AdListener {
	private static final String TAG = "DoubleClickHandler";
	/**
	 * Created on the first instance() call; the constructor is public, so other instances can also
	 * be made directly.
	 */
	private static DoubleClickHandler sInstance;
	protected PublisherInterstitialAd mInterstitialAd = null;

	private enum AdState {Idle, Loading, Loaded, ShowQueued, Showing}
	/**
	 * Volatile so a write made in a listener callback or a UI-thread runnable is seen by the next
	 * LoadAd or ShowAd check on whichever thread calls them.
	 */
	volatile AdState mState = AdState.Idle;
	/**
	 * Uptime in milliseconds at which AdLoader issued the request; read only by the elapsed-time
	 * log lines.
	 */
	private long mStartTime = 0;

	public DoubleClickHandler(){
		Log.v(TAG, "Initializing DoubleClickHandler");
	}
	public static DoubleClickHandler instance(){
		if(sInstance == null){
			sInstance = new DoubleClickHandler();
		}
		
		return sInstance;
	}
	
	/**
	 * For example, mStartTime 10000 and a current uptime of 12500 give 2500 ms.
	 */
	private long timeSinceLoadStart() {
        return SystemClock.uptimeMillis() - mStartTime;
    }

    public void LoadAd(String adUnitId, boolean ageVerified, boolean targetingEnabled)
    {
        // Only Idle accepts a load; Loading, ShowQueued and Showing are ignored without a
        // callback.
        if (mState != AdState.Idle) {
            Log.d(TAG, "Ignoring LoadAd request due to being in state " + mState.name());

			// An ad is already loaded, so report it again to consumers that may be waiting
			// for the load callback.
			if (mState == AdState.Loaded) {
				notifyAdLoaded(true, "");
			}
			return;
        }
        Log.i(TAG, "Queueing LoadAd.");
        // Set before posting, so a second LoadAd that arrives before the UI thread runs is
        // rejected.
        mState = AdState.Loading;
		SexyAppFrameworkActivity.instance().runOnUiThread(new AdLoader(adUnitId, ageVerified, targetingEnabled));
    }

    public boolean ShowAd()
    {
        // Only a Loaded ad can be shown; the false return lets the caller know nothing was queued.
        if (mState != AdState.Loaded) {
            Log.d(TAG, "Ignoring ShowAd request due to being in state " + mState.name());
            return false;
        }

        if (mInterstitialAd == null) {
            Log.e(TAG, "Attempting to show ad before it has been initialized." );
            return false;
        }
        Log.i(TAG, "Queueing ShowAd." );
        // Set before posting, so repeated ShowAd calls return false until the ad closes.
        mState = AdState.ShowQueued;
        SexyAppFrameworkActivity.instance().runOnUiThread(new Runnable() {
			public void run() {
	            // Re-checks the SDK's own loaded flag on the UI thread; if it fails, calling
	            // onAdClosed returns to Idle and still sends the close notification to native
	            // code.
	            if (mInterstitialAd.isLoaded()) {
	                Log.d(TAG, "Showing ad.");
	                mInterstitialAd.show();
	            } else {
	                Log.w(TAG, "Ad can't be shown as it has not finished loading.");
	                onAdClosed(); // Reset us to the idle state.
	            }
			}
        });
        return true;
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "onAdClosed");
        // Back to Idle, so the next LoadAd builds a fresh ad object.
        mState = AdState.Idle;
        notifyAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.e(TAG, String.format("onAdFailedToLoad (%d elapsed)", timeSinceLoadStart()));
        // Failure also returns to Idle, so the caller can retry with LoadAd.
        mState = AdState.Idle;
        notifyAdLoaded(false, getStringForError(errorCode));
    }

    @Override
    public void onAdLeftApplication() {
        Log.d(TAG, "onAdLeftApplication");
    }

    @Override
    public void onAdLoaded() {
        Log.e(TAG, String.format("onAdLoaded (%d elapsed)", timeSinceLoadStart()));
        mState = AdState.Loaded;
        notifyAdLoaded(true, "");
    }

    @Override
    public void onAdOpened() {
        Log.d(TAG, "onAdOpened");
        // While Showing, both LoadAd and ShowAd are ignored until onAdClosed.
        mState = AdState.Showing;
    }

    /**
     * Implemented in native code, so the library providing them must be loaded before any callback
     * fires, or the JVM throws UnsatisfiedLinkError.
     */
    private native void notifyAdLoaded(boolean success, String errorMessage);
    private native void notifyAdClosed();

    /**
     * Turns an SDK error code into the message passed to notifyAdLoaded; any code not listed gives
     * the unknown-error text.
     */
    private String getStringForError(int errorCode) {
        switch (errorCode) {
            case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "DoubleClick: Internal error";
            case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
                return "DoubleClick: Invalid request";
            case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
                return "DoubleClick: Network Error";
            case PublisherAdRequest.ERROR_CODE_NO_FILL:
                return "DoubleClick: No fill";
            default:
                return "DoubleClick: Unknown error";
        }
    }

    /**
     * Holds the load parameters so they can be used later on the UI thread.
     */
    class AdLoader implements Runnable {
    	private String mAdUnitId = "";
    	private boolean mAgeVerified = false;
    	private boolean mTargetingEnabled = false;
    	
    	public AdLoader(String adUnitId, boolean ageVerified, boolean targetingEnabled)
    	{
    		mAdUnitId = adUnitId;
    		mAgeVerified = ageVerified;
    		mTargetingEnabled = targetingEnabled;
    	}

		@Override
		public void run() 
		{	
			// A new ad object on every load; the outer handler is set as its listener so SDK
			// callbacks update mState.
			mInterstitialAd = new PublisherInterstitialAd(SexyAppFrameworkActivity.instance());
			mInterstitialAd.setAdUnitId(mAdUnitId);
			mInterstitialAd.setAdListener(DoubleClickHandler.this);

			mStartTime = SystemClock.uptimeMillis();
			Log.i(TAG, "Loading ad: '" + mAdUnitId + "'");
			PublisherAdRequest.Builder builder =  new PublisherAdRequest.Builder();
			// Consent extras are added first, then third-party extras, and the request is built
			// only after both are on the builder.
			GoogleMobileAdsHelper.addConsentExtrasToRequest(builder, mTargetingEnabled, mAgeVerified);
			GoogleMobileAdsHelper.addThirdPartyExtrasToRequest(builder);
			mInterstitialAd.loadAd(builder.build());
		}
    }
}
