/*
 * Interstitial manager on top of the arbiter base. load screens out debug placements,
 * frequency-capped placements and an already-usable winner, then starts one parallel leg load
 * cycle. The base calls onLegLoadSettled once every leg settles, and it reports loadFinished for
 * the placement saved in mLoadingPlacement. show checks readiness, asks the base for a winner and
 * passes the placement to that winner's show. A leg show failure becomes a failed showStarted and
 * resets the showing state.
 */
package csdk.gluads.cloudx;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Interstitial arbiter manager: all legs load in parallel and the selected winner is shown.
 */
public class ArbiterInterstitialManager extends ArbiterAdManagerBase {

    /** Placement whose load cycle is in flight - read by {@link #onLegLoadSettled}. */
    private final AtomicReference<String> mLoadingPlacement = new AtomicReference<>("");

    public ArbiterInterstitialManager(Activity activity, List<? extends IArbiterAdSource> sources,
            Map<String, String> placementToAdUnitId,
            Map<String, Object> frequencyConfig, boolean isLoadedIgnoreFrequencyCapping, CloudXConfig cloudXConfig) {
        // Fixes the ad type to interstitial; subclasses use the protected constructor to pass
        // their own type.
        this(activity, "interstitial", sources, placementToAdUnitId,
            frequencyConfig, isLoadedIgnoreFrequencyCapping, cloudXConfig);
    }

    /** For full-screen formats that load and show the same way, such as rewarded ads. */
    protected ArbiterInterstitialManager(Activity activity, String adType, List<? extends IArbiterAdSource> sources,
            Map<String, String> placementToAdUnitId,
            Map<String, Object> frequencyConfig, boolean isLoadedIgnoreFrequencyCapping, CloudXConfig cloudXConfig) {
        super(activity, adType, sources, placementToAdUnitId,
            frequencyConfig, isLoadedIgnoreFrequencyCapping, cloudXConfig);
    }

    @Override
    public boolean isLoaded(String adType, String placement, Map<String, Object> data) {
        // readySource already filters per-leg placement caps; this adds the manager-wide frequency
        // cap unless the ignore flag is set.
        return readySource(placement) != null
                && (isLoadedIgnoreFrequencyCapping() || !isFrequencyCapped(placement));
    }

    @Override
    public void load(String adType, String placement, Map<String, Object> data) {
        if (handleDebugPlacement(placement)) {
            return;
        }
        // This runs even when isLoadedIgnoreFrequencyCapping is true, so a capped placement never
        // starts a load.
        if (isFrequencyCapped(placement)) {
            sendPlacementEvent(placement, "loadFinished",
                new IllegalArgumentException("FrequencyCap limit."), data, defaultMediationNetwork());
            return;
        }
        // A usable winner is already held - report it without loading again.
        if (winnerReady(placement)) {
            sendPlacementEvent(placement, "loadFinished", null, data, defaultMediationNetwork());
            return;
        }
        // Set before startLegLoads, which may settle and call onLegLoadSettled synchronously when
        // every leg is already ready.
        mLoadingPlacement.set(placement);
        startLegLoads(placement);
    }

    @Override
    protected void onLegLoadSettled(Throwable error) {
        String placement = mLoadingPlacement.get();
        // A leg error is dropped when any source is ready, e.g. one leg no-fills and another
        // loads: loadFinished carries no error.
        sendPlacementEvent(placement, "loadFinished", readySource(placement) != null ? null : error, null,
            defaultMediationNetwork());
    }

    @Override
    public void show(String adType, String placement, Map<String, Object> data) {
        if (handleDebugPlacement(placement)) {
            return;
        }
        if (!isLoaded(adType(), placement, data)) {
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("Not ready"),
                null, defaultMediationNetwork());
            return;
        }
        // Null when a forceWinner platform has no ready source, or no source is ready.
        IArbiterAdSource winner = selectWinner(placement);
        if (winner == null) {
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("No winning bid"),
                null, defaultMediationNetwork());
            return;
        }
        // the interstitial leg is shown with the placement
        showWinner(placement, placement, winner);
    }

    @Override
    protected void onLegShowFailed(IArbiterAdSource leg, Throwable e) {
        sendPlacementEvent(showingPlacement(), "showStarted", e, null, leg.platform());
        // clearShowing also drops the arbiter winner, so the next load starts a fresh cycle.
        clearShowing();
    }
}
