/*
 * Starts IronSource through LevelPlay and builds its interstitial and rewarded managers.
 * createIronSource first checks the kill switch and the device API level. It then records and
 * broadcasts privacy stages for ironSource and, when mediating, for the other ad networks, applies
 * any known privacy status, and starts LevelPlay. The future it returns is completed by
 * LevelPlay's init callback. The manager factories reuse the CloudX arbiter managers, passing a
 * copy of the config with the CloudX leg switched off.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayInitListener;

import csdk.gluads.Consts;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.cloudx.EACloudX;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * IronSource, through LevelPlay: starts the SDK with the player's privacy status and builds the
 * interstitial and rewarded managers over the LevelPlay leg alone.
 */
public class EAIronSource {
    private static final YLogger log = YLoggerFactory.getLogger(EAIronSource.class);

    /**
     * Starts LevelPlay with the app key "ironSource.appKey" and registers its privacy stage. As
     * mediator, LevelPlay applies the privacy status to the networks it mediates, so they are
     * registered as added with nothing of their own to apply. The future succeeds once LevelPlay
     * has started.
     */
    public static Future<?> createIronSource(Callable<Activity> activityGetter, Map<String, Object> config, boolean debug,
                                             PrivacyStatus privacyStatus, AdvertisingImpl impl, boolean asMediator) {
        // Common.call turns any exception from the getter into a RuntimeException, so a failing
        // getter aborts before any stage is recorded.
        Activity activity = Common.call(activityGetter);
        // The switch is "ironSource" in the "csdk.gluAds.disabled" section, spelled flat or
        // nested, and it counts as on when it is true, a nonzero number or the string "true". An
        // API level below Consts.SDK_MIN_API disables the SDK the same way.
        if (ConfigUtil.getBoolean(ConfigUtil.configDisabled(config), "ironSource") || !AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        // Maps a privacy status onto LevelPlay: consent as given, and is_child_directed from the
        // under-age flag. do_not_sell is "true" only when CCPA applies and the user opted out;
        // CCPA applying without an opt-out gives "false".
        IAction1<PrivacyStatus> privacyApplier = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus status) {
                LevelPlay.setConsent(status.hasConsent);
                LevelPlay.setMetaData("do_not_sell", Collections.singletonList(String.valueOf(status.ccpaApplies && status.ccpaOptOut)));
                LevelPlay.setMetaData("is_child_directed", Collections.singletonList(String.valueOf(status.underAgeUser)));
            }
        };
        impl.updatePrivacyStage("ironSource", "started");
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "added", privacyApplier, impl);
        if (asMediator) {
            IAction1<PrivacyStatus> appliedByLevelPlay = new IAction1<PrivacyStatus>() {
                @Override
                public void apply(PrivacyStatus status) {
                }
            };
            // Each broadcast here names a different sdk, so where the broadcast manager is
            // supported, an AdsSubscriber counts each one as a distinct network toward its
            // expected total.
            for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
                if (!network.equals("ironSource") && !network.equals("tapjoy")) {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, network, "added", appliedByLevelPlay, impl);
                }
            }
        }
        // With no status yet, nothing reaches LevelPlay here; the applier has only been recorded
        // with the stage.
        if (privacyStatus != null) {
            privacyApplier.apply(privacyStatus);
        }

        // Completed from LevelPlay's callback, with "ironSource" on success, or on failure with an
        // IllegalStateException carrying LevelPlay's error text.
        final Futures.SettableFuture<String> started = Futures.settable();
        LevelPlay.init(activity.getApplicationContext(), ConfigUtil.getString(ConfigUtil.configSdk(config), "ironSource.appKey"),
                new LevelPlayInitListener() {
                    @Override
                    public void onInitSuccess() {
                        YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true, "debug", debug);
                        started.set("ironSource");
                    }

                    @Override
                    public void onInitFailed(String error) {
                        YLoggers.sdkConfigurationError(log, "ironSource", "l", "gluAds", "e", error);
                        started.setException(new IllegalStateException("LevelPlay did not start: " + error));
                    }
                });
        return started;
    }

    public static IAdvertising createIronSourceInterstitialManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean isTablet) {
        return EACloudX.createArbiterInterstitialManager(activityGetter, withoutCloudX(config), isTablet);
    }

    public static IAdvertising createIronSourceRewardedInterstitialManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean isTablet) {
        return EACloudX.createArbiterRewardedInterstitialManager(activityGetter, withoutCloudX(config), isTablet);
    }

    /**
     * The config with the CloudX leg off, so the arbiter managers hold the LevelPlay leg alone.
     */
    private static Map<String, Object> withoutCloudX(Map<String, Object> config) {
        // The copy keeps CloudX on in the caller's config, and a null config gives a map holding
        // only this flag. Flat entries are put after the nested map, so this flag wins: read
        // through ConfigUtil.configDisabled, {"csdk": {"gluAds": {"disabled": {"cloudX": false}}}}
        // plus this entry yields cloudX true.
        Map<String, Object> levelPlayOnly = Common.shallowClone(config);
        levelPlayOnly.put("csdk.gluAds.disabled.cloudX", true);
        return levelPlayOnly;
    }

    public static void setAdQualityUserID(String userId) {
        // A null or empty id makes no call to IronSourceAdQuality.
        if (!TextUtils.isEmpty(userId)) {
            IronSourceAdQuality.getInstance().setUserId(userId);
        }
    }
}
