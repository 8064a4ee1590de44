/*
 * Acts as an IAdvertising that never has ads. load and show immediately report a finished event to
 * the current listener, carrying an UnsupportedOperationException; isLoaded is false, getReward is
 * null and every other call does nothing. The listener is kept in an AtomicReference that always
 * holds a non-null value, so load and show can call it without checks.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class DummyAdvertising implements IAdvertising {
    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> metadata) {

    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {

    }

    @Override
    public void internal_updateCrossPromotion(String network, Map<String, Object> value, Map<String, Object> impressionLinks) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> data) {

    }

    @Override
    public void internal_updateRewardList(Map<String, Object> placementToReward) {

    }

    @Override
    public void internal_onNewSession() {

    }

    @Override
    public void internal_setGemsData(String key, Map<String, Object> value) {

    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        return null;
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // Passing null unregisters the listener by swapping in NullAdvertisingListener.INSTANCE
        // rather than storing null.
        this.listener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void onAdvertisementClick(String advertisementType, String placement, Map<String, Object> metadata) {
    }

    @Override
    public void onAdvertisementImpression(String advertisementType, String placement, Map<String, Object> metadata) {
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> metadata) {
        return false;
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> metadata) {
        // The event is delivered synchronously on the caller's thread, before load returns, with
        // the caller's metadata passed through as given.
        listener.get().onPlacementEvent(new PlacementEvent(
                advertisementType,
                placement,
                "loadFinished",
                new UnsupportedOperationException("Dummy."),
                metadata));
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> metadata) {
        // The same immediate failure as load, reported as showFinished.
        listener.get().onPlacementEvent(new PlacementEvent(
                advertisementType,
                placement,
                "showFinished",
                new UnsupportedOperationException("Dummy."),
                metadata));
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> metadata) {

    }

    @Override
    public void destroy() {
        // Resets to the null listener, so events from later load or show calls no longer reach the
        // previous listener.
        listener.set(NullAdvertisingListener.INSTANCE);
    }

    /**
     * Starts with the null listener, so load or show before any setAdvertisingListener still has a
     * target to report to.
     */
    private final AtomicReference<IAdvertisingListener> listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
}
