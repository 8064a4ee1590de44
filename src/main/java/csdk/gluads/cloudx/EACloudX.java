/*
 * Wires the CloudX SDK into the ads layer and builds arbiter managers that pit a LevelPlay ad
 * source against an optional CloudX one. createCloudX decides whether CloudX may run: the config
 * must enable it and the user must not be underage or teen. It then pushes privacy settings and
 * starts SDK initialization. It sets the static started flag that both manager builders later read
 * through isCloudXLegUsable, so createCloudX must run first for a CloudX leg to be added. The age
 * flag is shared with a privacy callback that can change it after startup. Each builder reads the
 * disabled and sdk config maps, adds a LevelPlay source unless ironSource is disabled, and appends
 * a CloudX source only when its leg is usable.
 */
package csdk.gluads.cloudx;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXInitializationConfiguration;
import io.cloudx.sdk.CloudXInitializationListener;
import io.cloudx.sdk.CloudXLogLevel;
import io.cloudx.sdk.CloudXSdkConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EACloudX {

    private static final YLogger log = YLoggerFactory.getLogger(EACloudX.class);

    /**
     * True while the latest known privacy status marks the user underage or teen. Set from the
     * createCloudX argument and then overwritten by each privacy callback.
     */
    private static volatile boolean sAgeRestricted;
    /**
     * Only ever set to true in this class, and set before initialization completes.
     * isCloudXLegUsable refuses the CloudX leg while it is still false.
     */
    private static volatile boolean sSdkStarted;

    static boolean isAgeRestricted() {
        return sAgeRestricted;
    }

    /**
     * Returns a disabled future when the config turns CloudX off or the user is underage or teen.
     * Otherwise it returns an already-successful future right after requesting initialization,
     * without waiting for the SDK callback. Completion is reported separately as a sdkInitialized
     * placement event.
     */
    public static Future<?> createCloudX(
            final Callable<Activity> activityProvider,
            final Map<String, Object> configMap,
            PrivacyStatus privacyStatus,
            final AdvertisingImpl impl) {

        // Evaluate if under age user, will disable sdk if yes
        sAgeRestricted = privacyStatus != null && (privacyStatus.underAgeUser || privacyStatus.teenUser);

        final CloudXConfig cloudXConfig = CloudXConfig.fromConfig(configMap);
        // This check runs before the privacy callback is registered, so a disabled config leaves
        // CloudX without any privacy updates.
        if (!cloudXConfig.isCloudXLegEnabled()) {
            YLoggers.sdkConfiguration(log, "cloudX", "l", "gluAds", "enabled", false,
                    "v", cloudXConfig.disabledReason());
            return GluAdsFactory.disabledFuture();
        }

        Activity activity = Common.call(activityProvider);
        // Registers a callback that runs on each privacy update. It recomputes the age flag and
        // reapplies consent and do-not-sell, so the CloudX settings follow later changes.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "cloudX", "added",
                new IAction1<PrivacyStatus>() {
                    @Override
                    public void apply(PrivacyStatus privacyStatus) {

                        // Current age restricted status of CloudX
                        boolean restricted = privacyStatus.underAgeUser || privacyStatus.teenUser;
                        // The logged enabled value is true only when the new status is
                        // unrestricted and the SDK was already started. For example, a teen flag
                        // clearing after startup logs enabled=true, while the same change before
                        // startup logs false.
                        if (restricted != sAgeRestricted) {

                            // Log whenever the age restricted status changes
                            YLoggers.sdkConfiguration(log, "cloudX", "l", "gluAds", "enabled",
                                    !restricted && sSdkStarted, "v", "underage or teen changed");
                        }
                        sAgeRestricted = restricted; // Set new age restricted status

                        // Apply PrivacyStatus to CloudX
                        applyPrivacyStatus(privacyStatus);
                    }
                }, impl);

        // Reads the shared flag, which the callback registered above may already have changed from
        // the value computed from the privacy status argument.
        if (sAgeRestricted) {
            // CloudX is disabled for underage or teen users
            YLoggers.sdkConfiguration(log, "cloudX", "l", "gluAds", "enabled", false,
                    "v", "underage or teen");
            return GluAdsFactory.disabledFuture();
        }

        // Log level is only raised here when verbose logging is on; it is never lowered.
        if (cloudXConfig.verboseLogging) {
            CloudX.setMinLogLevel(CloudXLogLevel.VERBOSE);
        }

        // Last chance to Apply PrivacyStatus to CloudX
        applyPrivacyStatus(privacyStatus);

        // When CloudX is already initialized, no sdkInitialized event is posted from here; the
        // method only marks the SDK started and reports success.
        if (CloudX.isInitialized()) {

            sSdkStarted = true;

            log.d("SDK.VERSION", "cloudX", CloudX.getVersion(), "m", "Already initialized");
            return Futures.successful("cloudX");

        } else {

            // Marked started before initialize is called, so isCloudXLegUsable accepts the CloudX
            // leg while initialization is still pending and also after it fails.
            sSdkStarted = true;

            CloudX.initialize(activity.getApplicationContext(),
                    CloudXInitializationConfiguration.builder(cloudXConfig.appKey)
                            .build(), new CloudXInitializationListener() {
                        @Override
                        public void onInitialized(CloudXSdkConfiguration sdkConfiguration) {

                            // Posts a sdkInitialized placement event through impl, with placement
                            // "*" and mediationNetwork=cloudX in its data map.
                            Map<String, Object> data = Common.createMap();
                            data.put("mediationNetwork", "cloudX");
                            impl.onPlacementEvent(
                                    new PlacementEvent("cloudX", "*",
                                            "sdkInitialized",
                                            null, data));
                        }

                        @Override
                        public void onInitializationFailed(CloudXError e) {
                            // Failure is only logged: sSdkStarted stays true and the future
                            // already returned stays successful.
                            YLoggers.sdkConfigurationError(log, "cloudX", "l", "gluAds",
                                    "e", e.getFormattedMessage());
                        }
                    });

            log.d("SDK.VERSION", "cloudX", CloudX.getVersion());
            YLoggers.sdkConfiguration(log, "cloudX", "l", "gluAds", "enabled", true);

            return Futures.successful("cloudX");
        }
    }

    /**
     * Consent is set when GDPR applies or CCPA does not, and do-not-sell only when CCPA applies.
     * For example, gdprApplies=false with ccpaApplies=true sets only do-not-sell, while both true
     * sets both. A null status changes nothing.
     */
    private static void applyPrivacyStatus(PrivacyStatus privacyStatus) {

        if (privacyStatus != null) {
            // Apply GDPR consent status to CloudX
            if (privacyStatus.gdprApplies || !privacyStatus.ccpaApplies) {
                CloudX.setHasUserConsent(privacyStatus.hasConsent);
            }

            // Apply CCPA do not sell to CloudX
            if (privacyStatus.ccpaApplies) {
                CloudX.setDoNotSell(privacyStatus.ccpaOptOut);
            }
        }
    }

    /**
     * Checks three things in order: that the config enables the leg (this case is not logged),
     * that createCloudX started the SDK, and that the format has an ad unit id. adFormat is both
     * the lookup key for the id and the logged type.
     */
    private static boolean isCloudXLegUsable(CloudXConfig cloudXConfig, String adFormat) {
        if (!cloudXConfig.isCloudXLegEnabled()) {

            return false;
        }

        if (!sSdkStarted) {
            YLoggers.sdkConfiguration(log, "cloudX", "l", "gluAds", "enabled", false,
                    "t", adFormat, "v", "sdkNotStarted");
            return false;
        }

        if (TextUtils.isEmpty(cloudXConfig.adUnitId(adFormat))) {
            YLoggers.sdkConfiguration(log, "cloudX", "l", "gluAds", "enabled", false,
                    "t", adFormat, "v", "noAdUnitId");
            return false;
        }

        return true;
    }

    /**
     * Returns DummyAdvertising when ironSource is disabled in the disabled config, even if CloudX
     * is usable, so neither leg runs in that case.
     */
    public static IAdvertising createArbiterInterstitialManager(
            final Callable<Activity> activityCallable,
            final Map<String, Object> initialConfig,
            boolean isShowInBackgroundAllowed) {

        Map<String, Object> configDisabled = ConfigUtil.configDisabled(initialConfig);
        if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
            YLoggers.sdkConfiguration(log, "cloudXArbiter", "l", "gluAds", "enabled", false,
                    "v", "IronSource is disabled");
            return new DummyAdvertising();
        }

        CloudXConfig cloudXConfig = CloudXConfig.fromConfig(initialConfig);
        boolean isCloudXLegUsable = isCloudXLegUsable(cloudXConfig, "interstitial");

        // Logged even when the CloudX leg is off; the off field carries the config's disabled
        // reason.
        YLoggers.sdkConfiguration(log, "cloudX",
                "l", "gluAds", "enabled", true,
                "cloudX", isCloudXLegUsable ? Boolean.TRUE : Boolean.FALSE,
                "off", cloudXConfig.disabledReason(),
                "forceWinner", cloudXConfig.forceWinner);

        Map<String, Object> configSdk = ConfigUtil.configSdk(initialConfig);

        // The placement mapping can vary with isShowInBackgroundAllowed through
        // getConfigMapVariant, and it defaults to null when absent.
        Map<String, String> ironSourcePlacementMapping = Common.mapSSFromConfig(
                ConfigUtil.getConfigMapVariant(configSdk,
                        "ironSource.interstitialPlacementMapping",
                        isShowInBackgroundAllowed,
                        null));

        // The ad unit id defaults to an empty string when the key is absent.
        String ironSourceAdUnitId = ConfigUtil.getString(configSdk,
                "ironSource.interstitialAdUnitId", "");
        Map<String, Object> frequencyConfig = ConfigUtil.getMap(configSdk,
                "frequency", null);
        // Read from the disabled config map, not the sdk map, and false when absent.
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(configDisabled,
                "isLoadedIgnoreFrequencyCapping", false);

        Activity mainActivity = Common.call(activityCallable);

        // The LevelPlay source always comes first. The CloudX source is appended only when its leg
        // is usable, so the manager may receive a single source.
        List<IArbiterAdSource> sources = new ArrayList<>();
        sources.add(new LevelPlayInterstitialAdSource(mainActivity, ironSourceAdUnitId,
                ConfigUtil.shouldSendImpressionData(configDisabled)));
        if (isCloudXLegUsable) {
            sources.add(new CloudXInterstitialAdSource(mainActivity, cloudXConfig.interstitialAdUnitId,
                    ConfigUtil.shouldSendImpressionData(configDisabled)));
        }

        return new ArbiterInterstitialManager(mainActivity, sources,
                ironSourcePlacementMapping,
                frequencyConfig,
                isLoadedIgnoreFrequencyCapping, cloudXConfig);
    }

    /**
     * Rewarded variant of the interstitial builder. Like it, it reads the whole "frequency" map, and
     * the reward separator defaults to ",".
     */
    public static IAdvertising createArbiterRewardedInterstitialManager(
            final Callable<Activity> activityCallable,
            final Map<String, Object> initialConfig,
            boolean isShowInBackgroundAllowed) {

        Map<String, Object> configDisabled = ConfigUtil.configDisabled(initialConfig);
        // Applies the same ironSource guard as the interstitial builder and returns a
        // DummyAdvertising.
        if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
            YLoggers.sdkConfiguration(log, "cloudXArbiter", "l", "gluAds", "enabled", false,
                    "v", "IronSource is disabled");
            return new DummyAdvertising();
        }

        CloudXConfig cloudXConfig = CloudXConfig.fromConfig(initialConfig);
        boolean isCloudXLegUsable = isCloudXLegUsable(cloudXConfig, "rewardedInterstitial");

        YLoggers.sdkConfiguration(log, "cloudX",
                "l", "gluAds", "enabled", true,
                "t", "rewardedInterstitial",
                "cloudX", isCloudXLegUsable ? Boolean.TRUE : Boolean.FALSE,
                "off", cloudXConfig.disabledReason(),
                "forceWinner", cloudXConfig.forceWinner);

        Map<String, Object> configSdk = ConfigUtil.configSdk(initialConfig);

        Map<String, String> ironSourcePlacementMapping = Common.mapSSFromConfig(
                ConfigUtil.getConfigMapVariant(configSdk,
                        "ironSource.rewardedInterstitialPlacementMapping",
                        isShowInBackgroundAllowed,
                        null));

        Map<String, Object> frequencyCapping = ConfigUtil.getMap(configSdk,
                "frequency", null);
        String placementRewardSeparator = ConfigUtil.getString(configSdk,
                "ironSource.placementRewardSeparator", ",");
        String ironSourceAdUnitId = ConfigUtil.getString(configSdk,
                "ironSource.rewardedInsterstitialAdUnitId", "");

        // The rewards map is read from ironSource.rewards with no default argument; it and the
        // separator are handed to ArbiterRVManager.
        Map<String, Object> rewards = ConfigUtil.getMap(
                configSdk,
                "ironSource.rewards");

        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(configDisabled,
                "isLoadedIgnoreFrequencyCapping", false);
        // Like isLoadedIgnoreFrequencyCapping, this is read from the disabled config with false as
        // the default; only the rewarded manager takes it.
        boolean globalFrequencyCapping = ConfigUtil.getBoolean(configDisabled,
                "globalFrequencyCapping", false);

        Activity mainActivity = Common.call(activityCallable);

        // Keeps the same ordering as the interstitial builder: the LevelPlay rewarded source
        // first, then the CloudX rewarded source only when usable.
        List<IArbiterAdSource> sources = new ArrayList<>();
        sources.add(new LevelPlayRewardedAdSource(mainActivity, ironSourceAdUnitId,
                ConfigUtil.shouldSendImpressionData(configDisabled)));
        if (isCloudXLegUsable) {
            sources.add(new CloudXRewardedAdSource(mainActivity, cloudXConfig.rewardedAdUnitId,
                    ConfigUtil.shouldSendImpressionData(configDisabled)));
        }

        return new ArbiterRVManager(mainActivity, sources,
                ironSourcePlacementMapping,
                frequencyCapping,
                placementRewardSeparator,
                rewards,
                isLoadedIgnoreFrequencyCapping,
                globalFrequencyCapping,
                cloudXConfig);
    }
}
