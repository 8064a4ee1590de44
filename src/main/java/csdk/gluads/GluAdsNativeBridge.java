/*
 * Connects native code to a Java IAdvertising object: the constructor checks the bridge version
 * and takes a native handle, createGluAds builds the ad object with a callable that asks native
 * code for the current activity, and the listener methods forward custom actions, placement events
 * and rewards to native functions. The handle lives in a static field shared by every instance and
 * is read and cleared under the class lock. After destroy() zeroes it, events are dropped and the
 * callable falls back to the last activity it saw. setAdvertisingListener needs createGluAds to
 * have run first, since it uses the ad object that call stores.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluads.util.Common;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class GluAdsNativeBridge implements IAdvertisingListener {
    /**
     * Shared across all instances; zero means there is no live native object, and building a new
     * bridge overwrites the value set by an earlier one.
     */
    private static long mNativeData;
    private IAdvertising mAdvertising;
    /**
     * Weak, so holding it does not keep the activity alive; it is used as the fallback once the
     * handle is zero.
     */
    private WeakReference<Activity> mLastActivity;

    public GluAdsNativeBridge(long nativeData, String desiredBridgeLibVersion) {
        // Any mismatch throws before a field is set, so a wrong native library fails at
        // construction.
        if (!TextUtils.equals("8.5.1-cloudx-8e5a9d4", desiredBridgeLibVersion)) {
            throw new RuntimeException("Bridge library is mismatched '8.5.1-cloudx-8e5a9d4' vs '" + desiredBridgeLibVersion + "'");
        }

        // Uses the constructor argument because the static handle is not assigned until the next
        // line.
        mLastActivity = new WeakReference<>(getCurrentActivity(nativeData));
        mNativeData = nativeData;
    }

    public IAdvertising createGluAds(String adUnitID, Map<String, Object> advertisingContext) {
        Callable<Activity> activityCallable = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                // Holding the class lock, which guards the shared handle, stops destroy() on any
                // bridge from clearing it between the zero check and the native call.
                synchronized (GluAdsNativeBridge.class) {
                    // After destroy() the weak reference may also have been cleared, so this can
                    // return null.
                    if (mNativeData == 0) {
                        return mLastActivity.get();
                    }

                    Activity currentActivity = getCurrentActivity(mNativeData);
                    // Refreshes the fallback, so a call made after destroy() returns the most
                    // recent activity.
                    mLastActivity = new WeakReference<>(currentActivity);
                    return currentActivity;
                }
            }
        };

        // The factory receives the callable rather than an activity, so the activity is looked up
        // only when the factory code calls it.
        mAdvertising = new GluAdsFactory().createAdvertising(
                activityCallable,
                Common.emptyToNull(adUnitID),
                advertisingContext
        );

        return mAdvertising;
    }

    /**
     * Needs createGluAds to have run; before that mAdvertising is null.
     */
    public void setAdvertisingListener() {
        mAdvertising.setAdvertisingListener(this);
    }

    public void destroy() {
        synchronized (GluAdsNativeBridge.class) {
            // Callbacks blocked on the lock see zero afterward and skip their native call.
            long nativeData = mNativeData;

            // Clear the native handle before releasing the native object.
            mNativeData = 0;
            // A second destroy() finds zero and does nothing, so the native object is released
            // once.
            if (nativeData != 0) {
                destroy(nativeData);
            }
        }
    }

    // Destroy native bridge object
    private static native void destroy(long nativeData);

    // Notify the event of application pause to native anzu sdk
    public static native void pauseAnzu(long nativeData);

    // Notify the event of application resume to native anzu sdk
    public static native void resumeAnzu(long nativeData);

    // Initialize Anzu SDK
    public static native void initAnzuSDK(String familyId, String tagId, boolean enableLocationTargeting,
                                          boolean enableForChildren, boolean enableTesting,
                                          boolean enableVerboseLogging, boolean isAppLovin,
                                          boolean gdprApplies);

    /**
     * Takes no handle, unlike the pause and resume calls.
     */
    public static native void destroyAnzuSDK();

    public static native void initNativeAdImpl(long nativeData, boolean enableTesting, String testDeviceHashedId);

    public static native void loadNativeAd(long nativeData, String placement, String resultId);

    public static native void showNativeAd(long nativeData, String placement, String resultId);

    public static native void discardNativeAd(long nativeData, String placement);

    public static native void interactNativeAd(long nativeData, String placement, String adSpotId);


    public static native void setListener(long nativeData, IAdvertisingListener listener);

    public static native void disableCallTracking();

    /**
     * Read without the lock, so it may return zero, or a handle that destroy() clears right after.
     */
    public static long getNativeData() {
        return mNativeData;
    }

    // Return the current activity or null.
    private static native Activity getCurrentActivity(long nativeData);


    // IAdvertisingListener ----------------------------------------------------

    @Override
    public void onCustomActionReceived(CustomAction customAction) {
        // Each listener method copies the handle under the lock and drops the event when it is
        // zero, so the native call is made only while the handle is nonzero.
        synchronized (GluAdsNativeBridge.class) {
            long nativeData = mNativeData;
            if (nativeData != 0) {
                onCustomActionReceived(nativeData, customAction.action);
            }
        }
    }

    private static native void onCustomActionReceived(long nativeData, String action);

    @Override
    public void onPlacementEvent(PlacementEvent placementEvent) {
        synchronized (GluAdsNativeBridge.class) {
            long nativeData = mNativeData;
            if (nativeData != 0) {
                // The error object is reduced to its message, or null when there is no error.
                onPlacementEvent(nativeData,
                        placementEvent.advertisementType,
                        placementEvent.placement,
                        placementEvent.status,
                        placementEvent.error == null ? null : placementEvent.error.getMessage(),
                        placementEvent.extra,
                        placementEvent.textureInfo);
            }
        }
    }

    private static native void onPlacementEvent(long nativeData,
                                                String advertisementType,
                                                String placement,
                                                String status,
                                                String error,
                                                Map<String, Object> extra,
                                                long textureInfo);

    @Override
    public void onRewardReceived(Reward reward) {
        synchronized (GluAdsNativeBridge.class) {
            long nativeData = mNativeData;
            if (nativeData != 0) {
                // Reward fields go across as separate arguments, with the amount as an int.
                onRewardReceived(nativeData,
                        reward.identifier,
                        reward.advertisementType,
                        reward.item,
                        reward.amount,
                        reward.placement
                );
            }
        }
    }

    private static native void onRewardReceived(long nativeData,
                                                String identifier,
                                                String advertisementType,
                                                String item,
                                                int amount,
                                                String placement);

    // ----------------------------------------------------------------------
}
