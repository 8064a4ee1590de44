package csdk.gluads.eventbus;

import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;

/**
 * The ads SDK on the event bus. It publishes on "#csdk.gluAds.evt" what the ads do ("init",
 * "placementEvent", "reward", "destroy") and the config they ask for ("rewardConfigRequested",
 * "rulesConfigRequested", with the app's own config as "jsonConfig"). It applies to the ads what
 * arrives on "#csdk.gluAds":
 * - "updateRewardList" {rewards}, "updateFrequency" {frequency};
 * - "updateCrossPromotion" {advertisementType, offer, campaign}; "newSession";
 * - "updatePrivacy" {gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teen, userID},
 *   applied as custom properties; "updateUserAge" {age};
 * - "showLoadingIndicator", "hideLoadingIndicator": the loading screen of message ads.
 * Anything else, such as the disconnected bus's "#me" event, is ignored.
 */
public class GluAdsEventHandler implements GluEventBus.IEventHandler {
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String CHANNEL_EVENTS = "#csdk.gluAds.evt";
    private static final String ID_HANDLER = "@csdk.gluAds";

    private final GluEventBus mEventBus;
    private final AdvertisingImpl mImpl;
    private Object mToken;
    private volatile boolean mAutoRulesTagFetchOnShow;
    private volatile boolean mImpressionMapping;
    private volatile String mRulesConfig;
    private volatile LoadingScreen mLoadingScreen;

    private GluAdsEventHandler(GluEventBus eventBus, AdvertisingImpl impl) {
        mEventBus = eventBus;
        mImpl = impl;
    }

    public static GluAdsEventHandler subscribe(GluEventBus eventBus, Object token, AdvertisingImpl impl) {
        GluAdsEventHandler self = new GluAdsEventHandler(eventBus, impl);
        self.mToken = eventBus.subscribe(token, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), self);
        return self;
    }

    /**
     * From now on each shown ad asks for the rules again, with its placement as the tag.
     */
    public void enableAutoRulesTagFetchOnShow() {
        mAutoRulesTagFetchOnShow = true;
    }

    /**
     * From now on placement events are published with their extra data (impression data).
     */
    public void enableImpressionMapping() {
        mImpressionMapping = true;
    }

    public void onInit(String sdkVersion, LoadingScreen loadingScreen) {
        mLoadingScreen = loadingScreen;
        publish("init", "sdkVersion", sdkVersion);
    }

    public void requestRewardConfig(String jsonConfig) {
        publish("rewardConfigRequested", "jsonConfig", jsonConfig);
    }

    public void requestRulesConfig(String jsonConfig, String tag) {
        mRulesConfig = jsonConfig;
        publish("rulesConfigRequested", "jsonConfig", jsonConfig, "tag", tag);
    }

    public void onDestroy() {
        publish("destroy");
        mEventBus.unsubscribe(mToken);
    }

    public void onPlacementEvent(PlacementEvent event) {
        Map<String, Object> data = data("advertisementType", event.advertisementType, "placement", event.placement,
                "status", event.status, "error", event.error != null ? String.valueOf(event.error.getMessage()) : null);
        if (mImpressionMapping && event.extra != null) {
            data.put("extra", event.extra);
        }
        publish("placementEvent", data);
        if (mAutoRulesTagFetchOnShow && mRulesConfig != null && "showStarted".equals(event.status) && event.error == null) {
            requestRulesConfig(mRulesConfig, event.placement);
        }
    }

    public void onRewardReceived(Reward reward) {
        publish("reward", data("identifier", reward.identifier, "placement", reward.placement, "network", reward.network,
                "advertisementType", reward.advertisementType, "item", reward.item, "amount", reward.amount));
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        if (evt == null || !CHANNEL_SDK.equals(evt.channel) || evt.action == null) {
            return;
        }
        Map<String, Object> data = evt.data;
        LoadingScreen loadingScreen = mLoadingScreen;
        switch (evt.action) {
            case "updateRewardList":
                mImpl.internal_updateRewardList(ConfigUtil.getMap(data, "rewards"));
                break;
            case "updateFrequency":
                mImpl.internal_updateAdsFrequency(ConfigUtil.getMap(data, "frequency"));
                break;
            case "updateCrossPromotion":
                mImpl.internal_updateCrossPromotion(ConfigUtil.getString(data, "advertisementType"),
                        ConfigUtil.getMap(data, "offer"), ConfigUtil.getMap(data, "campaign"));
                break;
            case "newSession":
                mImpl.internal_onNewSession();
                break;
            case "updatePrivacy":
                mImpl.setCustomProperties(data);
                break;
            case "updateUserAge":
                mImpl.updateUserAge(Common.get(data, "age") != null ? (int) ConfigUtil.getLong(data, "age", -1) : null);
                break;
            case "showLoadingIndicator":
            case "hideLoadingIndicator":
                if (loadingScreen != null) {
                    if (evt.action.startsWith("show")) {
                        loadingScreen.show();
                    } else {
                        loadingScreen.hide();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static Map<String, Object> data(Object... keysAndValues) {
        Map<String, Object> data = Common.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private void publish(String action, Object... keysAndValues) {
        publish(action, data(keysAndValues));
    }

    private void publish(String action, Map<String, Object> data) {
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_EVENTS, action, ID_HANDLER, data));
    }
}
