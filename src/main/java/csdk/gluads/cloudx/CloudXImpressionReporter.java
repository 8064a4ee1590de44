package csdk.gluads.cloudx;

import android.text.TextUtils;

import csdk.gluads.util.Common;

import io.cloudx.sdk.CloudXAd;

import java.util.Map;

/**
 * CloudX-leg impression reporting - the values come from the CloudX {@link CloudXAd} as-is.
 *
 * <p>The {@code showStarted} {@code extra} is filled only when impression data sending is on;
 * otherwise it is empty. The {@code singularAdRevenueReport} payload is built only under the same gate.
 */
final class CloudXImpressionReporter {

    private static final String AD_PLATFORM = "CloudX";

    /** gates the impression data export. */
    private final boolean mSendImpressionData;

    /**
     * The flag is fixed per reporter, so turning the export on or off needs a new instance.
     */
    CloudXImpressionReporter(boolean sendImpressionData) {
        mSendImpressionData = sendImpressionData;
    }

    /** The impression payload for a shown CloudX ad. */
    ArbiterImpression impression(CloudXAd ad) {
        return new ArbiterImpression(impressionExtra(ad), singularData(ad));
    }

    /** The extra data for {@code showStarted}; empty when the export is off. */
    private Map<String, Object> impressionExtra(CloudXAd ad) {
        Map<String, Object> mediation = Common.createMap();
        if (mSendImpressionData) {
            // The values are put as the CloudX ad returns them, without conversion.
            mediation.put("publisher_revenue", ad.getRevenue());
            mediation.put("precision", ad.getRevenuePrecision());
            mediation.put("adNetwork", ad.getNetworkName());
            mediation.put("instanceName", ad.getNetworkPlacement());
            mediation.put("placement", ad.getPlacement());
            mediation.put("mediationAdUnitId", ad.getAdUnitId());
            // Only present when the ad carries a non-empty placement.
            if (!TextUtils.isEmpty(ad.getPlacement())) {
                mediation.put("adUnit", ad.getPlacement());
            }
        }
        return mediation;
    }

    /**
     * The singularAdRevenueReport payload, or {@code null} when the export is off (the event is
     * not sent then).
     */
    private Map<String, Object> singularData(CloudXAd ad) {
        // A null payload makes the manager skip singularAdRevenueReport entirely.
        if (!mSendImpressionData) {
            return null;
        }

        Map<String, Object> singularData = Common.createMap();
        singularData.put("ad_platform", AD_PLATFORM);
        // The currency is fixed and does not come from the ad.
        singularData.put("ad_currency", "USD");
        singularData.put("ad_revenue", ad.getRevenue());
        // withAdUnitId and withAdUnitName both carry the network placement, while withAdType
        // carries the ad unit id.
        singularData.put("withAdUnitId", ad.getNetworkPlacement());
        singularData.put("withAdUnitName", ad.getNetworkPlacement());
        singularData.put("withNetworkName", ad.getNetworkName());
        singularData.put("withAdPlacementName", ad.getPlacement());
        singularData.put("withAdType", ad.getAdUnitId());
        return singularData;
    }
}
