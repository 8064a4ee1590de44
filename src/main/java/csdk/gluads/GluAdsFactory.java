/*
 * Builds the ad-serving object an app uses from a JSON config and a runtime user context, and
 * returns it at once as a QueuingAdvertising. The real stack is built later on a background thread
 * by doCreateAdvertising, which delegates into that queue. The build starts either right away, or
 * once the event bus's config getter hands back a possibly updated config. doCreateAdvertising
 * creates AdvertisingImpl, registers privacy callbacks and wires a chain of proxies in front of
 * it. When a privacy status arrives, it starts the network SDKs, creates one handler per
 * configured component and rewires the proxy chain to the same AdvertisingImpl.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJLogLevel;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import csdk.gluads.cloudx.EACloudX;
import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * A factory to create {@link IAdvertising} instances.
 */
public class GluAdsFactory {

    private static final String CONSENT_YES = "1";  // String value for IAB's CCPA (US PRIVACY) Compliance Standard.
    private static final String CONSENT_NO = "0";   // String value for IAB's CCPA (US PRIVACY) Compliance Standard.

    private final YLogger log = YLoggerFactory.getLogger(getClass());

    /**
     * Proxy chain for the current advertising instance. createAdvertising resets it to null, and
     * whichever of doCreateAdvertising or the privacy callback runs first creates it. Later wiring
     * reuses the same proxy objects, so the head returned earlier stays the live entry point.
     */
    private List<AdvertisingProxy> mProxies = null;

    private static Map<String, Object> configSdk(Map<String, Object> originalConfig) {
        return ConfigUtil.configSdk(originalConfig);
    }

    private static Map<String, Object> configComponents(Map<String, Object> originalConfig) {
        return ConfigUtil.configComponents(originalConfig);
    }

    public static Map<String, Object> configDisabled(Map<String, Object> originalConfig) {
        return ConfigUtil.configDisabled(originalConfig);
    }

    /**
     * Gives a Future already failed with DisabledException, which stands for a network that was
     * switched off by config or by the API-level check.
     */
    public static Future<?> disabledFuture() {
        return Futures.failed(new DisabledException());
    }

    /**
     * A component counts as disabled when the disabled config sets either the bare handler key or
     * the handler key joined to the capitalized component key. Example: "ironSource" with
     * "interstitial" checks "ironSource" and "ironSourceInterstitial".
     */
    private static boolean isComponentDisabled(Map<String, Object> originalConfig,
                                               String handlerKey,
                                               String componentKey) {
        Map<String, Object> disabledConfig = configDisabled(originalConfig);
        // A null or empty component key becomes "", so the second lookup repeats the bare handler
        // key and only that key decides.
        String capitalizedComponentKey = componentKey == null || componentKey.length() <= 0 ? "" :
                componentKey.substring(0, 1).toUpperCase(Locale.US) + componentKey.substring(1);
        return ConfigUtil.getBoolean(disabledConfig, handlerKey) ||
               ConfigUtil.getBoolean(disabledConfig, handlerKey + capitalizedComponentKey);
    }

    /**
     * Returns the configured handler of a component, falling back to {@code ironSource}
     * when {@code cloudXArbiter} is configured but CloudX is disabled for that component.
     */
    private String effectiveComponentHandler(Map<String, Object> originalConfig, String componentKey) {
        Map<String, Object> componentsConfig = configComponents(originalConfig);
        String handler = ConfigUtil.getString(componentsConfig, componentKey);

        // Example: interstitial set to "cloudXArbiter" with "cloudX" or "cloudXInterstitial"
        // disabled resolves to "ironSource". This logs the substitution, and the creators then
        // build the plain ironSource manager.
        if (TextUtils.equals(handler, "cloudXArbiter") &&
                isComponentDisabled(originalConfig, "cloudX", componentKey)) {
            YLoggers.componentConfiguration(log, componentKey, "l", "gluAds", "i", "cloudXDisabled", "v", "ironSource");
            return "ironSource";
        }

        return handler;
    }

    /**
     * Maps virtual component handlers to the config namespace used by the LevelPlay-based
     * stack. {@code cloudXArbiter} reuses the LevelPlay/IronSource config namespace.
     */
    private static String mediationConfigNamespace(String componentHandler) {
        // Any handler other than "cloudXArbiter" is returned unchanged, including null.
        return TextUtils.equals(componentHandler, "cloudXArbiter") ? "ironSource" : componentHandler;
    }

    /**
     * True for both "ironSource" and "cloudXArbiter", because the arbiter shares the ironSource
     * namespace.
     */
    private static boolean usesLevelPlayStack(String componentHandler) {
        return TextUtils.equals(mediationConfigNamespace(componentHandler), "ironSource");
    }

    /**
     * Uses the effective handler, so a component whose cloudX is disabled no longer counts.
     * Returns on the first match among the four component types, banner included.
     */
    private boolean usesCloudXArbiter(Map<String, Object> originalConfig) {
        for (String componentKey : componentTypes()) {
            if (TextUtils.equals(effectiveComponentHandler(originalConfig, componentKey), "cloudXArbiter")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipping nulls means a component that was not created has no key at all in the handler map,
     * rather than a null entry.
     */
    private static void putIfNotNull(Map<String, IAdvertising> handlers,
                                     String key,
                                     IAdvertising advertisings) {
        if (advertisings != null) {
            handlers.put(key, advertisings);
        }
    }

    /**
     * The chain currently holds a single SuppressionRulesProxy, built from the config and the
     * timestamp taken in createAdvertising.
     */
    private static List<AdvertisingProxy> createProxies(Callable<Activity> activityGetter,
                                                        final Map<String, Object> config,
                                                        Long timestamp) {
        return Arrays.asList(new AdvertisingProxy[]{new SuppressionRulesProxy(activityGetter, config, timestamp)});
    }

    /**
     * Wires from the end of the list backwards. Each proxy's init gets the object after it, and
     * the last proxy gets core. Example with [A, B]: B.init(core), then A.init(B), and A is
     * returned. An empty list returns core itself.
     */
    private static IAdvertising wireProxies(IAdvertising core, List<AdvertisingProxy> proxies) {
        IAdvertising tail = core;

        for (int i = proxies.size() - 1; i >= 0; --i) {
            AdvertisingProxy head = proxies.get(i);
            head.init(tail);
            tail = head;
        }

        return tail;
    }

    /**
     * Selects the event bus according to the static component configuration.
     *
     * @param config Static component configuration.
     * @return The disconnected bus if the event bus is disabled, the shared bus otherwise.
     */
    private static GluEventBus eventBus(Map<String, Object> config) {
        // The key defaults to false, so the shared bus is used unless it is explicitly disabled.
        boolean disabled = ConfigUtil.getBoolean(config,
                "csdk.gluAds.disabled.eventBus",
                false);

        return disabled ? GluEventBus.DISCONNECTED :
                          GluEventBus.SHARED;
    }

    /**
     * Builds a new list on every call, so callers cannot modify shared state through it. Order
     * does not matter to current callers, because each only looks for any match.
     */
    private static List<String> componentTypes() {
        List<String> componentTypes = new ArrayList<String>();
        componentTypes.add("rewardedInterstitial");
        componentTypes.add("interstitial");
        componentTypes.add("offerWall");
        componentTypes.add("banner");
        return componentTypes;
    }

    /**
     * Returns before any ad network is created. Calls made on the returned queue wait until the
     * background build delegates to the real stack, or until the queue is destroyed after that
     * build fails.
     */
    public IAdvertising createAdvertising(Callable<Activity> activityGetter,
                                          String jsonConfig,
                                          Map<String, Object> userContext) {
        YLoggers.sdkVersion(log, "gluAds", "8.5.1-cloudx-8e5a9d4");

        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        // Proxies are recreated for the new advertising instance.
        mProxies = null;

        // Taken once per createAdvertising call and passed to every rebuild, so the suppression
        // proxy sees the same start time even when the config arrives later.
        final long timestamp = System.currentTimeMillis();

        // This clone, not the caller's map, is what the background threads read as the user
        // context.
        final Map<String, Object> rtConfig = Common.shallowClone(userContext);

        // Returned to the caller and filled in later by doCreateQueuingAdvertising, whichever path
        // starts the build.
        final QueuingAdvertising queuingAdvertising = new QueuingAdvertising();

        // Callback given to the config getter. Each call logs its source and builds on a new
        // thread from the config string it receives, into the same queue.
        final IAction2<String, String> configReconfigure = new IAction2<String, String>() {

            @Override
            public void apply(final String stringifiedConfig, String source) {
                log.d("CONFIG.RECONFIGURE",
                        "sdk", "gluAds",
                        "source", source != null ? source.toUpperCase(Locale.US) :
                                                   null);

                // Building runs off the calling thread. A parse failure is rethrown as an
                // unchecked exception on this worker thread, and the queue is not touched in that
                // case.
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> config;

                        try {
                            config = JsonUtil.parseJsonObject(stringifiedConfig);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }

                        doCreateQueuingAdvertising(queuingAdvertising, activityGetter, config, rtConfig, timestamp);
                    }
                }.start();
            }
        };

        final Map<String, Object> config;
        final String stringifiedConfig;

        // Parses the input and serializes it again. The stringified form goes to the config getter
        // as the current config it can return or replace.
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);

            stringifiedConfig = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // With config updates disabled, the bus is not asked and the local config is used as is.
        boolean disabled = ConfigUtil.getBoolean(config,
                "csdk.gluAds.disabled.configUpdate",
                false);

        double timeoutSec = ConfigUtil.getDouble(config,
                "csdk.gluAds.configUpdate.timeoutInSec",
                5.0);
        // Seconds become whole milliseconds, truncating fractions. The default 5.0 gives 5000 ms
        // and 2.5 gives 2500 ms.
        long timeoutMs = (long) (timeoutSec * 1000.0);

        GluEventBus eventBus = eventBus(config);

        // With no connected bus, or with updates disabled, the build starts at once from the
        // parsed local config. The log source "APP-NO-EB" marks that path.
        if (!eventBus.isConnected() || disabled) {
            log.d("CONFIG.RECONFIGURE",
                    "sdk", "gluAds",
                    "source", "APP-NO-EB");

            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAdvertising(queuingAdvertising, activityGetter, config, rtConfig, timestamp);
                }
            }.start();

        } else {
            // Otherwise the subscribed handler requests a config with the computed timeout and
            // feeds the result to configReconfigure, which starts the build.
            ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN,
                    configReconfigure, stringifiedConfig).requestConfig(timeoutMs);
        }

        return queuingAdvertising;
    }

    /**
     * Any RuntimeException from the build destroys the queue before being rethrown, so callers
     * waiting on it are not left hanging.
     */
    private void doCreateQueuingAdvertising(QueuingAdvertising queuingAdvertising,
                                            Callable<Activity> activityGetter,
                                            Map<String, Object> originalConfig,
                                            Map<String, Object> userContext,
                                            long timestamp) {
        try {
            queuingAdvertising.delegateTo(
                    doCreateAdvertising(activityGetter, originalConfig, userContext, timestamp));
        } catch (RuntimeException e) {
            queuingAdvertising.destroy();
            throw Common.propagate(e);
        }
    }

    /**
     * Order matters here. The disable checks come first, then shared state is set up and privacy
     * callbacks are registered. Only after that is the AdvertisingImpl initialized and wrapped in
     * the proxy chain. Component handlers are not made here; privacyStatusConfigAction makes them
     * once a PrivacyStatus is applied.
     */
    private IAdvertising doCreateAdvertising(final Callable<Activity> activityGetter,
                                             final Map<String, Object> originalConfig,
                                             final Map<String, Object> userContext,
                                             final long timestamp) {
        // A config that disables the SDK gets a DummyAdvertising, so no context, networks or
        // event-bus subscription are created.
        boolean disabled = ConfigUtil.getBoolean(originalConfig, "csdk.disabled.gluAds");
        if (disabled) {
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        // Same fallback when the device API level is not supported; the SDK level is logged.
        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "gluAds","DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        }

        // Calls the activity getter here, so it must yield an Activity by the time this thread
        // runs.
        final Context context = Common.call(activityGetter).getApplicationContext();
        final boolean isTablet = DeviceUtil.isTablet(context);

        // These holders are shared with the privacy callback. KillSwitch receives the network
        // start futures, and CustomSettings carries the Tapjoy connect state from createTapjoy to
        // the offer-wall manager.
        final KillSwitch killSwitch = new KillSwitch();
        final DebugSettings debugSettings = new DebugSettings();
        debugSettings.isToastEnabled = ConfigUtil.getBoolean(
                configSdk(originalConfig), "debug.all");

        // Defaults to false, so call tracking stays on unless the SDK config turns it off.
        boolean disabledCallTracking = ConfigUtil.getBoolean(
                configSdk(originalConfig), "disabled.callTracking", false);
        if (disabledCallTracking) {
            GluAdsNativeBridge.disableCallTracking();
        }

        final CustomSettings customSettings = new CustomSettings();

        // Falls back to the dummy manager when the real broadcast manager is not supported on this
        // device.
        IBroadcastManger localBroadcastManager;
        if (GluBroadcastManager.isSupported()) {
            localBroadcastManager = GluBroadcastManager.getInstance(Common.call(activityGetter).getApplicationContext());
        } else {
            localBroadcastManager = DummyBroadcastManger.INSTANCE;
        }
        final AdvertisingImpl impl = new AdvertisingImpl(localBroadcastManager, context);

        // Privacy flags are read from the runtime config unless this is disabled.
        boolean usePrivacyFlagsInRTConfig = ConfigUtil.getBoolean(configSdk(originalConfig),
                "disabled.privacyFlagsInRTConfig", true);

        boolean ironSourceAsMediator = ConfigUtil.getBoolean(configSdk(originalConfig),
                "disabled.ironSourceAsMediator", false);

        final PrivacyStatus privacyStatus;
        // When this flag is false, the PrivacyStatus is built at once from the user context keys.
        // Missing keys mean no GDPR or CCPA, consent given, not under age, not teen, and an empty
        // user ID. When the flag is true, which is the default, the status stays null here.
        if (!usePrivacyFlagsInRTConfig) {
            boolean gdprApplies = ConfigUtil.getBoolean(userContext, "gdprApplies", false);
            boolean consented = ConfigUtil.getBoolean(userContext, "hasConsent", true);
            boolean ccpaApplies = ConfigUtil.getBoolean(userContext, "ccpaApplies", false);
            boolean ccpaOptOut = ConfigUtil.getBoolean(userContext, "ccpaOptOut", false);
            boolean underAgeUser = ConfigUtil.getBoolean(userContext, "underAgeUser", false);
            boolean teenUser = ConfigUtil.getBoolean(userContext, "teen", false);
            String uniqueUserIdentifier = ConfigUtil.getString(userContext, "userID", "");
            privacyStatus = new PrivacyStatus(gdprApplies, consented, ccpaApplies, ccpaOptOut, underAgeUser, teenUser, uniqueUserIdentifier);
        } else {
            privacyStatus = null;
        }

        final LoadingScreen loadingScreen = new LoadingScreen();

        // The loading screen is set up unless the offer-wall indicator is disabled.
        boolean disableOfferWallLoading = ConfigUtil.getBoolean(
                configSdk(originalConfig), "disabled.offerWallLoadingIndicator", false);
        if (!disableOfferWallLoading) {
            // A failure during setup is logged as an offer-wall config error and rethrown inside
            // the task, so it ends up in the FutureTask, which is never awaited here.
            FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        loadingScreen.initialize(activityGetter);
                        return null;
                    } catch (Throwable e) {
                        YLoggers.sdkConfigurationError(log, "offerWall", "l", "gluAds", "e", e);
                        throw e;
                    }
                }
            });
            // Setup touches the UI, so it runs on the UI thread while this build continues without
            // waiting.
            Common.runOnUIThread(task);
        }

        // The loading screen reaches onInit only when both the offer-wall indicator and the
        // in-app-message indicator are enabled.
        final boolean loadingIndicatorValid = !disableOfferWallLoading && !ConfigUtil.getBoolean(configSdk(originalConfig), "disabled.inAppMessageAdLoadingIndicator", false);
        final Map<String, Object> components = configComponents(originalConfig);

        // Builds all component handlers for a given PrivacyStatus, then swaps them into impl and
        // rewires the same proxies onto it. It is handed to the privacy update for each ad network
        // below.
        final IAction1<PrivacyStatus> privacyStatusConfigAction = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus privacyStatus) {
                // Reads the raw handler, not the effective one. Either "ironSource" or
                // "cloudXArbiter" on any component selects this stack.
                boolean useIronSourceStack = false;
                for (String componentType : componentTypes()) {
                    String componentHandler = ConfigUtil.getString(components, componentType);
                    if (usesLevelPlayStack(componentHandler)) {
                        useIronSourceStack = true;
                        break;
                    }
                }

                Map<String, IAdvertising> handlers = Common.createMap();

                // Within this stack, the mediation SDK starts first, then the arbiter if any
                // component still uses it, then Tapjoy. Tapjoy must come before the offer wall,
                // because createTapjoy assigns the connect state the offer-wall manager listens
                // to.
                if (useIronSourceStack) {
                    killSwitch.ironSourceEnabled = EAIronSource.createIronSource(
                            activityGetter, originalConfig, debugSettings.isToastEnabled, privacyStatus, impl, true);
                    if (usesCloudXArbiter(originalConfig)) {
                        EACloudX.createCloudX(activityGetter, originalConfig, privacyStatus, impl);
                    }

                    killSwitch.tapjoyEnabled = createTapjoy(activityGetter, originalConfig, userContext,
                            customSettings, debugSettings.isToastEnabled, privacyStatus, impl);

                    // The two creators below may throw IllegalConfigurationException. That would
                    // escape from this callback before setComponentHandlers runs.
                    IAdvertising interstitial = createInterstitialOrDie(activityGetter, originalConfig, killSwitch,
                            debugSettings, isTablet, customSettings, privacyStatus);
                    IAdvertising rewardedInterstitial = createRewardedInterstitialOrDie(activityGetter, originalConfig, userContext,
                            killSwitch, debugSettings, isTablet, customSettings, privacyStatus);
                    IAdvertising offerWall = createOfferWallOrDie(activityGetter, originalConfig, userContext,
                            killSwitch, debugSettings, isTablet, loadingScreen, customSettings);

                    putIfNotNull(handlers, "interstitial", interstitial);
                    putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitial);
                    putIfNotNull(handlers, "offerWall", offerWall);
                } else if (TextUtils.equals(ConfigUtil.getString(components, "offerWall"), "tapjoy")) {
                    // Only Tapjoy's offer wall is used; the other ad networks are marked as disabled.
                    IAction1<PrivacyStatus> noopPrivacyStatusAction = new IAction1<PrivacyStatus>() {
                        @Override
                        public void apply(PrivacyStatus privacyStatus) {
                        }
                    };

                    // This branch is taken only when the offer wall is "tapjoy" and no component
                    // uses the mediation stack. Every ad network is marked disabled with a no-op
                    // action, so none of them rebuilds the handlers.
                    for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
                        AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, network, "disabled", noopPrivacyStatusAction, impl);
                    }

                    killSwitch.tapjoyEnabled = createTapjoy(activityGetter, originalConfig, userContext,
                            customSettings, debugSettings.isToastEnabled, privacyStatus, impl);
                    putIfNotNull(handlers, "offerWall", createOfferWallOrDie(activityGetter, originalConfig, userContext,
                            killSwitch, debugSettings, isTablet, loadingScreen, customSettings));
                }

                // This native ad step runs for either branch, or when neither branch ran, as long
                // as it is not disabled and nativeAd is "anzu".
                boolean anzuDisabled = ConfigUtil.getBoolean(configDisabled(originalConfig), "anzu");
                if (!anzuDisabled && TextUtils.equals(ConfigUtil.getString(components, "nativeAd"), "anzu")) {
                    EAAnzu.createAnzu(activityGetter, originalConfig, customSettings,
                            debugSettings.isToastEnabled, privacyStatus, impl);
                    putIfNotNull(handlers, "nativeAd",
                            EAAnzu.createNativeAdManager(activityGetter, originalConfig, debugSettings.isToastEnabled));
                }

                // Replaces the empty initial map, then rewires listeners so that impl's listeners
                // cover the new handlers.
                impl.setComponentHandlers(handlers);
                impl.rewireListeners();

                // Creates the proxies only if doCreateAdvertising has not done so yet. Otherwise
                // the existing ones are re-inited on impl, and the head returned earlier stays
                // valid, so the result is ignored.
                if (mProxies == null) {
                    mProxies = createProxies(activityGetter, originalConfig, timestamp);
                }

                wireProxies(impl, mProxies);
            }
        };

        // Registers the action with each listed ad network under the "disabled" state. The
        // handlers are built whenever the action is applied with a PrivacyStatus.
        for (String network: Consts.SDK_ARRAY_AD_NETWORKS) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, network, "disabled", privacyStatusConfigAction, impl);
        }

        // Marks cloudX as "disabled" with no action when any component still resolves to the
        // arbiter.
        if (usesCloudXArbiter(originalConfig)) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "cloudX", "disabled", null, impl);
        }

        // impl begins with an empty handler map, so the logged handler set is empty at this point,
        // and components appear only after the privacy callback runs.
        Map<String, IAdvertising> initialHandlers = Common.createMap();
        impl.setComponentHandlers(initialHandlers);
        YLoggers.sdkConfiguration(log, "gluAds", "handlers", initialHandlers.keySet());

        String rewardedInterstitialHandler = ConfigUtil.getString(configComponents(originalConfig), "rewardedInterstitial");
        // The rewards config follows the rewarded handler's namespace. "cloudXArbiter" reads
        // "ironSource.rewards", and a missing handler concatenates to "null.rewards". An empty map
        // is the default.
        String rewardedInterstitialRewardsConfigKey = mediationConfigNamespace(rewardedInterstitialHandler) + ".rewards";
        final Map<String, Object> rewardsConfig = ConfigUtil.getMap(configSdk(originalConfig),
                rewardedInterstitialRewardsConfigKey, Collections.<String, Object>emptyMap());

        final Map<String, Object> rulesConfig = ConfigUtil.getMap(configSdk(originalConfig),
                "frequency", Collections.<String, Object>emptyMap());

        // The handler subscribes to the same bus choice as createAdvertising, so with the bus
        // disabled it is attached to the disconnected bus.
        final GluAdsEventHandler eventHandler = GluAdsEventHandler.subscribe(
                eventBus(originalConfig), GluEventBus.GLOBAL_TOKEN, impl);

        // Both features default to on and are turned off only by their disabled keys.
        if (!ConfigUtil.getBoolean(originalConfig, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false)) {
            eventHandler.enableAutoRulesTagFetchOnShow();
        }
        if (!ConfigUtil.getBoolean(originalConfig, "csdk.gluAds.disabled.xpv2ImpressionMapping", false)) {
            eventHandler.enableImpressionMapping();
        }

        // The first runnable sends the init event, then the rewards and rules configs as JSON. The
        // second forwards destruction to the event handler. When impl runs them is decided by
        // AdvertisingImpl.
        impl.initialize(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onInit("8.5.1-cloudx-8e5a9d4", loadingIndicatorValid ? loadingScreen : null);
                        eventHandler.requestRewardConfig(JsonUtil.toJson(rewardsConfig));
                        eventHandler.requestRulesConfig(JsonUtil.toJson(rulesConfig), null);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onDestroy();
                    }
                },
                eventHandler
        );

        // Pushes the status built from the user context. With the default flag, the status stays
        // null and nothing is pushed here.
        if (!usePrivacyFlagsInRTConfig) {
            impl.internal_updatePrivacyStatus(privacyStatus);
        }

        // Defaults to true, so the user identifier from the runtime context is applied only when
        // this key is explicitly false and the identifier is present.
        boolean disableSetUIDFromRTConf = ConfigUtil.getBoolean(originalConfig,
                "csdk.gluAds.disabled.setUIDFromRTConf", true);
        String strUID = ConfigUtil.getString(userContext, "userIdentifier");
        if (!disableSetUIDFromRTConf && strUID != null) {
            impl.setUserIdentifier(strUID, null);
        }

        // Gems data is forwarded whenever the runtime context has it, with no config switch.
        String strGemsData = ConfigUtil.getString(userContext, "gemsData");
        if (strGemsData != null) {
            impl.internal_setGemsData(strGemsData, null);
        }

        if (mProxies == null) {
            mProxies = createProxies(activityGetter, originalConfig, timestamp);
        }

        // Returns the head proxy, which the queue then delegates to. With the current single
        // proxy, that is the SuppressionRulesProxy wrapping impl.
        return wireProxies(impl, mProxies);
    }

    /**
     * Returns null when no privacy status is given, when no handler is configured, or when the
     * handler is unsupported. It throws only when the chosen handler's ironSource switch is
     * disabled for interstitials.
     */
    private IAdvertising createInterstitialOrDie(Callable<Activity> activityGetter, Map<String, Object> originalConfig, KillSwitch killSwitch, DebugSettings debugSettings,
                                                 boolean isTablet, CustomSettings customSettings, PrivacyStatus privacyStatus) {

        if (privacyStatus == null) {
            log.d("Can't create Interstitial component since the privacy status is null");
            return null;
        }

        String componentType = "interstitial";
        // Uses the effective handler, so a disabled cloudX has already been turned into
        // "ironSource" here.
        String type = effectiveComponentHandler(originalConfig, componentType);

        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, componentType, "enabled", false);

            return null;
        }

        if (TextUtils.equals(type, "ironSource")) {
            if (isComponentDisabled(originalConfig, "ironSource", componentType)) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }

            YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "v", type);

            return EAIronSource.createIronSourceInterstitialManager(activityGetter, originalConfig, isTablet);
        }

        // The arbiter path is gated on the ironSource switches, not cloudX ones, because a
        // disabled cloudX never reaches this branch.
        if (TextUtils.equals(type, "cloudXArbiter")) {
            if (isComponentDisabled(originalConfig, "ironSource", componentType)) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }

            YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "v", type);

            return EACloudX.createArbiterInterstitialManager(activityGetter, originalConfig, isTablet);
        }

        // An unknown handler is logged as unsupported and skipped, rather than failing like the
        // offer wall does.
        YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "i", "unsupportedType", "v", type);

        return null;
    }

    /**
     * Same rules as the interstitial creator, applied to the "rewardedInterstitial" key and to the
     * rewarded managers.
     */
    private IAdvertising createRewardedInterstitialOrDie(Callable<Activity> activityGetter, Map<String, Object> originalConfig, Map<String, Object> userContext,  KillSwitch killSwitch,
                                                         DebugSettings debugSettings, boolean isTablet, CustomSettings customSettings, PrivacyStatus privacyStatus) {

        if (privacyStatus == null) {
            log.d("Can't create rewarded interstitial component since the privacy status is null");
            return null;
        }

        String componentType = "rewardedInterstitial";
        String type = effectiveComponentHandler(originalConfig, componentType);

        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, componentType, "enabled", false);

            return null;
        }

        if (TextUtils.equals(type, "ironSource")) {
            if (isComponentDisabled(originalConfig, "ironSource", componentType)) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }

            YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "v", type);

            return EAIronSource.createIronSourceRewardedInterstitialManager(activityGetter, originalConfig, isTablet);
        }

        if (TextUtils.equals(type, "cloudXArbiter")) {
            if (isComponentDisabled(originalConfig, "ironSource", componentType)) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }

            YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "v", type);

            return EACloudX.createArbiterRewardedInterstitialManager(activityGetter, originalConfig, isTablet);
        }

        YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "i", "unsupportedType", "v", type);

        return null;
    }

    /**
     * No privacy status is needed here. A missing handler, or Tapjoy disabled via "tapjoy" or
     * "tapjoyOfferWall", gives null. An unknown handler throws.
     */
    private IAdvertising createOfferWallOrDie(Callable<Activity> activityGetter, Map<String, Object> originalConfig, Map<String, Object> userContext,  KillSwitch killSwitch,
                                              DebugSettings debugSettings, boolean isTablet, LoadingScreen loadingScreen, CustomSettings customSettings) {

        String componentType = "offerWall";
        String type = ConfigUtil.getString(configComponents(originalConfig), componentType);

        if (TextUtils.isEmpty(type) ||
                isComponentDisabled(originalConfig, "tapjoy", componentType)) {
            YLoggers.componentConfiguration(log, componentType, "enabled", false);

            return null;
        }

        // All three accepted values build the same Tapjoy-backed manager.
        if (TextUtils.equals(type, "tapjoy") ||
                TextUtils.equals(type, "moPub") ||
                TextUtils.equals(type, "fyber")) {
            YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "v", type);

            return createTapjoyOfferWallManager(activityGetter, originalConfig, userContext, loadingScreen, isTablet, customSettings);
        }

        // An unsupported value is logged as an error and thrown, which aborts the privacy callback
        // that called this.
        YLoggers.componentConfigurationError(log, componentType, "l", "gluAds", "e","unsupportedType", "v", type);

        throw new IllegalConfigurationException("Unsupported offerWall type: " + type + ".");
    }

    /**
     * Never builds a handler. An empty value is logged as disabled, and anything else as
     * unsupported, and both return null.
     */
    private IAdvertising createBannerOrDie(Callable<Activity> activityGetter, Map<String, Object> originalConfig, Map<String, Object> userContext, KillSwitch killSwitch,
                                           DebugSettings debugSettings, boolean isTablet, CustomSettings customSettings) {

        String componentType = "banner";
        String type = ConfigUtil.getString(configComponents(originalConfig), componentType);

        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, componentType, "enabled", false);

            return null;
        }

        YLoggers.componentConfiguration(log, componentType, "l", "gluAds", "i", "unsupportedType", "v", type);

        return null;
    }

    private IAdvertising createTapjoyOfferWallManager(Callable<Activity> activityGetter,
                                                      Map<String, Object> originalConfig, Map<String, Object> userContext,
                                                      LoadingScreen loadingScreen, boolean isTablet, CustomSettings customSettings) {
        // On unsupported API levels, a DummyAdvertising stands in for the offer wall.
        if (!AdvertisingUtil.isAPIEnabled()) {
            return new DummyAdvertising();
        }

        String offerWallPlacementMappingKey = "tapjoy.offerWallPlacementMapping";
        // Picks the tablet or phone variant of the placement mapping. An empty or missing mapping
        // is a configuration error.
        Map<String, Object> placementMappingsConfig = ConfigUtil.getConfigMapVariant(configSdk(originalConfig), offerWallPlacementMappingKey, isTablet, null);

        if(Common.isEmpty(placementMappingsConfig)) {
            throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
        }

        Map<String, String> placementMappings = Common.mapSSFromConfig(placementMappingsConfig);
        // The "*" entry is taken out as the default placement, which is null when absent, so only
        // explicit placements stay in the map.
        String defaultPlacement = placementMappings.remove("*");
        TapjoyOfferWallManager manager = new TapjoyOfferWallManager(activityGetter, placementMappings, defaultPlacement, loadingScreen);
        // The manager listens to the connect state set up by createTapjoy. Listening fails with a
        // null pointer if createTapjoy has not run first. The state drops the listener when the
        // connect attempt finishes.
        customSettings.tapjoyConnectState.setListener(manager);
        return manager;
    }

    /**
     * Returns a Future that completes with "tapjoy" on success or when no SDK key is set. It fails
     * on connect failure, and it is already failed when Tapjoy or the API is disabled.
     */
    private Future<?> createTapjoy(final Callable<Activity> activityGetter, Map<String, Object> originalConfig, Map<String, Object> userContext,
                                   final CustomSettings customSettings,
                                   final boolean isDebug,
                                   final PrivacyStatus privacyStatus,
                                   final AdvertisingImpl impl) {
        log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());

        Map<String, Object> config = configDisabled(originalConfig);
        final String sdkKey = ConfigUtil.getString(configSdk(originalConfig), "tapjoy.sdkKey");

        final Activity activity = Common.call(activityGetter);
        // A fresh connect state is assigned before the disable checks, so the offer-wall manager
        // always has a state object to attach to.
        customSettings.tapjoyConnectState = new TapjoyConnectState();
        // Disabled or unsupported Tapjoy is reported as "disabled" to the privacy tracking, and no
        // privacy action or connect is set up.
        if (ConfigUtil.getBoolean(config, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, impl);
            return disabledFuture();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, impl);
            return disabledFuture();
        }

        // Marks Tapjoy as started, then registers a privacy action that maps each PrivacyStatus
        // onto Tapjoy's privacy policy.
        impl.updatePrivacyStage("tapjoy", "started");
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus privacyStatus) {
                TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();

                log.d("ADS.CONSENT", "tapjoy","No getter provided by the SDK.");
                // Consent is always written. GDPR is only ever set to true here, never reset to
                // false.
                privacyPolicy.setUserConsent(privacyStatus.hasConsent ? TJStatus.TRUE : TJStatus.FALSE);

                if (privacyStatus.gdprApplies) {
                    log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                    privacyPolicy.setSubjectToGDPR(TJStatus.TRUE);
                }

                // CCPA (US PRIVACY) support.
                if (privacyStatus.ccpaApplies) {
                    // Uses IAB US Privacy strings: version "1", notice "Y", opt-out "Y" or "N",
                    // and "-" for the agreement field. Example: opted out gives "1YY-" and not
                    // opted out gives "1YN-". When CCPA does not apply, it sends "1---".
                    privacyPolicy.setUSPrivacy(privacyStatus.ccpaOptOut ? CONSENT_YES + "YY" + "-" :
                            CONSENT_YES + "YN" + "-");
                    if (isDebug) {
                        log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                    }
                } else {
                    privacyPolicy.setUSPrivacy(CONSENT_YES + "--" + "-");
                }

                // COPPA support.
                privacyPolicy.setBelowConsentAge(privacyStatus.underAgeUser ? TJStatus.TRUE : TJStatus.FALSE);
                // Advertising-ID opt-out covers teens as well as users below consent age.
                Tapjoy.optOutAdvertisingID(activity, privacyStatus.underAgeUser || privacyStatus.teenUser);
            }
        }, impl);

        final Futures.SettableFuture<String> future = Futures.settable();

        // With no SDK key, the future succeeds at once and Tapjoy is never connected, so the
        // connect state stays false.
        if (TextUtils.isEmpty(sdkKey)) {
            future.set("tapjoy");
        } else {
            // Log level follows the debug toast setting: DEBUG when it is on, INFO otherwise.
            final Hashtable<String, Comparable> connectFlags = new Hashtable<String, Comparable>();
            if (isDebug) {
                connectFlags.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.DEBUG);
            } else {
                connectFlags.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.INFO);
            }

            // Connecting runs on the UI thread, and the state is set to connecting before the
            // call.
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    customSettings.tapjoyConnectState.set(true);
                    Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", true);
                            // The future completes before the session starts. Waiters on
                            // killSwitch.tapjoyEnabled may therefore proceed while activity and
                            // session setup is still running.
                            future.set("tapjoy");

                            if (isDebug) {
                                Tapjoy.setLoggingLevel(TJLogLevel.DEBUG);
                            }
                            Tapjoy.setActivity(activity);
                            Tapjoy.startSession();

                            log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);

                            // Both outcomes clear the connecting flag and drop the offer-wall
                            // listener, so each listener gets at most one connect result.
                            customSettings.tapjoyConnectState.set(false);
                            customSettings.tapjoyConnectState.setListener(null);
                        }

                        @Override
                        public void onConnectFailure(int code, String message) {
                            // The failure carries the Tapjoy code and message, is logged, and
                            // fails the returned future.
                            Exception exception = new Exception("Tapjoy SDK is not initialized. code=" + code + ", m=" + message);
                            YLoggers.sdkConfigurationError(log, "tapjoy", "l", "gluAds", "e", exception);
                            future.setException(exception);
                            log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false, "tj-c", code, "tj-m", message);

                            customSettings.tapjoyConnectState.set(false);
                            customSettings.tapjoyConnectState.setListener(null);
                        }
                    });
                }
            });
        }

        return future;
    }
}
