/*
 * Stand-in for the CloudX SDK's loaded ad: the stand-in network "CloudXExchange" with the revenue
 * set for the fill.
 */
package io.cloudx.sdk;

public class CloudXAd {
    private final String mAdUnitId;
    private final double mRevenue;
    private final String mPlacement;

    CloudXAd(String adUnitId, double revenue, String placement) {
        mAdUnitId = adUnitId;
        mRevenue = revenue;
        mPlacement = placement;
    }

    CloudXAd at(String placement) {
        return new CloudXAd(mAdUnitId, mRevenue, placement);
    }

    public String getNetworkName() {
        return "CloudXExchange";
    }

    public double getRevenue() {
        return mRevenue;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public String getNetworkPlacement() {
        return mAdUnitId + "-network";
    }

    public String getPlacement() {
        return mPlacement;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
}
