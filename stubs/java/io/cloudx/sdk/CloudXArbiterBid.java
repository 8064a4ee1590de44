/*
 * Stand-in for the CloudX SDK's arbiter bid: a platform's revenue for its loaded ad.
 */
package io.cloudx.sdk;

import java.util.UUID;

public class CloudXArbiterBid {
    private final String mId = UUID.randomUUID().toString();
    private final String mPlatform;
    private final double mRevenue;

    private CloudXArbiterBid(String platform, double revenue) {
        mPlatform = platform;
        mRevenue = revenue;
    }

    public static CloudXArbiterBid cloudX(CloudXAd ad) {
        return new CloudXArbiterBid("cloudX", ad.getRevenue());
    }

    public static CloudXArbiterBid levelPlay(String networkName, double revenue, String precision) {
        return new CloudXArbiterBid("levelPlay", revenue);
    }

    public static CloudXArbiterBid custom(String platformName, String networkName, double revenue, CloudXArbiterPrecision precision) {
        return new CloudXArbiterBid(platformName, revenue);
    }

    public String getId() {
        return mId;
    }

    String platform() {
        return mPlatform;
    }

    double revenue() {
        return mRevenue;
    }
}
