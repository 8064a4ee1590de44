/*
 * Serves the offer wall through Tapjoy placements, keyed by the game's placement name. load either
 * parks the request while Tapjoy connects or requests content on the main thread. The Tapjoy
 * listener then reports load and show events and finishes any show that was waiting. show displays
 * ready content at once; otherwise it raises the loading screen, records the wait and loads if no
 * request exists. Caller threads and the main thread share the three collections, hence their
 * concurrent types.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;

import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The offer wall, shown through Tapjoy placements: each game placement maps to a Tapjoy placement,
 * else to the default one. Loads wait while Tapjoy connects. Showing content that is not ready yet
 * requests it and keeps the loading screen up until it shows.
 */
public class TapjoyOfferWallManager implements IAdvertising, TapjoyConnectState.Listener {
    /**
     * Maps a game placement to a Tapjoy placement name; names missing here fall back to
     * mDefaultPlacement.
     */
    private final Map<String, String> mPlacementMappings;
    private final String mDefaultPlacement;
    private final LoadingScreen mLoadingScreen;
    /**
     * Never null, because setAdvertisingListener and destroy substitute the null listener, so
     * event calls it directly.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    /**
     * Keyed by game placement, holding the TJPlacement from its latest request. An entry is
     * removed on request failure, dismissal or discard, so isLoaded and show see only live
     * requests.
     */
    private final Map<String, TJPlacement> mPlacements = new ConcurrentHashMap<>();
    private final Set<String> mWaitingLoads = ConcurrentHashMap.newKeySet();
    /**
     * Shows waiting on content. Only the first callback whose remove succeeds hides the loading
     * screen and ends the wait, so each waiting show is finished once.
     */
    private final Set<String> mWaitingShows = ConcurrentHashMap.newKeySet();
    private volatile boolean mConnecting;

    public TapjoyOfferWallManager(Callable<Activity> activityGetter, Map<String, String> placementMappings, String defaultPlacement, LoadingScreen loadingScreen) {
        mPlacementMappings = placementMappings;
        mDefaultPlacement = defaultPlacement;
        mLoadingScreen = loadingScreen;
    }

    /**
     * Example: with mappings {"store": "tj_store"} and default "tj_default", "store" gives
     * "tj_store" and "bonus" gives "tj_default". The result is null only when a name is unmapped
     * and there is no default.
     */
    private String tapjoyPlacement(String placement) {
        String mapped = mPlacementMappings.get(placement);
        return mapped != null ? mapped : mDefaultPlacement;
    }

    /**
     * Every event carries the ad type "offerWall" and the extra mediationNetwork "tapjoy"; a null
     * error means success.
     */
    private void event(String placement, String status, Throwable error) {
        Map<String, Object> extra = Common.createMap();
        extra.put("mediationNetwork", "tapjoy");
        mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, status, error, extra));
    }

    @Override
    public void onTapjoyConnectingChanged(boolean connecting) {
        mConnecting = connecting;
        // mConnecting is cleared before draining, so loads arriving meanwhile request directly
        // instead of joining the set. Each waiting entry is removed and then requested.
        if (!connecting) {
            for (String placement : mWaitingLoads) {
                mWaitingLoads.remove(placement);
                request(placement);
            }
        }
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> options) {
        if (tapjoyPlacement(placement) == null) {
            event(placement, "loadFinished", new IllegalArgumentException("No Tapjoy placement for " + placement + "."));
        } else if (mConnecting) {
            mWaitingLoads.add(placement);
        } else {
            request(placement);
        }
    }

    /**
     * Built and requested on the main thread. The placement is stored before requestContent, so
     * isLoaded and show can find it while content is pending.
     */
    private void request(final String placement) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                TJPlacement tapjoyPlacement = Tapjoy.getPlacement(tapjoyPlacement(placement), new TJPlacementListener() {
                    @Override
                    public void onRequestSuccess(TJPlacement tjPlacement) {
                    }

                    @Override
                    public void onRequestFailure(TJPlacement tjPlacement, TJError error) {
                        mPlacements.remove(placement);
                        IllegalStateException failure = new IllegalStateException(error.message);
                        event(placement, "loadFinished", failure);
                        // A show waiting on this load fails with the same error, after the loading
                        // screen is hidden.
                        if (mWaitingShows.remove(placement)) {
                            mLoadingScreen.hide();
                            event(placement, "showFinished", failure);
                        }
                    }

                    @Override
                    public void onContentReady(TJPlacement tjPlacement) {
                        event(placement, "loadFinished", null);
                        if (mWaitingShows.remove(placement)) {
                            mLoadingScreen.hide();
                            tjPlacement.showContent();
                        }
                    }

                    @Override
                    public void onContentShow(TJPlacement tjPlacement) {
                        event(placement, "showStarted", null);
                    }

                    @Override
                    public void onContentDismiss(TJPlacement tjPlacement) {
                        mPlacements.remove(placement);
                        event(placement, "showFinished", null);
                    }
                });
                mPlacements.put(placement, tapjoyPlacement);
                tapjoyPlacement.requestContent();
            }
        });
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> options) {
        // Ready means a request exists for the game placement and Tapjoy reports its content
        // ready; a pending request gives false.
        TJPlacement tapjoyPlacement = mPlacements.get(placement);
        return tapjoyPlacement != null && tapjoyPlacement.isContentReady();
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> options) {
        final TJPlacement tapjoyPlacement = mPlacements.get(placement);
        if (tapjoyPlacement != null && tapjoyPlacement.isContentReady()) {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    tapjoyPlacement.showContent();
                }
            });
        } else if (tapjoyPlacement(placement) == null) {
            event(placement, "showFinished", new IllegalArgumentException("No Tapjoy placement for " + placement + "."));
        } else {
            // Content is pending or there is no request, so the show waits with the loading screen
            // up. With a pending request, onContentReady or onRequestFailure ends the wait; with
            // none, load starts one, and that load may itself wait for Tapjoy to connect.
            mWaitingShows.add(placement);
            mLoadingScreen.show();
            if (tapjoyPlacement == null) {
                load(advertisementType, placement, options);
            }
        }
    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> options) {
        // Only forgets the request, without cancelling it; waiting shows and loads for the
        // placement are kept.
        mPlacements.remove(placement);
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void destroy() {
        // The listener is reset first so no later event reaches the old one. Sent requests are
        // forgotten rather than cancelled, and the loading screen is left as it is.
        mListener.set(NullAdvertisingListener.INSTANCE);
        mPlacements.clear();
        mWaitingLoads.clear();
        mWaitingShows.clear();
    }

    @Override
    public Reward getReward(String adType, String placement) {
        // This manager reports no rewards and always returns null; the calls below have no effect
        // on the offer wall.
        return null;
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> hints) {
    }

    @Override
    public void setCustomProperties(Map<String, Object> customProperties) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> advertisementFrequency) {
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardList) {
    }

    @Override
    public void internal_updateCrossPromotion(String placement, Map<String, Object> crossPromotionFrequency, Map<String, Object> customProperties) {
    }

    @Override
    public void internal_onNewSession() {
    }

    @Override
    public void internal_setGemsData(String gameData, Map<String, Object> adSDKSpecMap) {
    }

    @Override
    public void onAdvertisementImpression(String adType, String placement, Map<String, Object> options) {
    }

    @Override
    public void onAdvertisementClick(String adType, String placement, Map<String, Object> options) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
