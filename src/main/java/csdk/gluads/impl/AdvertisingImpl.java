/*
 * Routes each ad request to the component handler registered for its advertisement type, and acts
 * as the listener of every component, filtering their events before passing them to one outer
 * listener. Every event first goes to the event handler. setComponentHandlers must run before
 * initialize and before any routing call, since those read handlers without a null check. Privacy
 * status is gated on per-network stages: internal_updatePrivacyStatus accepts a status only when
 * every tracked network is "added", "disabled" or "unsupported". An accepted status runs the
 * one-shot init handlers once and every update handler each time. The onInit runnable runs at most
 * once per lifecycle, from initialize or later from handleOnInit, and destroy resets that guard.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.GluActivityLifecycleCallbacks;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {
    private Context mContext;
    /**
     * Keyed by advertisement type. It is null until setComponentHandlers runs, and most methods
     * dereference it directly.
     */
    private Map<String, IAdvertising> handlers;
    private final AtomicReference<IAdvertisingListener> listener;
    /**
     * Null means no age is known; read by putIfUserAgeIsPresent.
     */
    private Integer userAge;
    /**
     * Network name to stage string. It is seeded in the constructor with every entry of
     * Consts.SDK_ARRAY_AD_NETWORKS as "uninitialzed", spelled exactly as
     * internal_updatePrivacyStatus compares it.
     */
    private final Map<String, String> mPrivacyStages;
    private final IBroadcastManger mBroadcastManager;
    private AdsSubscriber mSubscriber;
    /**
     * Applied on every accepted privacy status, keyed by advertisement type.
     */
    private final Map<String, IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    /**
     * Set to null once the first accepted status has run these handlers; null afterwards means
     * init handlers are applied immediately.
     */
    private Map<String, IAction1<PrivacyStatus>> mInitHandlers;
    /**
     * Last accepted status, handed to init handlers registered after the first update; null before
     * it.
     */
    private PrivacyStatus mLastPrivacyStatus;
    private Runnable mOnInit;
    private Runnable mOnDestroy;
    private GluAdsEventHandler mEventHandler;
    /**
     * Keeps mOnInit from running twice; reset by destroy so a new lifecycle can run it again.
     */
    private boolean hasInitRun;
    private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;

    public AdvertisingImpl(IBroadcastManger broadcastManger, Context context) {
        mContext = context;
        listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

        mInitHandlers = Collections.synchronizedMap(Common.createMap());

        this.mPrivacyStatusUpdateHandlers = Collections.synchronizedMap(Common.createMap());

        mPrivacyStages = Collections.synchronizedMap(Common.createMap());
        for (int i = 0; i < Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            mPrivacyStages.put(Consts.SDK_ARRAY_AD_NETWORKS[i], "uninitialzed");
        }

        mBroadcastManager = broadcastManger;
        // The subscriber is given the number of tracked networks.
        mSubscriber = AdsSubscriber.subscribe(broadcastManger, this, mPrivacyStages.size());
        hasInitRun = false;
    }

    public void initialize(Runnable onInit, Runnable onDestroy, GluAdsEventHandler eventHandler) {
        mOnDestroy = onDestroy;
        mEventHandler = eventHandler;

        // hook up the components handlers to this advertising manager.
        for (IAdvertising component : handlers.values()) {
            // Only handlers present now are wired; handlers added by a later setComponentHandlers
            // need rewireListeners.
            component.setAdvertisingListener(this);
        }

        mOnInit = onInit;

        // Run the init callback right away if the privacy status is already available.
        if (mSubscriber != null && mSubscriber.isPrivacyReady() && !hasInitRun) {
            mOnInit.run();
            hasInitRun=true;
        }

        // Application resume and pause are fanned out to every handler through onResume and
        // onPause; other event names are ignored.
        this.mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String arg1, Activity arg2) {
                if ("onApplicationResumed".equals(arg1)) {
                    AdvertisingImpl.this.onResume();
                } else if ("onApplicationPaused".equals(arg1)) {
                    AdvertisingImpl.this.onPause();
                }
            }
        });
    }

    /**
     * Needed after setComponentHandlers adds handlers post-initialize, since initialize wires only
     * the handlers it saw.
     */
    public void rewireListeners() {
        for (IAdvertising component : handlers.values()) {
            component.setAdvertisingListener(this);
        }
    }

    public void handleOnInit() {
        // Does nothing before initialize has stored mOnInit, or once the callback has run.
        if (mOnInit != null && !hasInitRun)
        {
            mOnInit.run();
            hasInitRun = true;
        }
    }

    public void setComponentHandlers(Map<String, IAdvertising> componentHandlers) {
        Common.require(componentHandlers != null, "handlers can't be null.");
        // On later calls the new map is merged over a clone of the current one, with new entries
        // replacing same-type ones. For example, {banner:A, interstitial:B} plus {banner:C} gives
        // {banner:C, interstitial:B}. On the first call the caller's map is stored as is.
        if (this.handlers != null) {
            // make shallow clone with add/update
            Map<String, IAdvertising> handlers = Common.shallowClone(this.handlers);
            handlers.putAll(componentHandlers);
            componentHandlers = handlers;
        }

        this.handlers = componentHandlers;
    }

    public Map<String, IAdvertising> getComponentHandlers() {
        // Returns the stored map itself.
        return this.handlers;
    }

    // Privacy

    public void updatePrivacyStage(String advertisementType, String stage) {
        // A stage other than the four that internal_updatePrivacyStatus recognises counts as
        // incomplete and blocks every privacy update.
        mPrivacyStages.put(advertisementType, stage);
    }

    public void setAdvertisingPrivacyStage(String advertisementType, String stage, IAction1<PrivacyStatus> privacySubscription) {
        // A null subscription may be registered; the update loop skips null entries.
        mPrivacyStatusUpdateHandlers.put(advertisementType, privacySubscription);
        mPrivacyStages.put(advertisementType, stage);
    }

    public void setInitHandler(String advertisementType, IAction1<PrivacyStatus> initSubscription) {
        Map<String, IAction1<PrivacyStatus>> initHandlers = mInitHandlers;
        if (initHandlers != null) {
            // The local copy keeps the null test and the put on the same map, even if an update
            // clears the field meanwhile.
            initHandlers.put(advertisementType, initSubscription);
        } else {
            // The first accepted update has run the init handlers; a later one gets the last
            // accepted status now.
            initSubscription.apply(mLastPrivacyStatus);
        }
    }

    // Age
    public void updateUserAge(Integer userAge) {
        this.userAge = userAge;
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // A null listener becomes the no-op listener, so listener.get() never returns null.
        this.listener.set((listener != null) ? listener : NullAdvertisingListener.INSTANCE);
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> params) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");

        IAdvertising handler = handlers.get(advertisementType);
        // An unknown type yields false rather than an error.
        return (handler != null) && handler.isLoaded(advertisementType, placement, params);
    }

    @Override
    public boolean internal_needsLoad(String advertisementType, String placement, Map<String, Object> params) {
        IAdvertising handler = handlers.get(advertisementType);
        // Without a handler for the type, a load is reported as needed.
        return handler == null || handler.internal_needsLoad(advertisementType, placement, params);
    }

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> params) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");

        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            // The handler may receive a new map that includes the age keyword instead of the
            // caller's params.
            handler.load(advertisementType, placement, putIfUserAgeIsPresent(params));
        } else {
            UnsupportedOperationException error = new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
            // Unknown types are reported as a failed loadFinished event rather than thrown. The
            // event goes straight to the listener, bypassing onPlacementEvent, so the event
            // handler does not see it.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadFinished", error, params));
        }
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> params) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");

        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.show(advertisementType, placement, putIfUserAgeIsPresent(params));
        } else {
            UnsupportedOperationException error = new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
            // As in load, an unknown type becomes a failed showFinished event sent only to the
            // outer listener.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement, "showFinished", error, params));
        }
    }

    @Override
    public void onAdvertisementImpression(String advertisementType, String nameViaServer, Map<String, Object> params) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(nameViaServer != null, "identifier can't be null.");

        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementImpression(advertisementType, nameViaServer, params);
        } else {
            // Unlike load and show, an unknown type throws here.
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void onAdvertisementClick(String advertisementType, String nameViaServer, Map<String, Object> params) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(nameViaServer != null, "identifier can't be null.");

        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementClick(advertisementType, nameViaServer, params);
        } else {
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void destroy() {
        // Reset so initialize or handleOnInit can run the init callback again in a new lifecycle.
        hasInitRun = false;
        mBroadcastManager.unsubscribe();


        // clear listener
        listener.set(NullAdvertisingListener.INSTANCE);

        // destroy
        for (IAdvertising handler : handlers.values())
            handler.destroy();
        // The map is emptied, not nulled, so later routing calls find no handler instead of
        // hitting a null map.
        handlers.clear();
        if (mOnDestroy != null)
            mOnDestroy.run();

        // Stops resume and pause forwarding to the handlers.
        this.mGluActivityLifecycleCallbacks.destroy();
        this.mGluActivityLifecycleCallbacks = null;
        this.mContext = null;
    }

    @Override
    public void onPause() {
        for (IAdvertising handler : handlers.values())
            handler.onPause();
    }

    @Override
    public void onResume() {
        for (IAdvertising handler : handlers.values())
            handler.onResume();
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> params) {
        for (IAdvertising handler : handlers.values())
            handler.setUserIdentifier(userIdentifier, params);
    }

    @Override
    public void internal_setGemsData(String encodedGemsData, Map<String, Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_setGemsData(encodedGemsData, data);
        }
    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> params) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.discard(advertisementType, placement, params);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> params) {
        if (isPrivacyPolicyUpdate(params)) {
            // A status is rebuilt only when all four required keys are present. If any network
            // stage is incomplete, internal_updatePrivacyStatus throws, and the components never
            // receive these params.
            updatePrivacyStatus(params);
        }

        for (IAdvertising component : handlers.values()) {
            component.setCustomProperties(params);
        }
    }

    private boolean isPrivacyPolicyUpdate(Map<String, Object> params) {
        // All of these are required to be an update to be valid
        return containsKey(params, "gdprApplies") &&
                containsKey(params, "ccpaApplies") &&
                containsKey(params, "underAgeUser") &&
                containsKey(params, "teen");
    }

    private void updatePrivacyStatus(Map<String, Object> params) {
        Boolean gdprApplies = ConfigUtil.getBoolean(params, "gdprApplies");
        Boolean gdprConsent = ConfigUtil.getBoolean(params, "hasConsent");
        Boolean ccpaApplies = ConfigUtil.getBoolean(params, "ccpaApplies");
        Boolean ccpaOptOut = ConfigUtil.getBoolean(params, "ccpaOptOut");
        Boolean underAgeUser = ConfigUtil.getBoolean(params, "underAgeUser");
        Boolean teen = ConfigUtil.getBoolean(params, "teen");
        String userIdentifier = ConfigUtil.getString(params, "userID");
        PrivacyStatus status = new PrivacyStatus(gdprApplies, gdprConsent, ccpaApplies, ccpaOptOut, underAgeUser, teen, userIdentifier);

        internal_updatePrivacyStatus(status);
    }

    private boolean containsKey(Map<String, Object> params, String key) {
        return params != null && params.containsKey(key);
    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            return handler.getReward(advertisementType, placement);
        }
        // Null when no handler is registered for the type.
        return null;
    }

    @Override
    public void onCustomActionReceived(CustomAction customAction) {
        listener.get().onCustomActionReceived(customAction);
    }

    @Override
    public void onPlacementEvent(PlacementEvent placementEvent) {
        // On show start, attach the ad network that last served an ad.
        if (TextUtils.equals(placementEvent.status, "showStarted")) {
            // Read-and-clear, so one served network is attached to at most one show start; the
            // event is modified in place.
            String adNetwork = mSubscriber.GetServedByAdNetworkAndClear();
            if (!TextUtils.isEmpty(adNetwork) && placementEvent.extra != null) {
                placementEvent.extra.put("servedByAdNetwork", adNetwork);
            }
        }
        // The event handler sees every event before filtering, including internal ones, events
        // without a placement, and the added servedByAdNetwork.
        mEventHandler.onPlacementEvent(placementEvent);

        // Check for internal analytics events which should not be sent the client
        if (TextUtils.equals(placementEvent.status, "showAttempt") || TextUtils.equals(placementEvent.status, "singularAdRevenueReport")) return;
        // Banner show starts carrying publisher_revenue are likewise kept internal.
        if (TextUtils.equals(placementEvent.status,"showStarted") &&
                TextUtils.equals(placementEvent.advertisementType, "banner") &&
                Common.get(placementEvent.extra, "publisher_revenue") != null) { return; }

        if (placementEvent.placement == null) {
            // Events without a placement are not forwarded to the client.
            return;
        } else if (TextUtils.equals(placementEvent.advertisementType, "nativeAd")) { // keep the extras for nativeAd
            listener.get().onPlacementEvent(placementEvent);
        } else {
            // Every other type reaches the client with its extra removed.
            PlacementEvent droppedExtra = dropPlacementEventExtraIfNotRequired(placementEvent);
            listener.get().onPlacementEvent(droppedExtra);
        }
    }

    @Override
    public void onRewardReceived(Reward reward) {
        // The event handler is notified first, then the client listener.
        mEventHandler.onRewardReceived(reward);
        listener.get().onRewardReceived(reward);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
        String debugInfo = "";
        int stagesCount = 0;
        // Each network can score up to 3: "added" gives 3, "started" 2, "uninitialzed" 0, and
        // "disabled" or "unsupported" removes its 3 from the total. For example, networks added,
        // started and disabled give total 9-3=6 and score 5, so the update throws and names the
        // started one.
        int totalCount = mPrivacyStages.size() * 3;

        for (Map.Entry<String, String> item : mPrivacyStages.entrySet()) {
            String stage = item.getValue();

            // A stage string matching no branch adds nothing to the score, so it also causes the
            // throw without appearing in debugInfo.
            if (stage.equals("uninitialzed")) {
                debugInfo += item.getKey();
                debugInfo += " uninitialzed ";
            } else if (stage.equals("disabled") || stage.equals("unsupported")) {
                totalCount -= 3; // Adjust count for disabled components.
            } else if (stage.equals("started")) {
                stagesCount += 2;
                debugInfo += item.getKey();
                debugInfo += " started ";
            } else if (stage.equals("added")) {
                stagesCount += 3;
            }
        }
        if (stagesCount != totalCount) {
            // A rejected status is not stored, and the init handlers stay pending.
            throw new UnsupportedOperationException("Not all privacy status have been collected: " + debugInfo);
        }

        mLastPrivacyStatus = privacyStatus;
        Map<String, IAction1<PrivacyStatus>> initHandlers = mInitHandlers;
        if (initHandlers != null) { //First update calls initHandlers to set initialize state. After, they are set to null and ignored.
            // The last status is stored and the field nulled before the loop, so an init handler
            // registered meanwhile is applied at once with this status instead of being lost.
            mInitHandlers = null;
            for (IAction1<PrivacyStatus> initHandler : initHandlers.values()) {
                initHandler.apply(privacyStatus); //call into the component's initialize to set initial privacy state
            }
        }



        // Runs on every accepted update, the first included, so a type with both an init and an
        // update handler is called twice on the first update.
        for (IAction1<PrivacyStatus> sub : mPrivacyStatusUpdateHandlers.values()) {
            if (sub != null) {
                sub.apply(privacyStatus);
            }
        }
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_updateRewardList(data);
        }
    }

    @Override
    public void internal_updateAdsFrequency(Map<String,Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_updateAdsFrequency(data);
        }
    }

    @Override
    public void internal_updateCrossPromotion(String advertisementType, Map<String, Object> offer, Map<String, Object> campaign) {
        // Cross-promotion data is forwarded only for these two types; any other type is ignored
        // without error.
        if (TextUtils.equals(advertisementType, "rewardedInterstitial") || TextUtils.equals(advertisementType, "interstitial")) {
            IAdvertising handler = handlers.get(advertisementType);
            if (handler != null) {
                handler.internal_updateCrossPromotion(advertisementType, offer, campaign);
            }
        }
    }

    @Override
    public void internal_onNewSession() {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_onNewSession();
        }
    }

    private PlacementEvent dropPlacementEventExtraIfNotRequired(PlacementEvent placementEvent) {
        if (placementEvent.extra == null) {
           // An event with no extra is returned unchanged instead of copied.
           return placementEvent;
        } else {
            // Send the event without its extra
           return new PlacementEvent(
                    placementEvent.advertisementType,
                    placementEvent.placement,
                    placementEvent.status,
                    placementEvent.error,
                    null,
                    placementEvent.textureInfo
            );
        }
    }

    private Map<String, Object> putIfUserAgeIsPresent(Map<String, Object> params) {
        // Negative ages count as absent. For example, userAge 25 adds "keyword_age" = "m_age:25";
        // Locale.ENGLISH keeps the digits ASCII.
        if (userAge != null && userAge >= 0) {
            // params is nullable, so copy it into a new map before adding the age.
            Map<String, Object> newParams = Common.createMap();

            if (params != null) {
                newParams.putAll(params);
            }
            // Add the age to params
            newParams.put("keyword_age", String.format(Locale.ENGLISH, "m_age:%d", userAge));
            return newParams;
        }
        // With no age, the caller's params are returned untouched, possibly null.
        return params;
    }
}
