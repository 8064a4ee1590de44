/*
 * Implements IAdvertising for native ads served through the Anzu SDK by forwarding calls to static
 * GluAdsNativeBridge methods, each with the handle from GluAdsNativeBridge.getNativeData(). The
 * constructor calls initNativeAdImpl on the bridge by reflection and rethrows any failure, so an
 * instance exists only when that setup succeeded. Events come back through the inner
 * NativeAdListener, which wraps the caller's listener and tags each placement event. Only load,
 * show, discard, onPause, onResume, setAdvertisingListener and destroy do work. getReward returns
 * null, isLoaded returns true, and the other methods are empty.
 */
package csdk.gluads;

import android.app.Activity;
import android.util.Log;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

public class EAAnzuNativeAdManager implements IAdvertising
{
    /**
     * Adapter between the bridge callbacks and the caller's listener; custom actions and rewards
     * pass through unchanged.
     */
    private class NativeAdListener implements IAdvertisingListener
    {
        private IAdvertisingListener mListener;

        NativeAdListener(IAdvertisingListener _listener)
        {
            mListener = _listener;
        }

        @Override
        public void onCustomActionReceived(CustomAction action) {
            mListener.onCustomActionReceived(action);
        }

        @Override
        public void onPlacementEvent(PlacementEvent evt)
        {
            // A fresh map is built, so the event's own extra map is copied rather than modified. A
            // null extra yields a map holding only the network tag.
            Map<String, Object> extra = Common.createMap();

            if (evt.extra != null)
            {
                extra.putAll(evt.extra);
            }

            extra.put("mediationNetwork", "anzu");
            // The event's type is replaced with "nativeAd", while its placement, status, error and
            // texture info are carried over.
            evt = new PlacementEvent("nativeAd", evt.placement, evt.status, evt.error, extra, evt.textureInfo);

            mListener.onPlacementEvent(evt);
        }

        @Override
        public void onRewardReceived(Reward reward)
        {
            mListener.onRewardReceived(reward);
        }
    }

    /**
     * Resolved with Class.forName in the constructor; it names the same GluAdsNativeBridge class
     * that the other methods call directly.
     */
    static String bridgeClassName = "csdk.gluads.GluAdsNativeBridge";
    final private Activity mActivity;
    private boolean mDebug;
    private NativeAdListener mListener;

    EAAnzuNativeAdManager(final Callable<Activity> _activityGetter, boolean _debug, String _companyURLScheme)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        mActivity = Common.call(_activityGetter);
        mDebug = _debug;
        log("constructor");

        try {
            Class classAnzu = Class.forName(bridgeClassName);
            Method initMethod = classAnzu.getMethod("initNativeAdImpl", long.class, boolean.class, String.class);
            // Passes the native handle, the debug flag and the URL scheme chosen by
            // EAAnzu.createNativeAdManager.
            initMethod.invoke(null, GluAdsNativeBridge.getNativeData(), _debug, _companyURLScheme);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing, so EAAnzu.createNativeAdManager sees the failure and
            // returns null.
            throw e;
        }
    }

    private void log(String _message)
    {
        // Messages are logged only when debug was enabled at construction.
        if (mDebug)
        {
            Log.d("[GluAds][Anzu][EAAnzuNativeAdManager] ", _message);
        }
    }

    @Override
    public void internal_onNewSession() {

    }

    @Override
    public void internal_updateCrossPromotion(String _type, Map<String, Object> _frequencyCapping, Map<String, Object> _config)
    {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus _status) {

    }

    @Override
    public void destroy()
    {
        log("destroy");
        // Shuts down the whole Anzu SDK through EAAnzu, which calls the bridge only if
        // initialization got far enough to set its availability flag.
        EAAnzu.destroyAnzu();
    }

    @Override
    public void discard(String _type, String _placementName, Map<String, Object> extra)
    {
        log("discard");
        // Only the placement name reaches the bridge; the type and extra arguments are ignored.
        GluAdsNativeBridge.discardNativeAd(GluAdsNativeBridge.getNativeData(), _placementName);
    }

    @Override
    public Reward getReward(String _type, String _placementName)
    {
        return null;
    }

    @Override
    public void internal_setGemsData(String _gemsData, Map<String, Object> _extra)
    {
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList)
    {

    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> frequency)
    {

    }

    @Override
    public boolean isLoaded(String _type, String _placement, Map<String, Object> _extra)
    {
        return true;
    }

    @Override
    public void load(String _type, String _placement, Map<String, Object> _extra)
    {
        log("load: " + _placement + " " + (_extra != null ? JsonUtil.toJson(_extra) : ""));
        // The extra map goes to the bridge as JSON text, together with the placement name; the
        // type argument is not passed on.
        GluAdsNativeBridge.loadNativeAd(GluAdsNativeBridge.getNativeData(), _placement, JsonUtil.toJson(_extra));
    }

    @Override
    public void onAdvertisementClick(String _type, String _placement, Map<String, Object> _extra)
    {

    }

    @Override
    public void onAdvertisementImpression(String _type, String _placement, Map<String, Object> _extra)
    {

    }

    @Override
    public void onPause()
    {
        log("onPause");
        GluAdsNativeBridge.pauseAnzu(GluAdsNativeBridge.getNativeData());
    }

    @Override
    public void onResume()
    {
        log("onResume");
        GluAdsNativeBridge.resumeAnzu(GluAdsNativeBridge.getNativeData());
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener _listener)
    {
        log("setAdvertisingListener");
        // The wrapper is kept in mListener and handed to the bridge; each call overwrites
        // mListener with a new wrapper.
        mListener = new NativeAdListener(_listener);
        GluAdsNativeBridge.setListener(GluAdsNativeBridge.getNativeData(), mListener);
    }

    @Override
    public void setCustomProperties(Map<String, Object> data) {

    }

    @Override
    public void setUserIdentifier(String _userId, Map<String, Object> _extra)
    {

    }

    @Override
    public void show(String _type, String _placement, Map<String, Object> _extra)
    {
        log("show:  " + _placement + " " + (_extra != null ? _extra.toString() : ""));
        // Forwards the same way as load, but the log line uses the map's toString rather than
        // JSON.
        GluAdsNativeBridge.showNativeAd(GluAdsNativeBridge.getNativeData(), _placement, JsonUtil.toJson(_extra));
    }

}
