package csdk.gluads.cloudx;

import android.text.TextUtils;

import csdk.gluads.util.ConfigUtil;

import java.util.Map;

/**
 * CloudX arbiter configuration, read from the {@code sdk} config ({@code cloudX.*}) and the
 * {@code disabled} config ({@code cloudX}).
 *
 * <p>The CloudX leg is enabled ({@code isCloudXLegEnabled}) only when it is not disabled and the
 * app key is present.
 */
public class CloudXConfig {

    // Arbitration selection, used for testing: which sub-SDK the arbiter must pick.

    /** No override - the arbiter picks the winner (the default). */
    public static final String WINNER_AUTO = "auto";

    /** Force the CloudX source. */
    public static final String WINNER_CLOUDX = "cloudX";

    /** Force the ironSource source. */
    public static final String WINNER_IRONSOURCE = "ironSource";

    /** master CloudX toggle from the config {@code disabled.cloudX} */
    public final boolean disabled;

    /** from the config {@code sdk.cloudX.appKey}, {@code "" } means not set */
    public final String appKey;

    /** from the config {@code sdk.cloudX.interstitialAdUnitId}, {@code ""} means not set */
    public final String interstitialAdUnitId;

    /**
     * from the config {@code sdk.cloudX.rewardedAdUnitId}, {@code ""} means not set.
     * Used for the {@code rewardedInterstitial} type.
     */
    public final String rewardedAdUnitId;

    /**
     * QA-only arbitration override from the config {@code sdk.cloudX.qa.forceWinner}: {@link #WINNER_AUTO} (default)
     * or the platform name of the source the arbiter must select, e.g. {@link #WINNER_CLOUDX} / {@link #WINNER_IRONSOURCE}.
     */
    public final String forceWinner;

    /** QA-only verbose CloudX logging from the config {@code sdk.cloudX.qa.verboseLogging} */
    public final boolean verboseLogging;

    /**
     * Private, so instances come only from fromConfig.
     */
    private CloudXConfig(boolean disabled, String appKey, String interstitialAdUnitId, String rewardedAdUnitId,
            boolean verboseLogging, String forceWinner) {
        this.disabled = disabled;
        this.appKey = appKey;
        this.interstitialAdUnitId = interstitialAdUnitId;
        this.rewardedAdUnitId = rewardedAdUnitId;
        this.verboseLogging = verboseLogging;
        this.forceWinner = forceWinner;
    }

    public static CloudXConfig fromConfig(Map<String, Object> gemsConfig) {
        Map<String, Object> sdkConfig = ConfigUtil.configSdk(gemsConfig);
        Map<String, Object> disabledConfig = ConfigUtil.configDisabled(gemsConfig);
        // Every key has a default. An empty config gives disabled=false, an empty app key, and
        // forceWinner "auto", so the CloudX leg stays off because the app key is missing.
        return new CloudXConfig(
            ConfigUtil.getBoolean(disabledConfig, "cloudX", false),
            ConfigUtil.getString(sdkConfig, "cloudX.appKey", ""),
            ConfigUtil.getString(sdkConfig, "cloudX.interstitialAdUnitId", ""),
            ConfigUtil.getString(sdkConfig, "cloudX.rewardedAdUnitId", ""),
            ConfigUtil.getBoolean(sdkConfig, "cloudX.qa.verboseLogging", false),
            ConfigUtil.getString(sdkConfig, "cloudX.qa.forceWinner", WINNER_AUTO));
    }

    /**
     * True when CloudX is enabled (toggle on {@code !disabled}) and the app key is present.
     */
    public boolean isCloudXLegEnabled() {
        // For example, disabled=false with appKey "" gives false.
        return !disabled && !TextUtils.isEmpty(appKey);
    }

    /**
     * The disabled reason for diagnostic logging. null when CloudX is enabled
     */
    public String disabledReason() {
        // The checks run in the same order as isCloudXLegEnabled, so "disabled.cloudX" is reported
        // even when the app key is also missing.
        if (disabled) {
            return "disabled.cloudX";
        }
        if (TextUtils.isEmpty(appKey)) {
            return "noAppKey";
        }
        return null;
    }

    /** CloudX ad unit id for the ad type. */
    public String adUnitId(String type) {
        // Any type other than exactly "rewardedInterstitial", including null, maps to the
        // interstitial ad unit.
        if (TextUtils.equals(type, "rewardedInterstitial")) {
            return rewardedAdUnitId;
        }
        return interstitialAdUnitId;
    }
}
