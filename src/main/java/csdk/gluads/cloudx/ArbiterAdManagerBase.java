package csdk.gluads.cloudx;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared engine for an arbiter ad manager.
 *
 * <p>Loads all legs that are not ready in parallel, shares one FrequencyController across all legs,
 * picks the winner through {@link CloudXTrustedArbiter} and forwards shows to the winner.
 *
 * <p>Subclasses provide the format specifics: {@code isLoaded} / {@code load} / {@code show} and the
 * hooks {@link #onLegLoadSettled} and {@link #onLegShowFailed}.
 */
public abstract class ArbiterAdManagerBase implements IAdvertising {

    /**
     * The logger is keyed by the runtime subclass, not by this base class.
     */
    protected final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final String mAdType;
    private final List<IArbiterAdSource> mSources;
    private final CloudXConfig mCloudXConfig;

    /**
     * Never holds null. setAdvertisingListener and destroy substitute NullAdvertisingListener, so
     * callers of listener() need no null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    /**
     * Fixed at construction. It decides whether readiness checks consult per-source placement
     * caps.
     */
    private final boolean mIsLoadedIgnoreFrequencyCapping;
    /** Placement name -> ad unit id. */
    protected final Map<String, String> mPlacementToAdUnitId;

    /**
     * Never null. An empty string stands for no showing placement, because setShowingPlacement
     * maps null to "".
     */
    private final AtomicReference<String> mShowingPlacement;
    /** The source that supplied the ad currently showing; null when nothing is showing. */
    private final AtomicReference<IArbiterAdSource> mShowingSource;

    /** Picks the winner among the ready bidders. */
    private final CloudXTrustedArbiter mArbiter;
    /** The arbitration result used by winnerReady and selectWinner. */
    private final AtomicReference<IArbiterAdSource> mArbiterWinner;

    /* Load coordination - one load cycle at a time. */
    private final Object mLoadLock = new Object();
    /**
     * mPendingLegs, mLoadError and mArbitrating are only read and written under mLoadLock.
     * mPendingLegs counts the legs of the current cycle that have not yet reported loaded or
     * failed.
     */
    private int mPendingLegs;
    private Throwable mLoadError;
    private boolean mArbitrating;

    /**
     * @param sources every ad source; without an arbiter winner the first ready one is used
     */
    protected ArbiterAdManagerBase(Activity activity, String adType, List<? extends IArbiterAdSource> sources,
            Map<String, String> placementToAdUnitId,
            Map<String, Object> frequencyConfig,
            boolean isLoadedIgnoreFrequencyCapping,
            CloudXConfig cloudXConfig) {
        mAdType = adType;
        // The list is copied, so the source order used for fallback, forced selection and bidding
        // stays fixed.
        mSources = Collections.unmodifiableList(new ArrayList<>(sources));
        mCloudXConfig = cloudXConfig;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;

        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mFrequencyController = new AtomicReference<>(
                new FrequencyController(adType, activity.getApplicationContext(), frequencyConfig));
        // A null placementToAdUnitId leaves this map empty.
        mPlacementToAdUnitId = new ConcurrentHashMap<>();
        if (placementToAdUnitId != null) {
            mPlacementToAdUnitId.putAll(placementToAdUnitId);
        }

        mShowingPlacement = new AtomicReference<>("");
        mShowingSource = new AtomicReference<>();

        mArbiter = new CloudXTrustedArbiter(adType);
        mArbiterWinner = new AtomicReference<>();

        // Attach one per-manager listener to every source.
        LegListener legListener = new LegListener();
        // Every source shares this single listener, so callbacks from any leg feed the same load
        // counter.
        for (IArbiterAdSource source : mSources) {
            source.setListener(legListener);
        }
    }

    protected String adType() {
        return mAdType;
    }

    protected List<IArbiterAdSource> sources() {
        return mSources;
    }

    protected CloudXConfig cloudXConfig() {
        return mCloudXConfig;
    }

    protected IAdvertisingListener listener() {
        return mListener.get();
    }

    protected FrequencyController frequencyController() {
        return mFrequencyController.get();
    }

    protected String showingPlacement() {
        return mShowingPlacement.get();
    }

    protected void setShowingPlacement(String placement) {
        mShowingPlacement.set(placement == null ? "" : placement);
    }

    /**
     * This also drops the arbiter winner. Until a new cycle arbitrates, selectWinner falls back to
     * the first ready source, and winnerReady is false, so load starts a new cycle.
     */
    protected void clearShowing() {
        mShowingPlacement.set("");
        mShowingSource.set(null);
        mArbiterWinner.set(null);
    }

    /**
     * When true, {@code isLoaded} ignores frequency capping; when false {@code isLoaded} excludes
     * frequency-capped placements.
     */
    protected boolean isLoadedIgnoreFrequencyCapping() {
        return mIsLoadedIgnoreFrequencyCapping;
    }

    /**
     * Errors are logged at error level and everything else at debug level. The listener receives
     * the event in both cases.
     */
    protected void sendPlacementEvent(String placement, String event, Throwable error,
            Map<String, Object> extra, String mediationNetwork) {
        if (error != null) {
            mLog.e(mAdType + "." + event, "n", placement, "l", mediationNetwork, "error", error);
        } else {
            mLog.d(mAdType + "." + event, "n", placement, "l", mediationNetwork, "extra", extra);
        }
        // Every event carries the mediation network.
        Map<String, Object> full = Common.createMap();
        full.put("mediationNetwork", mediationNetwork);
        if (extra != null) {
            full.putAll(extra);
        }
        listener().onPlacementEvent(new PlacementEvent(mAdType, placement, event, error, full));
    }

    /** The showing source's platform, else the first source's platform, else {@code cloudXArbiter}. */
    protected String defaultMediationNetwork() {
        IArbiterAdSource showing = mShowingSource.get();
        if (showing != null) {
            return showing.platform();
        }
        return mSources.isEmpty() ? "cloudXArbiter" : mSources.get(0).platform();
    }

    protected boolean isFrequencyCapped(String placement) {
        return frequencyController().isLimitReached(placement);
    }

    /** The forced winner platform, or null when arbitration is auto (no {@code forceWinner} rule). */
    private String forcedPlatform() {
        // An empty value and "auto" both mean no override. Any other string must equal a source's
        // platform() exactly.
        String forced = mCloudXConfig.forceWinner;
        if (TextUtils.isEmpty(forced) || CloudXConfig.WINNER_AUTO.equals(forced)) {
            return null;
        }
        return forced;
    }

    /**
     * The first ready source in source order, restricted to the forced platform when a
     * {@code forceWinner} override is set - honoring placement-level frequency capping unless
     * loaded-is-"always ready".
     */
    protected IArbiterAdSource readySource(String placement) {
        String forced = forcedPlatform();
        for (IArbiterAdSource source : mSources) {
            // Under an override, sources of other platforms are never returned, even when they are
            // ready.
            if (forced != null && !TextUtils.equals(source.platform(), forced)) {
                continue;
            }
            if (source.isAdReady()
                    && (mIsLoadedIgnoreFrequencyCapping || !source.isPlacementCapped(placement))) {
                return source;
            }
        }
        return null;
    }

    /**
     * True when there is a usable winner: under a {@code forceWinner} override, the forced source
     * is ready; otherwise the arbitration-selected winner is ready (and not placement-capped).
     */
    protected boolean winnerReady(String placement) {
        // With an override in place, the stored arbiter winner is ignored.
        if (forcedPlatform() != null) {
            return readySource(placement) != null;
        }
        IArbiterAdSource winner = mArbiterWinner.get();
        return winner != null
            && winner.isAdReady()
            && (mIsLoadedIgnoreFrequencyCapping || !winner.isPlacementCapped(placement));
    }

    @Override
    public boolean internal_needsLoad(String adType, String placement, Map<String, Object> data) {
        // True only when isLoaded holds but there is no usable winner, so a new cycle would
        // arbitrate again.
        return isLoaded(adType, placement, data) && !winnerReady(placement);
    }

    /**
     * Loads every source that is not ready, re-entrant safe: a second {@code load} while a cycle is
     * still loading (or arbitrating) is ignored.
     *
     * @return true if the load cycle was started, false if it was ignored
     */
    protected boolean startLegLoads(String placement) {
        // Only sources without a ready ad are loaded. Sources that are already ready are kept and
        // join the auction.
        List<IArbiterAdSource> toLoad = new ArrayList<>(mSources.size());
        for (IArbiterAdSource source : mSources) {
            if (!source.isAdReady()) {
                toLoad.add(source);
            }
        }
        synchronized (mLoadLock) {
            // A cycle stays busy from here until the arbiter callback clears mArbitrating. A
            // second call in between returns false without touching any source.
            if (mPendingLegs > 0 || mArbitrating) {
                mLog.d("ARBITER.LOAD.PENDING", "n", placement, "t", mAdType, "l", "cloudXArbiter");
                return false;
            }
            mPendingLegs = toLoad.size();
            mLoadError = null;
            if (toLoad.isEmpty()) {
                // Nothing to load; arbitrate right away over the sources that are already ready.
                mArbitrating = true;
            }
        }
        mLog.d("ARBITER.LOAD", "n", placement, "t", mAdType, "l", "cloudXArbiter",
            "legs", toLoad.size(), "held", mSources.size() - toLoad.size(),
            "cloudX", mCloudXConfig.isCloudXLegEnabled(), "off", mCloudXConfig.disabledReason());

        // Arbitration runs outside the lock, so the arbiter and the subclass hook are never called
        // while mLoadLock is held.
        if (toLoad.isEmpty()) {
            arbitrate(null);
            return true;
        }
        for (IArbiterAdSource source : toLoad) {
            // The counter was set before this loop, so a leg that reports back synchronously is
            // still counted against this cycle.
            source.load(placement);
        }
        return true;
    }

    private void onLegSettled(Throwable e) {
        Throwable error;
        synchronized (mLoadLock) {
            // A leg that settles when no cycle is pending, such as a late or repeated callback, is
            // dropped, so the counter never goes below zero.
            if (mPendingLegs <= 0) {
                // Callback outside a load cycle.
                return;
            }
            if (e != null && mLoadError == null) {
                // Record the first error.
                mLoadError = e;
            }
            // With three legs the counter goes 3, 2, 1, 0, and only the call that reaches 0
            // arbitrates.
            mPendingLegs--;
            if (mPendingLegs > 0) {
                // Wait for the remaining legs.
                return;
            }
            error = mLoadError;
            mLoadError = null;
            // This is set before the lock is released, so a load arriving during arbitration is
            // rejected by startLegLoads.
            mArbitrating = true;
        }
        arbitrate(error);
    }

    /**
     * All legs finished: pick the winner among the ready bidders, then report the load cycle as
     * settled with the first leg error.
     */
    private void arbitrate(Throwable firstError) {
        // A null winner makes selectWinner fall back to readySource.
        mArbiter.select(readyBidders(), new CloudXTrustedArbiter.Callback() {
            @Override
            public void onSelected(IArbiterAdSource winner) {
                mArbiterWinner.set(winner);
                // mArbitrating is cleared before the hook runs, so the hook may start a new load
                // cycle.
                synchronized (mLoadLock) { mArbitrating = false; }
                onLegLoadSettled(firstError);
            }
        });
    }

    /** The sources to auction: bidders whose ad is ready, in source order. */
    private List<IArbiterAdSource> readyBidders() {
        List<IArbiterAdSource> bidders = new ArrayList<>(mSources.size());
        for (IArbiterAdSource source : mSources) {
            // A ready source without a bid is never auctioned, although readySource may still
            // return it as the fallback.
            if (source.bid() != null && source.isAdReady()) {
                bidders.add(source);
            }
        }
        return bidders;
    }

    /**
     * The source to show right now - the {@code forceWinner} override when set, otherwise the
     * arbiter's outcome when it is still ready and allowed (no caps), else the first ready source.
     */
    protected IArbiterAdSource selectWinner(String placement) {
        String forced = forcedPlatform();
        if (forced != null) {
            IArbiterAdSource forcedSource = readySource(placement);
            if (forcedSource != null) {
                mLog.d("ARBITER.WINNER.FORCED", "n", placement, "t", mAdType, "l", forcedSource.platform());
                return forcedSource;
            }
            mLog.w("ARBITER.WINNER.FORCED_UNAVAILABLE", "n", placement, "t", mAdType, "v", forced);
            return null;
        }
        IArbiterAdSource winner = mArbiterWinner.get();
        if (winner == null) {
            return readySource(placement);
        }
        // A winner that is no longer ready, or is placement-capped, is replaced by the first ready
        // source instead of failing the show.
        if (!winner.isAdReady() || (!mIsLoadedIgnoreFrequencyCapping && winner.isPlacementCapped(placement))) {
            mLog.d("ARBITER.WINNER.STALE", "n", placement, "t", mAdType, "l", winner.platform());
            return readySource(placement);
        }
        mLog.d("ARBITER.WINNER", "n", placement, "t", mAdType, "l", winner.platform(), "bid", winner.bid());
        return winner;
    }

    /**
     * Records the winner as showing and shows it.
     *
     * @param showData the value handed to the winner's {@code show}
     */
    protected void showWinner(String placement, String showData, IArbiterAdSource winner) {
        // The showing state is set before show(), so impression, click and close callbacks fired
        // during the show see this placement and source.
        mShowingPlacement.set(placement);
        mShowingSource.set(winner);
        mLog.d("ARBITER.SHOW", "n", placement, "t", mAdType, "l", "cloudXArbiter",
            "winner", winner.platform(), "v", showData, "bid", winner.bid());
        winner.show(showData);
    }

    /**
     * Offers a debug placement to the sources in order until one handles it.
     *
     * @return true when the placement was handled and the normal load or show should be skipped
     */
    protected boolean handleDebugPlacement(String placement) {
        for (IArbiterAdSource source : mSources) {
            if (source.handleDebugPlacement(placement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delivered when a leg emits a reward; by default it is unexpected and only logged.
     */
    protected void onLegRewarded(IArbiterAdSource source, String payload, int amount) {
        // By default nothing is forwarded to the listener.
        mLog.w("ARBITER.REWARD.UNEXPECTED", "n", showingPlacement(), "t", mAdType,
            "l", source.platform(), "v", payload, "amount", amount);
    }

    /**
     * Subclass hook: the load cycle finished (one settlement across all legs), with the first leg
     * error or null.
     */
    protected abstract void onLegLoadSettled(Throwable firstError);

    /**
     * Subclass hook: the leg's ad failed to show.
     */
    protected abstract void onLegShowFailed(IArbiterAdSource leg, Throwable e);

    /** Receives the callbacks of every source. */
    protected class LegListener implements IArbiterAdSourceListener {

        @Override
        public void onAdSourceLoaded(IArbiterAdSource source) {
            mLog.d("ARBITER.LEG.LOADED", "l", source.platform(), "t", mAdType, "bid", source.bid());
            onLegSettled(null);
        }

        @Override
        public void onAdSourceLoadFailed(IArbiterAdSource source, Throwable e) {
            mLog.d("ARBITER.LEG.NO_FILL", "l", source.platform(), "t", mAdType, "error", e);
            onLegSettled(e);
        }

        @Override
        public void onAdSourceImpression(IArbiterAdSource source, ArbiterImpression impression) {
            IArbiterAdSource showing = mShowingSource.get();
            // Only the source being shown may report impressions. While nothing is showing, any
            // source's impression is reported.
            if (showing != null && showing != source) {
                mLog.d("ARBITER.IMPRESSION.IGNORED", "n", showingPlacement(), "l", source.platform(), "winner", showing.platform());
                return;
            }
            String placement = showingPlacement();
            mLog.d(mAdType + ".AD_IMPRESSION", "n", placement, "l", source.platform(), "extra", impression.extra);
            sendPlacementEvent(placement, "showStarted", null, impression.extra, source.platform());
            if (impression.singularData != null) {
                sendPlacementEvent(placement, "singularAdRevenueReport", null, impression.singularData, source.platform());
            }
        }

        @Override
        public void onAdSourceClicked(IArbiterAdSource source) {
            sendPlacementEvent(showingPlacement(), "clicked", null, null, source.platform());
        }

        @Override
        public void onAdSourceClosed(IArbiterAdSource source) {
            String placement = showingPlacement();
            // The frequency count rises on close, not at impression. It must run before
            // clearShowing wipes the placement.
            frequencyController().increaseCount(false, placement);
            sendPlacementEvent(placement, "showFinished", null, null, source.platform());
            clearShowing();
        }

        @Override
        public void onAdSourceShowFailed(IArbiterAdSource source, Throwable e) {
            onLegShowFailed(source, e);
        }

        @Override
        public void onAdSourceRewarded(IArbiterAdSource source, String rewardData, int rewardAmount) {
            onLegRewarded(source, rewardData, rewardAmount);
        }
    }

    // Shared by all formats

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // A null listener is replaced with the no-op listener.
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void destroy() {
        // Any event after destroy goes to the no-op listener.
        mListener.set(NullAdvertisingListener.INSTANCE);
        mArbiterWinner.set(null);
        for (IArbiterAdSource source : mSources) {
            source.destroy();
        }
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
    }

    @Override
    public void internal_setGemsData(String placement, Map<String, Object> map) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void internal_updateCrossPromotion(String cpId, Map<String, Object> crossPromoMap,
            Map<String, Object> crossPromoKey) {
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewardsList) {
    }

    @Override
    public Reward getReward(String placement, String data) {
        return null;
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> config) {
        frequencyController().update(config);
    }

    @Override
    public void internal_onNewSession() {
        frequencyController().onNewSession();
    }

    @Override
    public void discard(String placement, String adJson, Map<String, Object> options) {
    }

    @Override
    public void onAdvertisementClick(String placement, String arg1, Map<String, Object> arg2) {
    }

    @Override
    public void onAdvertisementImpression(String placement, String arg1, Map<String, Object> arg2) {
    }
}
